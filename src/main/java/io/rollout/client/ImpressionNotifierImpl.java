package io.rollout.client;

import io.rollout.analytics.Analytics;
import io.rollout.exceptions.ExceptionTrigger;
import io.rollout.exceptions.UserSpaceUnhandledErrorInvoker;
import io.rollout.flags.ImpressionEvent;
import io.rollout.flags.InternalFlags;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.logging.Logging;
import io.rollout.models.Experiment;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.reporting.DeviceProperties;

/**
 * Reports each impression to analytics and then to the user's impression handler. Neither part
 * lets an exception escape, so the flag still returns its value.
 */
public class ImpressionNotifierImpl implements ImpressionNotifier {
    private final ImpressionHandler impressionHandler;
    private final DeviceProperties deviceProperties;
    private final Analytics analytics;
    private final InternalFlags internalFlags;
    private final boolean roxyMode;
    private final CustomPropertiesRepository customPropertiesRepository;
    private final UserSpaceUnhandledErrorInvoker errorInvoker;

    /**
     * @param impressionHandler the user's handler, may be null
     * @param analytics null when analytics are not sent
     * @param roxyMode true when the configuration comes from a roxy URL; no analytics are sent then
     */
    public ImpressionNotifierImpl(ImpressionHandler impressionHandler,
                                  DeviceProperties deviceProperties,
                                  Analytics analytics,
                                  InternalFlags internalFlags,
                                  boolean roxyMode,
                                  CustomPropertiesRepository customPropertiesRepository,
                                  UserSpaceUnhandledErrorInvoker errorInvoker) {
        this.impressionHandler = impressionHandler;
        this.deviceProperties = deviceProperties;
        this.analytics = analytics;
        this.internalFlags = internalFlags;
        this.roxyMode = roxyMode;
        this.customPropertiesRepository = customPropertiesRepository;
        this.errorInvoker = errorInvoker;
    }

    @Override
    public void onImpression(ImpressionEvent impression, Experiment experiment, ExperimentModel experimentModel) {
        // All three conditions must hold. Short-circuiting means internalFlags is consulted only
        // when analytics exists and roxy mode is off.
        if (analytics != null && !roxyMode && internalFlags.isEnabled(InternalFlags.InternalFlagNames.ANALYTICS)) {
            // Analytics failures (a throwing property generator, a missing distinct id) are only
            // logged; the user's handler below still runs.
            try {
                // Fully qualified because the imported ImpressionEvent is the flag's event, not
                // the analytics one.
                io.rollout.analytics.ImpressionEvent analyticsEvent = new io.rollout.analytics.ImpressionEvent.Builder()
                        .withFlag(impression.getName())
                        .withValue(impression.getValue())
                        .withDistinctId(distinctId(impression, experimentModel))
                        .build();
                analytics.report(analyticsEvent);
            } catch (Exception e) {
                // Only Exception is caught here. An Error thrown by analytics propagates, and the
                // user's handler below is skipped.
                Logging.getLogger().error("Failed to report impression to analytics", e);
            }
        }

        // With no handler set, only the analytics part runs.
        if (impressionHandler != null) {
            try {
                // Any Throwable, Errors included, goes to the error invoker under the
                // ImpressionHandler trigger instead of reaching the flag's caller.
                impressionHandler.onImpression(impression, experiment);
            } catch (Throwable ex) {
                errorInvoker.invoke(ExceptionTrigger.ImpressionHandler, ex);
            }
        }
    }

    /**
     * The value of the experiment's stickiness property for the impression's context, when the
     * property exists and gives a non-null value; else the device's distinct id.
     */
    private String distinctId(ImpressionEvent impression, ExperimentModel experimentModel) {
        // With stickiness property "userId" registered as in the example, alice's context gives
        // "alice". With no experiment model, no property name, no registered property or a null
        // value, the device's distinct id is used.
        if (experimentModel != null && experimentModel.getStickinessProperty() != null) {
            CustomProperty property = customPropertiesRepository.getCustomProperty(experimentModel.getStickinessProperty());
            if (property != null) {
                Object value = property.getValue(impression.getContext());
                if (value != null) {
                    // A non-String value is turned into text, so Integer 42 becomes "42".
                    return value.toString();
                }
            }
        }
        // Map lookup: this is null when the device properties hold no distinct id.
        return deviceProperties.getAllProperties().get(DeviceProperties.PropertyType.DISTINCT_ID.toString());
    }
}
