package io.rollout.client;

/**
 * Where the applied configuration came from, or that fetching it failed.
 */
public enum FetcherStatus {
    AppliedFromEmbedded,
    AppliedFromLocalStorage,
    AppliedFromNetwork,
    /**
     * The only value that marks a failure; the others name where the configuration came from.
     */
    ErrorFetchedFailed
}
