package io.rollout.flags;

/**
 * An action that a boolean flag's enabled or disabled call runs.
 */
public interface Flaggable {
    /**
     * Runs on the calling thread inside enabled or disabled; an exception it throws reaches their
     * caller.
     */
    void execute();
}
