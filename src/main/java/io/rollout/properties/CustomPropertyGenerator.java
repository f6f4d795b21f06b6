package io.rollout.properties;

/**
 * Computes a custom property's value each time it is read.
 */
public interface CustomPropertyGenerator<T> {
    /**
     * Called on every read; an exception is wrapped by the property operator for the user's
     * handler.
     */
    T generateProperty();
}
