/*
 * Contract for reading the last stored configuration response, which may be null, and replacing
 * it.
 */
package io.rollout.configuration;

import io.rollout.networking.Response;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface CachedConfigurationLoader {
    @Nullable
    Response load();

    void update(@Nonnull Response response);
}
