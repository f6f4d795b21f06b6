/*
 * Holds an experiment's name, id, archived flag and labels in fields set once by the constructor.
 */
package io.rollout.models;

import java.util.Set;

/**
 * The experiment behind a flag impression, as handed to the user's impression handler.
 */
public class Experiment {
    private final String name;
    private final String id;
    private final boolean archived;
    private final Set<String> labels;

    public Experiment(String name, String id, boolean archived, Set<String> labels) {
        this.name = name;
        this.id = id;
        this.archived = archived;
        // The labels set is kept as given rather than copied, so later changes to it show through
        // getLabels.
        this.labels = labels;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isArchived() {
        return archived;
    }

    public Set<String> getLabels() {
        return labels;
    }
}
