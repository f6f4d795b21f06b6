/*
 * Assembles the query parameters and URLInfo targets for two exchanges with the server: fetching
 * configuration and sending the device's state. Each exchange takes two steps: a prepare method
 * gathers the parameters, then a build method turns that map into a URL aimed at the API, the
 * cache-miss or state host, or a roxy URL. Sent state carries sorted JSON lists of flags and
 * custom properties plus an MD5 over chosen properties, so the same state gives the same key for
 * its cache and API paths.
 */
package io.rollout.networking;

import io.rollout.client.IEnvironment;
import io.rollout.configuration.BUID;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FlagSerializer;
import io.rollout.logging.Logging;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.reporting.DeviceProperties;
import io.rollout.utils.MD5Generator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLBuilder {
  private IEnvironment environment;
  private BUID buid;
  private DeviceProperties deviceProperties;
  private FeatureFlagsRepository flagsRepository;
  private CustomPropertiesRepository customPropertiesRepository;

  /**
   * These parameters stay as query values for the state API; the app key and MD5 travel in the
   * path instead.
   */
  private static DeviceProperties.PropertyType[] apiStateProperties = {
          DeviceProperties.PropertyType.PLATFORM,
          DeviceProperties.PropertyType.CUSTOM_PROPERTIES,
          DeviceProperties.PropertyType.FEATURE_FLAGS,
          DeviceProperties.PropertyType.DEV_MODE_SECRET
  };

  /**
   * These properties are hashed into the state MD5; unlike the API set, this set includes the app
   * key, so identical states of different apps get different hashes.
   */
  private static DeviceProperties.PropertyType[] md5Properties = {
          DeviceProperties.PropertyType.PLATFORM,
          DeviceProperties.PropertyType.APP_KEY,
          DeviceProperties.PropertyType.CUSTOM_PROPERTIES,
          DeviceProperties.PropertyType.FEATURE_FLAGS,
          DeviceProperties.PropertyType.DEV_MODE_SECRET
  };

  public URLBuilder(BUID buid, DeviceProperties deviceProperties, IEnvironment environment,
                    FeatureFlagsRepository flagsRepository,
                    CustomPropertiesRepository customPropertiesRepository) {
    this.environment = environment;
    this.buid = buid;
    this.deviceProperties = deviceProperties;
    this.flagsRepository = flagsRepository;
    this.customPropertiesRepository = customPropertiesRepository;
  }

  private Map<String, Object> baseQueryParams() {
    Map<String, Object> params = new HashMap<>();

    params.putAll(deviceProperties.getQueryStringParts());

    // A ROX_DEV_MODE_SECRET system property, when set, overrides any device value under the same
    // key.
    String devModeSecret = System.getProperty("ROX_DEV_MODE_SECRET");

    if (devModeSecret != null) {
      params.put(DeviceProperties.PropertyType.DEV_MODE_SECRET.toString(), devModeSecret);
    }

    return params;
  }

  public URLInfo buildForAPI(Map<String, Object> parameters) {

    Object apiURL = parameters.get(DeviceProperties.PropertyType.CACHE_MISS_RELATIVE_URL.toString());
    // The relative URL from the prepared parameters is appended to the path; if that key is
    // missing, string concatenation inserts the text null.
    return URLInfo.fromApi(environment.getServerURL(), "/device/get_configuration/" + apiURL, parameters);
  }

  public URLInfo buildForRoxy(URL roxyURL, Map<String, Object> parameters) {
    return URLInfo.fromRoxyURL(roxyURL, "/device/request_configuration", parameters);
  }

  public URLInfo buildForCaching(Map<String, Object> parameters) {
    Map<String, Object> localMap = new HashMap<>();
    // Only the distinct id goes into the query of the cache-miss request; the relative URL picks
    // the path.
    localMap.put(DeviceProperties.PropertyType.DISTINCT_ID.toString(), parameters.get(DeviceProperties.PropertyType.DISTINCT_ID.toString()));

    Object cacheKey = parameters.get(DeviceProperties.PropertyType.CACHE_MISS_RELATIVE_URL.toString());
    return URLInfo.fromCache(environment.getCacheMissURL(), "/" + cacheKey, localMap);
  }

  public Map<String, Object> prepareConfigurationParameters() {
    Map<String, Object> result = baseQueryParams();

    result.putAll(this.buid.getQueryStringParts());

    return result;
  }

  private static String buildStateKey(Map<String, Object> parameters) {
    Object appKey = parameters.get(DeviceProperties.PropertyType.APP_KEY.toString());
    Object md5 = parameters.get(DeviceProperties.PropertyType.STATE_MD5.toString());
    // For example, APP_KEY k1 and STATE_MD5 m1 give k1/m1, so the cache path is /k1/m1 and the API
    // path is /device/update_state_store/k1/m1.
    return appKey + "/" + md5;
  }

  public URLInfo buildStateForCaching(Map<String, Object> parameters) {
    Map<String, Object> localMap = new HashMap<>();

    String relativePath = buildStateKey(parameters);
    // The cache request carries no query parameters; the state is addressed by its path alone.
    return URLInfo.fromCache(environment.getStateURL(), "/" + relativePath, localMap);
  }

  public URLInfo buildStateForApi(Map<String, Object> parameters) {
    Map<String, Object> apiParams = new HashMap<>();

    for (DeviceProperties.PropertyType pt : apiStateProperties) {
      String key = pt.toString();
      Object value = parameters.get(key);
      // Absent properties are left out rather than sent as null values.
      if (value != null) {
        apiParams.put(key, value);
      }
    }

    String relativePath = buildStateKey(parameters);
    return URLInfo.fromApi(environment.getServerURL(), "/device/update_state_store/" + relativePath, apiParams);
  }

  public Map<String, Object> prepareSendStateParameters() {
    Map<String, Object> parameters = baseQueryParams();

    parameters.put(DeviceProperties.PropertyType.FEATURE_FLAGS.toString(), featureFlagsJson());
    parameters.put(DeviceProperties.PropertyType.CUSTOM_PROPERTIES.toString(), customPropertiesJson());

    // The hash runs after the flag and property lists are added but before STATE_MD5 itself, so it
    // covers the current flags and properties and never its own value.
    String stateMd5 = MD5Generator.createMD5FromObjects(parameters, md5Properties);
    parameters.put(DeviceProperties.PropertyType.STATE_MD5.toString(), stateMd5);

    return parameters;
  }

  private JSONArray customPropertiesJson() {
    final List<CustomProperty> listOfCustomProperties =
        new ArrayList<>(this.customPropertiesRepository.getAllProperties().values());

    // Sorting by name keeps the array order stable, so an unchanged set of properties gives the
    // same MD5.
    Collections.sort(listOfCustomProperties, new Comparator<CustomProperty>() {
      @Override
      public int compare(CustomProperty c1, CustomProperty c2) {
        return c1.getName().compareTo(c2.getName());
      }
    });

    JSONArray jsonArray = new JSONArray();

    try {
      for (CustomProperty customProperty : listOfCustomProperties) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", customProperty.getName());
        jsonObject.put("type", customProperty.getType().toString());
        jsonObject.put("externalType", customProperty.getExternalType());
        jsonArray.put(jsonObject);
      }

    } catch (JSONException e) {
      // On a JSON error the returned array holds only the properties serialized before the
      // failure.
      Logging.getLogger().error("Failed to serialize custom properties: ", e);
    }

    return jsonArray;
  }


  private JSONArray featureFlagsJson() {
    final String[] flagNames = Collections.list(this.flagsRepository.getAllFlags().keys()).toArray(new String[0]);
    // Names are sorted for the same reason as the custom properties: a stable order keeps the
    // state MD5 repeatable.
    Arrays.sort(flagNames);

    JSONArray jsonArray = new JSONArray();

    final FlagSerializer serializer = new FlagSerializer();

    try {
      for (String flagName : flagNames) {
        jsonArray.put(serializer.serialize(flagsRepository.getFeatureFlagByName(flagName)));
      }
    } catch (JSONException e) {
      Logging.getLogger().error("Failed to serialize Feature Flags: ", e);
    }
    return jsonArray;
  }

}
