/*
 * Turns configuration JSON into a LocalConfiguration, taking the JSON either as an already parsed
 * object or as raw text. build requires a signature date string and reads the experiments and
 * targetGroups arrays. It converts each element with one shared model builder per kind and wraps
 * the resulting lists together with the parsed date.
 */
package io.rollout.configuration;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.ExperimentModelBuilder;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.flags.models.TargetGroupModelBuilder;
import io.rollout.utils.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationBuilder {
    public static final String EXPERIMENTS = "experiments";
    public static final String TARGET_GROUPS = "targetGroups";

    private List<ExperimentModel> experiments;
    private List<TargetGroupModel> targetGroups;

    private String jsonString;
    private JSONObject jsonObject;
    private Object signatureDate;

    public ConfigurationBuilder setJsonString(String jsonString) {
        this.jsonString = jsonString;
        return this;
    }

    public ConfigurationBuilder setJsonObject(JSONObject jsonObject, Object signatureDate) {
        this.jsonObject = jsonObject;
        this.signatureDate = signatureDate;
        return this;
    }

    public LocalConfiguration build() throws JSONException, ParseException {
        // This check runs first, so a missing or non-string signature date fails before any JSON
        // is parsed; a null date also fails here, because null is never an instance of String.
        if (!(signatureDate instanceof String)) {
            throw new JSONException("signature date is expected to be a string");
        }

        Date signedDate = StringUtils.utcStringToDate((String) signatureDate);

        // A parsed object set through setJsonObject takes precedence over any text set through
        // setJsonString.
        JSONObject configurationJson
                = jsonObject != null ? jsonObject : new JSONObject(jsonString);

        // Both arrays are required: getJSONArray throws JSONException if either key is missing or
        // does not hold an array.
        JSONArray jsonExperiments = configurationJson.getJSONArray(EXPERIMENTS);
        JSONArray jsonTargetGroups = configurationJson.getJSONArray(TARGET_GROUPS);

        ExperimentModelBuilder experimentBuilder = new ExperimentModelBuilder();
        TargetGroupModelBuilder targetGroupBuilder = new TargetGroupModelBuilder();


        // The lists are recreated on every build, so reusing a builder does not carry entries over
        // from an earlier call.
        experiments = new ArrayList<>();
        targetGroups = new ArrayList<>();

        for (int i = 0; i < jsonExperiments.length(); i++) {
            // Each element must be a JSON object; anything else fails the cast with
            // ClassCastException rather than JSONException.
            ExperimentModel experiment =  experimentBuilder.withJsonObject((JSONObject) jsonExperiments.get(i)).build();
            experiments.add(experiment);
        }

        for (int i = 0; i < jsonTargetGroups.length(); i++) {
            TargetGroupModel targetGroup =  targetGroupBuilder.withJsonObject((JSONObject) jsonTargetGroups.get(i)).build();
            targetGroups.add(targetGroup);
        }


        return new LocalConfiguration(experiments, targetGroups, signedDate);
    }
}
