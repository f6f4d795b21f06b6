/*
 * Configures each flag with a parser, an optional experiment condition and an impression channel,
 * and keeps a map from flag name to the experiment that covers it. Flags added to the repository
 * are configured on arrival through the flagAddedEvent listener. setForExperiments rebuilds the
 * map, reconfigures the registered flags it covers and clears conditions on registered flags that
 * no experiment lists. Impressions raised by flags travel over a private pubsub, where they gain
 * experiment details before reaching the ImpressionNotifier. getExperimentValue evaluates a
 * covering experiment's condition and serves as the flagValue operator's second source.
 */
package io.rollout.flags;

import io.rollout.client.ImpressionNotifier;
import com.google.common.base.Optional;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.FeatureFlagModel;
import io.rollout.models.Experiment;
import io.rollout.roxx.EvaluationContext;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureFlagsSetter {
  private final FeatureFlagsRepository flagsRepository;

  private final Parser parser;

  private final Pubsub<ImpressionEvent> impressionPubsub;

  /**
   * setForExperiments swaps in a new map rather than editing this one, so readers take one
   * reference and use it throughout.
   */
  ConcurrentHashMap<String, ExperimentModel> experimentsByFlagName;

  public FeatureFlagsSetter(
          final FeatureFlagsRepository flagsRepository,
          Parser parser,
          Pubsub<RoxStringBase> pubsub,
          final ImpressionNotifier impressionNotifier
  ) {
    // The map starts empty, so flags added before the first setForExperiments get an absent
    // condition.
    experimentsByFlagName = new ConcurrentHashMap<>();

    this.parser = parser;
    this.flagsRepository = flagsRepository;
    // Subscribes to the repository's channel, so every added flag is configured immediately with
    // its covering experiment's condition, if there is one.
    pubsub.addListener(FeatureFlagsRepository.flagAddedEvent, new Pubsub.Listener() {
      @Override
      public void onEventReceived(String event, Object payload) {
        RoxStringBase flag = (RoxStringBase) payload;

        Optional<String> condition = Optional.absent();

        ConcurrentHashMap<String, ExperimentModel> experiments = experimentsByFlagName;
        if (experiments != null && experiments.get(flag.getName()) != null) {
          condition = Optional.of(experiments.get(flag.getName()).getDeploymentConfiguration().getCondition());
        }

        applyCondition(flag, condition);
      }
    });

    // A channel owned by this setter. applyCondition hands it to every flag it configures, so
    // their impressions reach the listener below.
    impressionPubsub = new Pubsub<>();
    impressionPubsub.addListener(RoxStringBase.impressionEvent, new Pubsub.Listener() {
      @Override
      public void onEventReceived(String event, Object payload) {
        ImpressionEvent impressionEvent = (ImpressionEvent) payload;

        // With no notifier, the impression is dropped without any enrichment.
        if (impressionNotifier != null) {
          Experiment experimentStub = null;
          ExperimentModel experimentModel = null;

          // Only flags covered by an experiment get an Experiment stub and targeting set. Other
          // impressions are passed on with a null experiment and model. The map is read once, as
          // setForExperiments may replace it meanwhile.
          experimentModel = experimentsByFlagName.get(impressionEvent.getName());
          if (experimentModel != null) {
            experimentStub = new Experiment(
                    experimentModel.getName(),
                    experimentModel.getId(),
                    experimentModel.isArchived(),
                    new HashSet<>(experimentModel.getLabels()));

            impressionEvent.setTargeting(true);
          }

          impressionNotifier.onImpression(impressionEvent, experimentStub, experimentModel);
        }
      }
    });
  }

  public void setForExperiments(List<ExperimentModel> experimentModels) {
    List<String> updatedFlags = new ArrayList<>();

    // The map is replaced before the loop, so the add listener and getExperimentValue see the new
    // experiments from this point on.
    experimentsByFlagName = mapExperimentsByFlagName(experimentModels);

    Enumeration<String> flagNamesEnumeration = experimentsByFlagName.keys();

    while (flagNamesEnumeration.hasMoreElements()) {
      String flagName = flagNamesEnumeration.nextElement();

      RoxStringBase flag = flagsRepository.getFeatureFlagByName(flagName);

      if (flag != null) {
        // Only flags already registered are configured here. An experiment flag registered later
        // gets its condition when flagAddedEvent fires for it.
        applyCondition(flag, Optional.of(experimentsByFlagName.get(flagName).getDeploymentConfiguration().getCondition()));

        updatedFlags.add(flagName);
      }
    }

    // Registered flags outside every experiment lose any earlier condition. For example, if the
    // experiments cover only flag a, then of registered flags a, b and c, a keeps its condition
    // while b and c are set to absent.
    clearUnlistedConditions(updatedFlags);
  }

  private void clearUnlistedConditions(List<String> updatedFlags) {
    Enumeration<String> allFlagNames = flagsRepository.getAllFlags().keys();

    while (allFlagNames.hasMoreElements()) {
      String flagName = allFlagNames.nextElement();

      RoxStringBase flag = flagsRepository.getFeatureFlagByName(flagName);
      // The null check covers a flag that disappears from the repository between reading its name
      // and looking it up.
      if (!updatedFlags.contains(flagName) && flag != null) {
        applyCondition(flag, Optional.<String>absent());
      }
    }
  }

  private static ConcurrentHashMap<String, ExperimentModel> mapExperimentsByFlagName(List<ExperimentModel> experimentModels) {
    ConcurrentHashMap<String, ExperimentModel> experimentsByFlagName = new ConcurrentHashMap<>();

    for (ExperimentModel experimentModel : experimentModels) {
      for (FeatureFlagModel flagModel: experimentModel.getFeatureFlags()) {
        // When two experiments list the same flag, the one later in the list wins.
        experimentsByFlagName.put(flagModel.getName(), experimentModel);
      }
    }

    return experimentsByFlagName;
  }

  public String getExperimentValue(String flagName, Context context, EvaluationContext evaluationContext) {
    // Returns null when no experiment covers the flag, leaving the fallback to the caller. The
    // field is read once, as setForExperiments may replace the map meanwhile.
    ConcurrentHashMap<String, ExperimentModel> experiments = experimentsByFlagName;
    if (experiments != null && experiments.get(flagName) != null) {
      String expression = experiments.get(flagName).getDeploymentConfiguration().getCondition();

      // The condition's result is read through stringValue, whatever type it evaluates to.
      return parser.evaluateExpression(expression, context, evaluationContext).stringValue();
    }

    return null;
  }

  /**
   * All three are set together, so every configured flag has the parser to evaluate its condition
   * and the channel to report its impressions.
   */
  final void applyCondition(RoxStringBase flag, Optional<String> condition) {
    flag.setParser(parser);
    flag.setCondition(condition);
    flag.setPubsub(impressionPubsub);
  }
}
