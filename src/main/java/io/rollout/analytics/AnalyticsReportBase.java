/*
 * Holds the four values that every analytics report carries besides its events. The constructor is
 * private, so instances come only from Builder, and since every field is final, a built object
 * never changes. AnalyticsReportJsonSerializer reads the getters to write analyticsVersion,
 * sdkVersion, platform and rolloutKey beside the time and the events.
 */
package io.rollout.analytics;

/**
 * The fields every analytics report carries besides its events.
 */
public class AnalyticsReportBase {
    private final String rolloutKey;
    private final String platform;
    private final String sdkVersion;
    private final String version;

    private AnalyticsReportBase(String rolloutKey, String platform, String sdkVersion, String version) {
        this.rolloutKey = rolloutKey;
        this.platform = platform;
        this.sdkVersion = sdkVersion;
        this.version = version;
    }

    public String getRolloutKey() {
        return rolloutKey;
    }

    public String getPlatform() {
        return platform;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * The version of the analytics report format.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Setters may be called in any order and repeated, with the last value winning. build checks
     * nothing, so an unset field stays null, and org.json's put drops a null value, which leaves
     * that key out of the report.
     */
    public static class Builder {
        private String rolloutKey;
        private String platform;
        private String sdkVersion;
        private String version;

        public Builder withRolloutKey(String rolloutKey) {
            this.rolloutKey = rolloutKey;
            return this;
        }

        public Builder withPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder withSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public AnalyticsReportBase build() {
            return new AnalyticsReportBase(rolloutKey, platform, sdkVersion, version);
        }
    }
}
