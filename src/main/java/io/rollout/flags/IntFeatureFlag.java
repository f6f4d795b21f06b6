/*
 * Read side of an integer flag, with and without a caller context.
 */
package io.rollout.flags;

import io.rollout.context.Context;

@SuppressWarnings("unused")
public interface IntFeatureFlag extends FeatureFlagCommon {
    int getValue();

    int getValue(Context context);
}
