package io.rollout.flags;

import io.rollout.context.Context;

/**
 * Class which represents double feature flag.
 */
public interface DoubleFeatureFlag extends FeatureFlagCommon {

  /**
   * Gets the feature flag value.
   *
   * @return flag value
   */
  double getValue();

  /**
   * Gets the feature flag value for given context.
   *
   * @return flag value
   */
  double getValue(Context context);
}
