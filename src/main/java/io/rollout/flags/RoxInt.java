package io.rollout.flags;

import io.rollout.context.Context;

/**
 * Integer flag with an optional list of options; the default is added to the options when absent.
 */
public class RoxInt extends RoxStringBase implements IntFeatureFlag {

    public RoxInt(int defaultValue) {
        super(defaultValue);
    }

    /**
     * The options list the values the flag may take.
     */
    public RoxInt(int defaultValue, int[] options) {
        super(defaultValue, options);
    }

    @Override
    public int getValue() {
        return getIntValue();
    }

    /**
     * Use this overload when targeting reads context-aware custom properties.
     */
    @Override
    public int getValue(Context context) {
        return getIntValue(context);
    }
}
