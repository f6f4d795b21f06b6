/*
 * Value object describing one experiment: its name, id, deployment condition, the flags it
 * controls, archive and sticky status, labels, and stickiness property. It is filled once through
 * the constructor and only read afterwards. equals and hashCode both use all eight fields, so two
 * models match only when every field matches.
 */
package io.rollout.flags.models;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ExperimentModel {

    private String name;

    private DeploymentConfiguration deploymentConfiguration;

    private List<FeatureFlagModel> featureFlags;

    private String id;

    private boolean archived;

    private boolean sticky;

    private Set<String> labels;

    private String stickinessProperty;

    /**
     * The list and set are stored by reference, not copied, so later changes the caller makes to
     * them show through the getters and alter equality and hash.
     */
    public ExperimentModel(String name, DeploymentConfiguration deploymentConfiguration, List<FeatureFlagModel> featureFlags, String id, boolean isArchived, boolean isSticky, Set<String> labels, String stickinessProperty) {
        this.name = name;
        this.deploymentConfiguration = deploymentConfiguration;
        this.featureFlags = featureFlags;
        this.id = id;
        // The constructor parameters isArchived and isSticky map onto the fields archived and
        // sticky, while toString still labels them isArchived and isSticky.
        this.archived = isArchived;
        this.sticky = isSticky;
        this.labels = labels;
        this.stickinessProperty = stickinessProperty;
    }

    public String getName() {
        return name;
    }

    public DeploymentConfiguration getDeploymentConfiguration() {
        return deploymentConfiguration;
    }

    public List<FeatureFlagModel> getFeatureFlags() {
        return featureFlags;
    }

    public String getId() {
        return id;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isSticky() {
        return sticky;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public String getStickinessProperty() {
        return stickinessProperty;
    }

    @Override
    public String toString() {
        return "ExperimentModel{" +
                "name='" + name + '\'' +
                ", deploymentConfiguration=" + deploymentConfiguration +
                ", featureFlags=" + featureFlags +
                ", id='" + id + '\'' +
                ", isArchived=" + archived +
                ", isSticky=" + sticky +
                ", labels=" + labels +
                ", stickinessProperty='" + stickinessProperty + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ExperimentModel)) {
            return false;
        }
        ExperimentModel experimentModel = (ExperimentModel) obj;
        // Booleans are compared with ==, and the rest with null-safe Objects.equals, so the
        // flag-list comparison relies on the elements' own equals.
        return archived == experimentModel.archived &&
                sticky == experimentModel.sticky &&
                Objects.equals(name, experimentModel.name) &&
                Objects.equals(deploymentConfiguration, experimentModel.deploymentConfiguration) &&
                Objects.equals(featureFlags, experimentModel.featureFlags) &&
                Objects.equals(id, experimentModel.id) &&
                Objects.equals(labels, experimentModel.labels) &&
                Objects.equals(stickinessProperty, experimentModel.stickinessProperty);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, so equal models always hash alike.
        return Objects.hash(name, deploymentConfiguration, featureFlags, id, archived, sticky, labels, stickinessProperty);
    }
}
