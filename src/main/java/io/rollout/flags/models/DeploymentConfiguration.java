/*
 * Immutable holder for a deployment condition string; its equality and hash depend only on that
 * string.
 */
package io.rollout.flags.models;

import java.util.Objects;

public class DeploymentConfiguration {

    private String condition;

    public String getCondition() {
        return condition;
    }

    public DeploymentConfiguration(String condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return "DeploymentConfiguration{" +
                "condition='" + condition + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DeploymentConfiguration)) {
            return false;
        }
        DeploymentConfiguration deploymentConfiguration = (DeploymentConfiguration) obj;
        // Objects.equals is null-safe, so two configurations with null conditions count as equal.
        return Objects.equals(condition, deploymentConfiguration.condition);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return Objects.hash(condition);
      }
}
