package io.rollout.client;

import java.net.URL;

/**
 * The endpoints the library talks to and whether the server is self managed.
 */
public interface IEnvironment {

    URL getServerURL();

    URL getAnalyticsURL();

    URL getCacheMissURL();

    URL getStateURL();

    URL getPushURL();

    /**
     * Must not return null: ConfigurationFactory negates it, and unboxing null throws
     * NullPointerException.
     */
    Boolean getIsSelfManaged();

    ProxyConfig getProxyConfig();

    void setProxyConfig(ProxyConfig config);
}
