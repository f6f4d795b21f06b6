package io.rollout.io;

import io.rollout.networking.Response;

/**
 * The entries the library persists.
 */
public interface Storage {
    /**
     * Each call may return a new entry object.
     */
    StorageEntry<Response> getConfigurationStorage();
}
