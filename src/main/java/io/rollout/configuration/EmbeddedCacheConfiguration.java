/*
 * Serves a built-in configuration buffer as the cached response until the first update; after
 * that, reads go to the storage entry as in CacheConfiguration.
 */
package io.rollout.configuration;

import io.rollout.io.StorageEntry;
import io.rollout.networking.Response;

import javax.annotation.Nonnull;

public class EmbeddedCacheConfiguration extends CacheConfiguration {
    private final byte[] embeddedConfiguration;
    private boolean updated = false;

    public EmbeddedCacheConfiguration(byte[] buffer, StorageEntry<Response> entry) {
        super(entry);
        embeddedConfiguration = buffer;
    }

    @Override
    public Response load() {
        if (updated) {
            return super.load();
        } else {
            // Before any update, each load wraps the embedded bytes in a fresh Response with
            // status 200 and no headers.
            return new Response(200, null, embeddedConfiguration);
        }
    }

    @Override
    public void update(@Nonnull Response response) {
        super.update(response);
        updated = true;
    }
}
