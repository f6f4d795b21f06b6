/*
 * Holds flags in a concurrent map keyed by name and publishes an event on every addition and on
 * clearing, so subscribers can configure each registered flag. Values are computed on demand:
 * getValueForFeatureFlagByName asks the stored flag for its string value and returns null for
 * unknown names. Namespace queries work on a copy of the current flags, filtered by
 * NamespaceFilter.
 */
package io.rollout.flags;

import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.roxx.EvaluationContext;
import io.rollout.utils.NamespaceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureFlagsRepositoryImpl implements FeatureFlagsRepository {

  private ConcurrentHashMap<String, RoxStringBase> flagsByName;

  private Pubsub<RoxStringBase> pubsub;

  public FeatureFlagsRepositoryImpl(Pubsub<RoxStringBase> pubsub) {
    this.pubsub = pubsub;
    this.flagsByName = new ConcurrentHashMap<>();
  }

  @Override
  public void clearAll() {
    flagsByName.clear();

    pubsub.publish(flagsCleared, null);
  }

  @Override
  public void addFeatureFlag(RoxStringBase featureFlag, String name) {
    // Naming the flag first makes the map key come from the flag itself. Adding another flag under
    // an existing name replaces the earlier entry, and the event is still published.
    featureFlag.setName(name);
    flagsByName.put(featureFlag.getName(), featureFlag);

    // The event is published after the put, so a listener that looks the flag up by name already
    // finds it.
    pubsub.publish(flagAddedEvent, featureFlag);
  }

  @Override
  public void addFeatureFlagsFromMap(Map<String, RoxStringBase> flags) {
    for (Map.Entry<String, RoxStringBase> entry : flags.entrySet()) {
      addFeatureFlag(entry.getValue(), entry.getKey());
    }
  }

  @Override
  public RoxStringBase getFeatureFlagByName(String name) {
    return flagsByName.get(name);
  }

  @Override
  public String getValueForFeatureFlagByName(String name, Context context, EvaluationContext evaluationContext) {
    RoxStringBase flag = getFeatureFlagByName(name);

    if (flag != null)
      return flag.getStringValue(context, evaluationContext);

    return null;
  }

  @Override
  public ConcurrentHashMap<String, RoxStringBase> getAllFlags() {
    // This returns the live map, not a copy, so changes made through it affect the repository.
    return flagsByName;
  }

  @Override
  public Collection<RoxStringBase> getFlagsForNamespace(String namespace) {
    // A null namespace means no filtering, but the result is still a fresh list.
    if (namespace == null) {
      return new ArrayList<>(getAllFlags().values());
    }

    NamespaceFilter filter = new NamespaceFilter();
    List<RoxStringBase> flags = new ArrayList<>(getAllFlags().values());

    List<RoxStringBase> forRemoval = new ArrayList<>();
    for (RoxStringBase flag : flags) {
      if (!filter.isEntityInNamespace(namespace, flag.getName())) {
        forRemoval.add(flag);
      }
    }

    // Removals are collected first and applied after the loop, so the list is not modified while
    // it is being iterated.
    flags.removeAll(forRemoval);

    return flags;
  }
}
