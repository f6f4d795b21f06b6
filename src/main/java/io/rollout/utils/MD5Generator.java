package io.rollout.utils;

import io.rollout.hashing.MD5;
import io.rollout.reporting.DeviceProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hashes selected request parameters into one MD5.
 */
public class MD5Generator {

    /**
     * Joins the values of the given keys, in the keys' order, with "|" and returns the MD5 of
     * that text. Keys with no value are skipped; values are taken by toString().
     *
     * @param values the parameters, keyed by the wire names of the property types
     * @param keys the property types to hash
     * @return the lowercase hex MD5
     */
    public static String createMD5FromObjects(Map<String, ?> values, DeviceProperties.PropertyType[] keys) {
        List<String> parts = new ArrayList<>();
        for (DeviceProperties.PropertyType key : keys) {
            // Looked up by the property type's toString, the wire name.
            Object value = values.get(key.toString());
            // A missing value drops out together with its separator: the values a, null, c give
            // "a|c", the same as if that key had not been listed.
            if (value != null) {
                parts.add(value.toString());
            }
        }
        // The order of keys matters: the same values given in another order give another hash.
        return MD5.hash(String.join("|", parts));
    }
}
