package io.rollout.analytics.serialization;

import org.json.JSONException;

/**
 * Turns T into JSON text or bytes and back.
 */
public interface Serializer<T> {
    T fromJson(String json);

    /**
     * The byte form declares JSONException; the string form declares none.
     */
    T fromJson(byte[] data) throws JSONException;

    String toJson(T item);

    byte[] toBytes(T item) throws JSONException;
}
