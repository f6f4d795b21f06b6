/*
 * Resolves the SDK's own control flags by fixed names. In a self-managed environment a built-in
 * default answers; otherwise the value comes from the attached FeatureFlagsSetter. getNumber and
 * isEnabled both read through getValue, so setFeatureFlagsSetter must be called before they can
 * return anything but the fallbacks.
 */
package io.rollout.flags;

import io.rollout.client.Settings;
import io.rollout.roxx.EvaluationContext;

import java.util.HashMap;
import java.util.Map;

public class InternalFlags {
    private Settings  settings;
    private FeatureFlagsSetter featureFlagsSetter;

    public enum InternalFlagNames {
        PUSH_UPDATES("rox.internal.pushUpdates"),
        THROTTLE_IN_PUSH("rox.internal.considerThrottleInPush"),
        THROTTLE_IN_SECONDS("rox.internal.throttleFetchInSeconds"),
        ANALYTICS("rox.internal.analytics");

        private String name;
        InternalFlagNames (String name){
            this.name = name;
        }

        public final String getName() {
            return name;
        }

    }

    public InternalFlags(Settings settings) {
       this.settings = settings;
    }
    /**
     * Holds an entry for each of the four names, so in self-managed mode getValue always answers
     * from here.
     */
    private Map<InternalFlagNames, String> defaultValues = new HashMap<InternalFlagNames, String>(){{
        put(InternalFlagNames.PUSH_UPDATES, "false");
        put(InternalFlagNames.THROTTLE_IN_PUSH, "false");
        put(InternalFlagNames.THROTTLE_IN_SECONDS, "0");
        put(InternalFlagNames.ANALYTICS, "true");
    }};

    public void setFeatureFlagsSetter(FeatureFlagsSetter featureFlagsSetter) {
        this.featureFlagsSetter = featureFlagsSetter;
    }

    public long getNumber(InternalFlagNames name) {
        String value = getValue(name);
        // Empty or unparseable text yields 0, for example the "" returned when no setter is
        // attached, or "abc".
        long result =  0;
        if (value != null) {
            try {
                result = Long.parseLong(value);
            } catch (Exception ex) {
            }
        }
        return result;

    }

    public String getValue(InternalFlagNames name) {
        if(settings.getRolloutEnvironment().getIsSelfManaged()) {
            String selfManagedValue = defaultValues.get(name);
            if (selfManagedValue != null){
                return selfManagedValue;
            }
        }
        if (featureFlagsSetter == null) {
            // Without a setter the empty string comes back, which getNumber turns into 0 and
            // isEnabled into false.
            return "";
        }
        return featureFlagsSetter.getExperimentValue(name.getName(), null, new EvaluationContext());
    }

    public boolean isEnabled(InternalFlagNames name) {
       String value = getValue(name);
       // Only the exact lower-case text "true" counts; "TRUE" or "1" gives false.
       if(value!= null && value.equals("true")){
           return true;
       }
       return false;
    }


}
