package io.rollout.reporting;

import io.rollout.properties.CustomProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the device tells the server about itself: the app key, the platform, a distinct id and the
 * library and API versions. The caller makes it and hands it to setup.
 */
public class DeviceProperties {

    /**
     * Both versions go out with every request as lib_version and api_version.
     */
    private static final String LIB_VERSION = "1.0.0";
    private static final String API_VERSION = "1.0.0";

    /**
     * The names of the request parameters; toString() gives the name sent on the wire.
     */
    public enum PropertyType {
        APP_KEY("app_key"),
        PLATFORM("platform"),
        DISTINCT_ID("distinct_id"),
        LIB_VERSION("lib_version"),
        API_VERSION("api_version"),
        /**
         * These wire names are filled elsewhere; this class itself fills only the five above.
         */
        BUID("buid"),
        CACHE_MISS_RELATIVE_URL("cache_miss_relative_url"),
        STATE_MD5("state_md5"),
        CUSTOM_PROPERTIES("custom_properties"),
        FEATURE_FLAGS("feature_flags"),
        DEV_MODE_SECRET("dev_mode_secret");

        private final String wireName;

        PropertyType(String wireName) {
            this.wireName = wireName;
        }

        @Override
        public String toString() {
            return wireName;
        }
    }

    /**
     * Keyed by wire names, not enum constant names.
     */
    private final Map<String, String> properties = new HashMap<>();

    /**
     * @param appKey the app key
     * @param platform the platform name reported to the server
     * @param distinctId the id of this device, used when an experiment has no stickiness property
     */
    public DeviceProperties(String appKey, String platform, String distinctId) {
        // Values are stored as given; a null argument is kept as null.
        properties.put(PropertyType.APP_KEY.toString(), appKey);
        properties.put(PropertyType.PLATFORM.toString(), platform);
        properties.put(PropertyType.DISTINCT_ID.toString(), distinctId);
        properties.put(PropertyType.LIB_VERSION.toString(), LIB_VERSION);
        properties.put(PropertyType.API_VERSION.toString(), API_VERSION);
    }

    public String getLibVersion() {
        return LIB_VERSION;
    }

    public String getApiVersion() {
        return API_VERSION;
    }

    /**
     * @return the platform the library really runs on, whatever platform the caller reports
     */
    public String getOriginalPlatform() {
        // Fixed, unlike the platform passed to the constructor.
        return "Java";
    }

    /**
     * @return a copy of the properties, keyed by the wire names of APP_KEY, PLATFORM, DISTINCT_ID,
     * LIB_VERSION and API_VERSION
     */
    public Map<String, String> getAllProperties() {
        // A fresh copy per call, so callers may change it without affecting this object.
        return new HashMap<>(properties);
    }

    /**
     * @return the custom properties the device adds; none
     */
    public List<CustomProperty> getCustomProperties() {
        // A new empty list per call.
        return new ArrayList<>();
    }

    /**
     * @return the parameters every request carries: the same entries as getAllProperties
     */
    public Map<String, String> getQueryStringParts() {
        // Also a fresh copy, so adding request parameters to it leaves getAllProperties unchanged.
        return getAllProperties();
    }
}
