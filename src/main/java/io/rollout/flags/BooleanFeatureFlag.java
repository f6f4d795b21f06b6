package io.rollout.flags;

import io.rollout.context.Context;

/**
 * Class which represents boolean feature flag.
 */
public interface BooleanFeatureFlag extends FeatureFlagCommon {

  /**
   * Gets the feature flag value.
   *
   * @return flag value
   */
  boolean isEnabled();

  /**
   * Gets the feature flag value for given context.
   *
   * @return flag value
   */
  boolean isEnabled(Context context);

  /**
   * Each overload returns a BooleanFeatureFlag, so enabled and disabled calls can be chained.
   */
  BooleanFeatureFlag enabled(Flaggable context);

  BooleanFeatureFlag enabled(Flaggable context, Context evaluationContext);

  BooleanFeatureFlag disabled(Flaggable context);

  BooleanFeatureFlag disabled(Flaggable context, Context evaluationContext);
}
