package io.rollout.client;

import java.net.URL;

/**
 * Defines the different environments.
 */
public abstract class AbstractEnvironment implements IEnvironment {

    /**
     * The name of the environment
     */
    private final String environmentName;
    /**
     * Fixed at construction. Client uses it to force the direct API URL and to leave push updates
     * untouched.
     */
    private final boolean selfManaged;
    
    /**
     * Every endpoint URL and the proxy config stay null until a setter assigns them. Nothing here
     * derives one URL from another or from the name.
     */
    private URL serverURL = null;
    private URL analyticsURL =  null;
    private URL cacheMissURL = null;
    private URL stateURL = null;
    private URL pushURL = null;
    private ProxyConfig proxyConfig = null;

    /**
     * Constructor
     *
     * @param environmentName The name of the environment
     * @param selfManaged whether the environment is self managed
     */
    public AbstractEnvironment(String environmentName, boolean selfManaged) {
        this.environmentName = environmentName;
        this.selfManaged = selfManaged;
    }

    /**
     * @return the name of the environment.
     */
    public String name() {
        return environmentName;
    }

    /**
     * Gets the server URL for this environment
     *
     * @return server URL
     */
    @Override
    public URL getServerURL() {
        return serverURL;
    }

    /**
     * Gets the analytics URL for this environment
     *
     * @return analytics URL
     */
    @Override
    public URL getAnalyticsURL() {
        return analyticsURL;
    }

    /**
     * Gets the Cache Miss URL for this environment
     *
     * @return Cache miss URL
     */
    @Override
    public URL getCacheMissURL() {
        return cacheMissURL;
    }

    /**
     * Gets the State URL for this environment
     *
     * @return State URL
     */
    @Override
    public URL getStateURL() {
        return stateURL;
    }

    /**
     * Gets the Push URL for this environment
     *
     * @return Push URL
     */
    @Override
    public URL getPushURL() {
        return pushURL;
    }

    @Override
    public Boolean getIsSelfManaged() {
        return selfManaged;
    }

    @Override
    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /**
     * Sets Proxy Config
     *
     * @param config the proxy configuration
     */
    @Override
    public void setProxyConfig(ProxyConfig config) {
        this.proxyConfig = config;
    }

    /**
     * @return a String representation of the environment
     */
    @Override
    public String toString() {
        // An unset server URL formats as "null", giving for example "name (null)".
        return String.format("%s (%s)", name(), getServerURL());
    }

    /**
     * Setters store the given URL as is, null included, without locking.
     */
    public void setServerURL(URL url) {
        this.serverURL = url;
    }

    public void setAnalyticsURL(URL url) {
        this.analyticsURL = url;
    }
    public void setCacheMissURL(URL url) {
        this.cacheMissURL = url;
    }
    public void setStateURL(URL url) {
        this.stateURL = url;
    }
    public void setPushURL(URL url) {
            this.pushURL = url;
    }
}
