package io.rollout.configuration;

/**
 * Marks a user's class whose flag fields Register reads when the container is registered.
 */
public interface RoxContainer {
}
