package io.rollout.configuration;

import io.rollout.networking.Response;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used when caching is disabled: nothing is loaded and nothing is stored.
 */
public class DisabledCacheConfiguration implements CachedConfigurationLoader {
    @Override
    @Nullable
    public Response load() {
        return null;
    }

    /**
     * The response is discarded, so load keeps returning null and ConfigurationComparator picks
     * any embedded configuration.
     */
    @Override
    public void update(@Nonnull Response response) {
    }
}
