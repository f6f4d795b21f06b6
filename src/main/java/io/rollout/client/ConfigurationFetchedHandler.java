package io.rollout.client;

/**
 * Called after every configuration fetch, successful or not.
 */
public interface ConfigurationFetchedHandler {
    /**
     * The status says whether the fetch failed; the error details are null on success.
     */
    void onConfigurationFetched(FetcherResults results);
}
