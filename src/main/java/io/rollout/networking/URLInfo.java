package io.rollout.networking;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Where a request goes (a base URL and a path), its parameters, and which kind of endpoint it is:
 * the cache and roxy take the parameters as a query string, the API takes them as a form.
 */
public class URLInfo {
    private final URL base;
    private final String path;
    private final Map<String, Object> params;
    private final boolean roxyMode;
    private final boolean fromCache;

    /**
     * Only the three factories call this, so roxyMode and fromCache are never both true.
     */
    private URLInfo(URL base, String path, Map<String, Object> params, boolean roxyMode, boolean fromCache) {
        this.base = base;
        this.path = path;
        // The map is kept as given, so later changes to it show in requests.
        this.params = params;
        this.roxyMode = roxyMode;
        this.fromCache = fromCache;
    }

    public static URLInfo fromApi(URL base, String path, Map<String, Object> params) {
        return new URLInfo(base, path, params, false, false);
    }

    public static URLInfo fromCache(URL base, String path, Map<String, Object> params) {
        return new URLInfo(base, path, params, false, true);
    }

    public static URLInfo fromRoxyURL(URL base, String path, Map<String, Object> params) {
        return new URLInfo(base, path, params, true, false);
    }

    /**
     * The path is appended to the base as text, so a base with a path of its own keeps it.
     */
    public URL getUrl() {
        try {
            // Joined as plain text: base ".../v1" and path "x" give ".../v1x", so one of them must
            // carry the slash.
            return new URL(base.toString() + path);
        } catch (MalformedURLException e) {
            // Unchecked, so callers need not declare it; the message shows both parts.
            throw new IllegalArgumentException("Invalid URL: " + base + path, e);
        }
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean isRoxyMode() {
        return roxyMode;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
