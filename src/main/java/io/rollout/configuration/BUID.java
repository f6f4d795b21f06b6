package io.rollout.configuration;

import io.rollout.client.Settings;
import io.rollout.reporting.DeviceProperties;
import io.rollout.utils.MD5Generator;

import java.util.HashMap;
import java.util.Map;

/**
 * The build id: an MD5 over the platform, app key, library version and API version. It names the
 * configuration on the CDN and on the API as "appKey/buid".
 */
public class BUID {

    /**
     * Only these four device properties feed the id. Changing the list changes every build id, and
     * with it the configuration's path.
     */
    private static final DeviceProperties.PropertyType[] buidProperties = {
            DeviceProperties.PropertyType.PLATFORM,
            DeviceProperties.PropertyType.APP_KEY,
            DeviceProperties.PropertyType.LIB_VERSION,
            DeviceProperties.PropertyType.API_VERSION
    };

    private final String buid;
    private final Settings settings;

    public BUID(DeviceProperties deviceProperties, Settings settings) {
        this.settings = settings;
        // Computed once. Later changes to the device properties do not change the id.
        this.buid = MD5Generator.createMD5FromObjects(deviceProperties.getAllProperties(), buidProperties);
    }

    /**
     * @return BUID -> the id, and CACHE_MISS_RELATIVE_URL -> the settings' key, "/", the id
     */
    public Map<String, String> getQueryStringParts() {
        Map<String, String> parts = new HashMap<>();
        parts.put(DeviceProperties.PropertyType.BUID.toString(), buid);
        // With key "app1" and id "x", the relative URL is "app1/x".
        parts.put(DeviceProperties.PropertyType.CACHE_MISS_RELATIVE_URL.toString(), settings.getRoxKey() + "/" + buid);
        return parts;
    }

    @Override
    public String toString() {
        return buid;
    }
}
