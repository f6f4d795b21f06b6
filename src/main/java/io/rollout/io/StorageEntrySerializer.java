package io.rollout.io;

import javax.annotation.Nonnull;

/**
 * Turns a T into the object a storage entry writes, and back.
 */
public interface StorageEntrySerializer<T> {
    Object serialize(@Nonnull T data);

    /**
     * Must accept whatever serialize produced.
     */
    T deserialize(Object data);
}
