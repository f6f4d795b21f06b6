/*
 * Plain holder built by ConfigurationBuilder; it hands back the exact lists and Date it was
 * constructed with.
 */
package io.rollout.configuration;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.TargetGroupModel;

import java.util.Date;
import java.util.List;

public class LocalConfiguration implements Configuration {
    private List<ExperimentModel> experiments;
    private List<TargetGroupModel> targetGroups;
    private Date signedDate;

    /**
     * The lists are stored by reference, so a caller that later changes them also changes what the
     * getters return.
     */
    public LocalConfiguration(List<ExperimentModel> experiments, List<TargetGroupModel> targetGroups, Date signedDate) {
        this.experiments = experiments;
        this.targetGroups = targetGroups;
        this.signedDate = signedDate;
    }

    @Override
    public List<ExperimentModel> getExperiments() {
        return experiments;
    }

    @Override
    public List<TargetGroupModel> getTargetGroups() {
        return targetGroups;
    }

    @Override
    public Date getSignedDate() {
        return signedDate;
    }
}
