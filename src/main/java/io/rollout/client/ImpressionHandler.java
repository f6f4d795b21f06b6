package io.rollout.client;

import io.rollout.flags.ImpressionEvent;
import io.rollout.models.Experiment;

/**
 * The user's callback, run after each flag evaluation.
 */
public interface ImpressionHandler {
    /**
     * @param impression the flag's name, its value and the context it was evaluated with
     * @param experiment the experiment covering the flag, or null when no experiment covers it
     */
    void onImpression(ImpressionEvent impression, Experiment experiment);
}
