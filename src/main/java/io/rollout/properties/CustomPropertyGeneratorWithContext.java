package io.rollout.properties;

import io.rollout.context.Context;

/**
 * Computes a custom property's value each time it is read, from the context of that evaluation.
 */
public interface CustomPropertyGeneratorWithContext<T> {
    /**
     * Called on every read; an exception is wrapped by the property operator for the user's
     * handler.
     */
    T generateProperty(Context context);
}
