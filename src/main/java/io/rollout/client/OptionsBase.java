package io.rollout.client;

import io.rollout.properties.DynamicPropertyRule;

import java.net.URL;

/**
 * Optional setup choices; all are unset by default and the fetch interval is 60 seconds. Setters
 * return this options object for chaining.
 */
public class OptionsBase {

    /**
     * All fields except the interval start as null.
     */
    private URL roxyURL;
    private String hosting;
    private ConfigurationFetchedHandler configurationFetchedHandler;
    private ImpressionHandler impressionHandler;
    private DynamicPropertyRule dynamicPropertyRule;
    /**
     * Neither the field nor its setter checks the value, so zero or negative intervals are stored
     * as given.
     */
    private long fetchIntervalInSeconds = 60;

    public OptionsBase() {
    }

    /**
     * @return the Roxy URL the configuration is read from instead of the servers, or null
     */
    public URL getRoxyURL() {
        return roxyURL;
    }

    public OptionsBase setRoxyURL(URL roxyURL) {
        this.roxyURL = roxyURL;
        return this;
    }

    /**
     * @return the hosting region; "eu" prefixes the server host with "eu-"
     */
    public String getHosting() {
        return hosting;
    }

    public OptionsBase setHosting(String hosting) {
        this.hosting = hosting;
        return this;
    }

    /**
     * Null unless it was set.
     */
    public ConfigurationFetchedHandler getConfigurationFetchedHandler() {
        return configurationFetchedHandler;
    }

    public OptionsBase setConfigurationFetchedHandler(ConfigurationFetchedHandler configurationFetchedHandler) {
        this.configurationFetchedHandler = configurationFetchedHandler;
        return this;
    }

    public ImpressionHandler getImpressionHandler() {
        return impressionHandler;
    }

    /**
     * Replaces any earlier handler; only one is kept.
     */
    public OptionsBase setImpressionHandler(ImpressionHandler impressionHandler) {
        this.impressionHandler = impressionHandler;
        return this;
    }

    public DynamicPropertyRule getDynamicPropertyRule() {
        return dynamicPropertyRule;
    }

    public OptionsBase setDynamicPropertyRule(DynamicPropertyRule dynamicPropertyRule) {
        this.dynamicPropertyRule = dynamicPropertyRule;
        return this;
    }

    /**
     * @return the seconds between periodic fetches
     */
    public long getFetchIntervalInSeconds() {
        return fetchIntervalInSeconds;
    }

    /**
     * Accepts any value, including zero or a negative one.
     */
    public OptionsBase setFetchIntervalInSeconds(long fetchIntervalInSeconds) {
        this.fetchIntervalInSeconds = fetchIntervalInSeconds;
        return this;
    }
}
