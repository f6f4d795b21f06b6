package io.rollout.flags;

/**
 * Base class which describes common feature flag behaviour.
 */
public interface FeatureFlagCommon {

  /**
   * Gets the name of the feature flag.
   * @return flag name
   */
  String getName();

}
