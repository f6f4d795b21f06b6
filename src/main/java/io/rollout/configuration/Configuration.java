/*
 * Read-only view of a parsed configuration: its experiments, its target groups and the date it was
 * signed.
 */
package io.rollout.configuration;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.TargetGroupModel;

import java.util.Date;
import java.util.List;

public interface Configuration {
    List<ExperimentModel> getExperiments();
    List<TargetGroupModel> getTargetGroups();
    Date getSignedDate();
}
