/*
 * A contract for a name-keyed registry of flags that announces additions and clearing on a pubsub
 * channel.
 */
package io.rollout.flags;

import io.rollout.context.Context;
import io.rollout.roxx.EvaluationContext;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface FeatureFlagsRepository {
  /**
   * The event name published with the added flag as payload; FeatureFlagsSetter subscribes to it.
   */
  String flagAddedEvent = "io.rollout.flags.flagAddedEvent";

  /**
   * The event name published by clearAll, with a null payload.
   */
  String flagsCleared = "io.rollout.flags.flagsCleared";

  void clearAll();

  void addFeatureFlag(RoxStringBase featureFlag, String name);

  void addFeatureFlagsFromMap(Map<String, RoxStringBase> flags);

  RoxStringBase getFeatureFlagByName(String name);

  String getValueForFeatureFlagByName(String name, Context context, EvaluationContext evaluationContext);

  ConcurrentHashMap<String, RoxStringBase> getAllFlags();

  Collection<RoxStringBase> getFlagsForNamespace(String namespace);
}
