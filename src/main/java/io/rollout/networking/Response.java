package io.rollout.networking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A configuration answer read fully into memory, so it can be parsed, stored and compared.
 */
public class Response {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private final boolean roxyMode;

    public Response(int statusCode, Map<String, List<String>> headers, byte[] body, boolean roxyMode) {
        this.statusCode = statusCode;
        this.headers = headers;
        // The array is kept as given, not copied.
        this.body = body;
        this.roxyMode = roxyMode;
    }

    public Response(int statusCode, Map<String, List<String>> headers, byte[] body) {
        this(statusCode, headers, body, false);
    }

    /**
     * Reads the whole body; the caller still closes the network response.
     */
    public static Response createFromNetworkResponse(okhttp3.Response networkResponse, boolean roxyMode) throws IOException {
        // toMultimap lowercases header names, and bytes() reads the whole body into memory.
        return new Response(
                networkResponse.code(),
                networkResponse.headers().toMultimap(),
                networkResponse.body().bytes(),
                roxyMode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public boolean isRoxyMode() {
        return roxyMode;
    }

    public String getString() {
        // Always decoded as UTF-8, whatever charset the headers name; a null body throws
        // NullPointerException.
        return new String(body, StandardCharsets.UTF_8);
    }

    public JSONObject getJSONObject() throws JSONException {
        // Throws JSONException when the body is not a JSON object.
        return new JSONObject(getString());
    }

    /**
     * Headers are left out: the Date header differs on every answer, and ConfigurationFetcher
     * compares a new response with the stored one to tell whether the configuration changed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Response)) {
            return false;
        }
        Response other = (Response) o;
        return statusCode == other.statusCode
                && roxyMode == other.roxyMode
                && Arrays.equals(body, other.body);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: headers are left out, and the body is hashed by content.
        return 31 * Objects.hash(statusCode, roxyMode) + Arrays.hashCode(body);
    }

    @Override
    public String toString() {
        // Headers are left out; a null body prints as null instead of being decoded.
        return "Response{statusCode=" + statusCode
                + ", roxyMode=" + roxyMode
                + ", body=" + (body == null ? null : getString()) + "}";
    }
}
