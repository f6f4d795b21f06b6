/*
 * Carries the name of a flag that an experiment lists, with equality and hashing kept consistent
 * so models can serve as set members or map keys.
 */
package io.rollout.flags.models;

import java.util.Objects;

/**
 * A flag an experiment names; equality and hashing depend only on the name.
 */
public class FeatureFlagModel {

    private String name;

    public FeatureFlagModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "FeatureFlagModel{" +
                "name='" + name + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FeatureFlagModel)) {
            return false;
        }
        FeatureFlagModel featureFlagModel = (FeatureFlagModel) obj;
        // Objects.equals lets two models whose names are both null count as equal, with no
        // NullPointerException.
        return Objects.equals(name, featureFlagModel.name);
    }

    @Override
    public int hashCode() {
        // Hashing only the name keeps equal models on equal hash codes, which the equals above
        // requires.
        return Objects.hash(name);
    }
}
