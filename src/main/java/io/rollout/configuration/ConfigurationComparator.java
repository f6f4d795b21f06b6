/*
 * Decides which configuration source the client should load by reading both and comparing their
 * signed_date fields.
 */
package io.rollout.configuration;

import io.rollout.logging.Logging;
import io.rollout.networking.Response;
import io.rollout.utils.StringUtils;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Picks whichever of the stored and the embedded configuration was signed later.
 */
public class ConfigurationComparator {
    private final CacheConfiguration cacheConfiguration;
    private final EmbeddedCacheConfiguration embeddedCacheConfiguration;

    public ConfigurationComparator(@Nonnull CacheConfiguration cacheConfiguration,
                                   @Nullable EmbeddedCacheConfiguration embeddedCacheConfiguration) {
        this.cacheConfiguration = cacheConfiguration;
        this.embeddedCacheConfiguration = embeddedCacheConfiguration;
    }

    /**
     * The embedded configuration wins when the stored one is absent, unreadable or older; on
     * equal dates the stored one is kept.
     */
    public CachedConfigurationLoader getNewer() {
        // Without an embedded configuration there is nothing to compare, and the stored one is
        // returned without being loaded.
        if (embeddedCacheConfiguration == null) {
            return cacheConfiguration;
        }
        // Both sources are loaded on every call, and a missing response or an unreadable
        // signed_date becomes null. If the stored one was signed an hour before the embedded one,
        // before is true and the embedded one wins. On the same instant before is false and the
        // stored one is kept. A null stored date lets the embedded one win even when its own date
        // is null.
        Date cachedDate = signedDate(cacheConfiguration.load());
        Date embeddedDate = signedDate(embeddedCacheConfiguration.load());
        if (cachedDate == null || (embeddedDate != null && cachedDate.before(embeddedDate))) {
            return embeddedCacheConfiguration;
        }
        return cacheConfiguration;
    }

    @Nullable
    private static Date signedDate(@Nullable Response response) {
        if (response == null) {
            return null;
        }
        try {
            return StringUtils.utcStringToDate(response.getJSONObject().getString("signed_date"));
        } catch (Exception e) {
            Logging.getLogger().debug("Failed to read the signed date of a configuration", e);
            return null;
        }
    }
}
