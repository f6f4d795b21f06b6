package io.rollout.flags;

import io.rollout.context.Context;

/**
 * Double flag with an optional list of options; the default is added to the options when absent.
 */
public class RoxDouble extends RoxStringBase implements DoubleFeatureFlag {

    public RoxDouble(double defaultValue) {
        super(defaultValue);
    }

    /**
     * The options list the values the flag may take.
     */
    public RoxDouble(double defaultValue, double[] options) {
        super(defaultValue, options);
    }

    @Override
    public double getValue() {
        return getDoubleValue();
    }

    /**
     * Use this overload when targeting reads context-aware custom properties.
     */
    @Override
    public double getValue(Context context) {
        return getDoubleValue(context);
    }
}
