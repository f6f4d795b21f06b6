package io.rollout.io;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One stored value of type T.
 */
public interface StorageEntry<T> {
    /**
     * Tells whether anything is stored.
     */
    boolean exists();

    /**
     * @return the stored value, or null when nothing (readable) is stored.
     */
    @Nullable
    T read();

    /**
     * Replaces whatever is stored.
     */
    void write(@Nonnull T obj);

    void remove();
}
