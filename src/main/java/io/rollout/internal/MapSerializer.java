/*
 * Adapts a value type to storage by turning it into a string-keyed map. Subclasses fill the map in
 * fillMap and rebuild the value in fromMap, and newMap chooses the map type.
 */
package io.rollout.internal;

import io.rollout.io.StorageEntrySerializer;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class MapSerializer<T> implements StorageEntrySerializer<T> {
    protected MapSerializer() {}

    @Override
    public final Object serialize(@Nonnull T data) {
        Map<String, Object> result = newMap();
        fillMap(data, result);
        return result;
    }

    @Override
    public final T deserialize(Object data) {
        // Unchecked cast: input that is not a Map throws ClassCastException here.
        return fromMap((Map<String, Object>) data);
    }

    public abstract void fillMap(@Nonnull T data, @Nonnull Map<String, Object> result);

    @Nullable
    public abstract T fromMap(@Nonnull Map<String, Object> result);

    /**
     * Can be overridden to change the map implementation. The default is an empty HashMap.
     */
    public Map<String, Object> newMap() {
        return new HashMap<String, Object>();
    }
}
