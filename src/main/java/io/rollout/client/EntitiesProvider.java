package io.rollout.client;

import io.rollout.flags.RoxDouble;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxInt;
import io.rollout.flags.RoxString;

/**
 * Makes the flags that the dynamic API registers on first use of a name.
 */
public class EntitiesProvider {

    /**
     * Returns a new instance on every call; the provider keeps no record of what it made.
     */
    public RoxFlag createFlag(boolean defaultValue) {
        return new RoxFlag(defaultValue);
    }

    public RoxString createVariant(String defaultValue, String[] options) {
        return new RoxString(defaultValue, options);
    }

    public RoxInt createInt(int defaultValue, int[] options) {
        return new RoxInt(defaultValue, options);
    }

    public RoxDouble createDouble(double defaultValue, double[] options) {
        return new RoxDouble(defaultValue, options);
    }
}
