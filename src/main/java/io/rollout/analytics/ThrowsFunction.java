package io.rollout.analytics;

/**
 * A call that gives a result and may throw any exception.
 */
public interface ThrowsFunction<T> {
    /**
     * Unlike Supplier, apply may throw checked exceptions.
     */
    T apply() throws Exception;
}
