package io.rollout.client;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends every request through a proxy: the request's path and query go to the proxy's address.
 */
public class ProxyConfig {

    private final URL proxyURL;

    public ProxyConfig(URL proxyURL) {
        this.proxyURL = proxyURL;
    }

    /**
     * Keeps the target's path and query and takes protocol, host and port from the proxy. With
     * proxy "http://127.0.0.1:8080", target "https://example.com/a/b?c=1" becomes
     * "http://127.0.0.1:8080/a/b?c=1".
     *
     * @param target the URL the request was made for
     * @return the URL to send the request to
     */
    public URL buildSimpleProxyURL(URL target) throws MalformedURLException {
        // getFile keeps the path and query but not the fragment, so "#x" is dropped. A proxy URL
        // without a port gives -1, and URL then uses the protocol's default port.
        return new URL(proxyURL.getProtocol(), proxyURL.getHost(), proxyURL.getPort(), target.getFile());
    }
}
