package io.rollout.flags.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a TargetGroupModel from a configuration's target group object: {"id", "condition"}.
 */
public class TargetGroupModelBuilder {

    /**
     * Must be set with withJsonObject before build, or build throws NullPointerException.
     */
    private JSONObject jsonObject;

    public TargetGroupModelBuilder withJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    /**
     * Both keys are required; a missing one throws JSONException.
     */
    public TargetGroupModel build() throws JSONException {
        // Only id and condition are read; other keys are ignored.
        return new TargetGroupModel(jsonObject.getString("id"), jsonObject.getString("condition"));
    }
}
