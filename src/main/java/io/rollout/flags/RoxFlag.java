package io.rollout.flags;

import io.rollout.context.Context;

/**
 * Boolean flag; its options are always "false" and "true".
 */
public class RoxFlag extends RoxStringBase implements BooleanFeatureFlag {

    /**
     * A flag that is off by default.
     */
    public RoxFlag() {
        this(false);
    }

    public RoxFlag(boolean defaultValue) {
        super(defaultValue);
    }

    @Override
    public boolean isEnabled() {
        return getBooleanValue();
    }

    @Override
    public boolean isEnabled(Context context) {
        return getBooleanValue(context);
    }

    /**
     * Each of these evaluates the flag once and runs the action only on the matching value.
     */
    @Override
    public BooleanFeatureFlag enabled(Flaggable action) {
        // Each call evaluates the flag again, so in enabled(a).disabled(b) a value change between
        // the calls can run both actions or neither.
        if (isEnabled()) {
            action.execute();
        }
        // Returning this lets enabled and disabled be chained on one flag.
        return this;
    }

    @Override
    public BooleanFeatureFlag enabled(Flaggable action, Context context) {
        // If the action throws, the exception propagates and nothing is returned.
        if (isEnabled(context)) {
            action.execute();
        }
        return this;
    }

    @Override
    public BooleanFeatureFlag disabled(Flaggable action) {
        if (!isEnabled()) {
            action.execute();
        }
        return this;
    }

    @Override
    public BooleanFeatureFlag disabled(Flaggable action, Context context) {
        if (!isEnabled(context)) {
            action.execute();
        }
        return this;
    }
}
