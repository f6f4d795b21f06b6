package io.rollout.client;

import io.rollout.flags.ImpressionEvent;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.models.Experiment;

/**
 * Receives every flag impression, with the experiment covering the flag (both null when none does).
 */
public interface ImpressionNotifier {
    /**
     * Runs once for each evaluation. The experiment and the experiment model are either both null
     * or both set.
     */
    void onImpression(ImpressionEvent impression, Experiment experiment, ExperimentModel experimentModel);
}
