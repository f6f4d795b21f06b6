package io.rollout.properties;

import io.rollout.context.Context;

/**
 * Gives a property's value from its name and the context; asked only when no custom property has
 * that name.
 */
public interface DynamicPropertyRule {
    /**
     * A null result makes the property undefined; an exception is wrapped for the user's handler.
     */
    Object invoke(String propName, Context context);
}
