/*
 * Read side of a string flag, with and without a caller context.
 */
package io.rollout.flags;

import io.rollout.context.Context;

@SuppressWarnings("unused")
public interface StringFeatureFlag extends FeatureFlagCommon {
    String getValue();
    String getValue(Context context);
}
