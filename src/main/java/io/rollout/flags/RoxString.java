package io.rollout.flags;

import io.rollout.context.Context;

/**
 * String flag with an optional list of options; the default is added to the options when absent.
 */
public class RoxString extends RoxStringBase implements StringFeatureFlag {

    public RoxString(String defaultValue) {
        super(defaultValue);
    }

    /**
     * The options list the values the flag may take.
     */
    public RoxString(String defaultValue, String[] options) {
        super(defaultValue, options);
    }

    @Override
    public String getValue() {
        return getStringValue();
    }

    /**
     * Use this overload when targeting reads context-aware custom properties.
     */
    @Override
    public String getValue(Context context) {
        return getStringValue(context);
    }
}
