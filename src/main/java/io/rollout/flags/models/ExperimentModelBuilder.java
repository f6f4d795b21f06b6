package io.rollout.flags.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an ExperimentModel from a configuration's experiment object.
 */
public class ExperimentModelBuilder {

    /**
     * Must be set with withJsonObject before build, or build throws NullPointerException.
     */
    private JSONObject jsonObject;

    public ExperimentModelBuilder withJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    /**
     * "id", "name", "archived", "sticky", "deploymentConfiguration" with its "condition", and
     * "featureFlags" with each one's "name" are required, and a missing one throws JSONException.
     * Missing "labels" give an empty set, and a missing or null "stickinessProperty" gives null.
     */
    public ExperimentModel build() throws JSONException {
        String id = jsonObject.getString("id");
        String name = jsonObject.getString("name");
        boolean archived = jsonObject.getBoolean("archived");
        boolean sticky = jsonObject.getBoolean("sticky");

        // A set, so repeated labels collapse into one.
        Set<String> labels = new HashSet<>();
        JSONArray jsonLabels = jsonObject.optJSONArray("labels");
        if (jsonLabels != null) {
            for (int i = 0; i < jsonLabels.length(); i++) {
                labels.add(jsonLabels.getString(i));
            }
        }

        String stickinessProperty = jsonObject.optString("stickinessProperty", null);

        DeploymentConfiguration deploymentConfiguration = new DeploymentConfiguration(
                jsonObject.getJSONObject("deploymentConfiguration").getString("condition"));

        // A list, so flags keep the configuration's order and repeated names are kept.
        List<FeatureFlagModel> featureFlags = new ArrayList<>();
        JSONArray jsonFeatureFlags = jsonObject.getJSONArray("featureFlags");
        for (int i = 0; i < jsonFeatureFlags.length(); i++) {
            featureFlags.add(new FeatureFlagModel(jsonFeatureFlags.getJSONObject(i).getString("name")));
        }

        // The constructor takes name first and id fourth, not in the order the fields are read.
        return new ExperimentModel(name, deploymentConfiguration, featureFlags, id, archived, sticky, labels,
                stickinessProperty);
    }
}
