/*
 * Persists configuration responses in a single storage entry: load returns whatever the entry
 * holds, which may be null, and update writes the given response over it.
 */
package io.rollout.configuration;

import io.rollout.io.StorageEntry;
import io.rollout.networking.Response;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CacheConfiguration implements CachedConfigurationLoader {
    private final StorageEntry<Response> entry;

    public CacheConfiguration(@Nonnull StorageEntry<Response> entry) {
        this.entry = entry;
    }

    @Override
    @Nullable
    public Response load() {
        return entry.read();
    }

    @Override
    public void update(@Nonnull Response response) {
        entry.write(response);
    }
}
