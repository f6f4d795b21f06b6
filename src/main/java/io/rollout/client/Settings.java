package io.rollout.client;

import java.io.File;

/**
 * The app key, the environment to talk to and the switches that turn parts of the library off.
 * Every switch is off by default; setters return this settings object for chaining.
 */
public class Settings {

    /**
     * The key is final; the environment can be replaced later.
     */
    private final String roxKey;
    private IEnvironment rolloutEnvironment;
    private boolean cachingDisabled = false;
    private boolean shouldNotSendState = false;
    private boolean shouldNotSendAnalytics = false;
    private boolean shouldNotPerformPeriodicFetch = false;
    private boolean stateSenderCachingDisabled = false;
    /**
     * Evaluated when each Settings is built. All instances share this default, for example
     * "/tmp/rollout-cache" when java.io.tmpdir is "/tmp".
     */
    private File writableCachePath = new File(System.getProperty("java.io.tmpdir"), "rollout-cache");

    /**
     * @param roxKey the app key
     * @param rolloutEnvironment the environment whose URLs are used
     */
    public Settings(String roxKey, IEnvironment rolloutEnvironment) {
        // Neither argument is checked for null.
        this.roxKey = roxKey;
        this.rolloutEnvironment = rolloutEnvironment;
    }

    public String getRoxKey() {
        return roxKey;
    }

    public IEnvironment getRolloutEnvironment() {
        return rolloutEnvironment;
    }

    /**
     * ConfigurationFactory reads the environment from these settings at each build, so a
     * replacement applies to later configurations.
     */
    public Settings setRolloutEnvironment(IEnvironment rolloutEnvironment) {
        this.rolloutEnvironment = rolloutEnvironment;
        return this;
    }

    /**
     * @return whether the stored configuration is neither read nor used
     */
    public boolean isCachingDisabled() {
        return cachingDisabled;
    }

    public Settings setCachingDisabled(boolean cachingDisabled) {
        this.cachingDisabled = cachingDisabled;
        return this;
    }

    /**
     * Negative names: true means the state is not sent. The same holds for the two switches below.
     */
    public boolean shouldNotSendState() {
        return shouldNotSendState;
    }

    public Settings setShouldNotSendState(boolean shouldNotSendState) {
        this.shouldNotSendState = shouldNotSendState;
        return this;
    }

    public boolean shouldNotSendAnalytics() {
        return shouldNotSendAnalytics;
    }

    public Settings setShouldNotSendAnalytics(boolean shouldNotSendAnalytics) {
        this.shouldNotSendAnalytics = shouldNotSendAnalytics;
        return this;
    }

    public boolean shouldNotPerformPeriodicFetch() {
        return shouldNotPerformPeriodicFetch;
    }

    public Settings setShouldNotPerformPeriodicFetch(boolean shouldNotPerformPeriodicFetch) {
        this.shouldNotPerformPeriodicFetch = shouldNotPerformPeriodicFetch;
        return this;
    }

    /**
     * @return the directory for the stored configuration and the state sender's HTTP cache;
     * "rollout-cache" under java.io.tmpdir by default
     */
    public File getWritableCachePath() {
        return writableCachePath;
    }

    /**
     * The directory is neither created nor checked here.
     */
    public Settings setWritableCachePath(File writableCachePath) {
        this.writableCachePath = writableCachePath;
        return this;
    }

    /**
     * @return whether the state sender's HTTP client runs without a disk cache
     */
    public boolean isStateSenderCachingDisabled() {
        return stateSenderCachingDisabled;
    }

    public Settings setStateSenderCachingDisabled(boolean stateSenderCachingDisabled) {
        this.stateSenderCachingDisabled = stateSenderCachingDisabled;
        return this;
    }
}
