/*
 * Lists the kinds of callback that can be recorded as the source of a reported exception.
 */
package io.rollout.exceptions;

public enum ExceptionTrigger {
    DynamicPropertiesRule,
    ConfigurationFetchedHandler,
    ImpressionHandler,
    CustomPropertyGenerator
}
