package io.rollout.flags.models;

/**
 * A target group: an id that isInTargetGroup looks up, and the condition it evaluates.
 */
public class TargetGroupModel {

    /**
     * The key TargetGroupsRepository indexes groups by.
     */
    private String id;

    /**
     * Held as text; nothing parses or checks it here.
     */
    private String condition;

    public TargetGroupModel(String id, String condition) {
        this.id = id;
        this.condition = condition;
    }

    public String getId() {
        return id;
    }

    public String getCondition() {
        return condition;
    }
}
