package io.rollout.client;

/**
 * Why a configuration fetch failed.
 */
public enum FetcherError {
    CorruptedJson,
    NetworkError,
    SignatureVerificationError,
    /**
     * Covers any failure that is not one of the three causes above.
     */
    Unknown
}
