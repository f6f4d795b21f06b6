package io.rollout.analytics.serialization;

import io.rollout.analytics.AnalyticsEvent;
import io.rollout.analytics.AnalyticsReportBase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the body of one analytics report: the report's fields, the send time and the events,
 * each written by the event serializer.
 */
public class AnalyticsReportJsonSerializer {
    /**
     * These are the JSON keys on the wire. Renaming one changes the report format.
     */
    public static final String ANALYTICS_VERSION = "analyticsVersion";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String TIME = "time";
    public static final String PLATFORM = "platform";
    public static final String ROLLOUT_KEY = "rolloutKey";
    public static final String EVENTS = "events";

    private final AnalyticsEventJsonSerializer eventSerializer;

    public AnalyticsReportJsonSerializer(AnalyticsEventJsonSerializer eventSerializer) {
        this.eventSerializer = eventSerializer;
    }

    /**
     * The time field is the moment of this call, in milliseconds since the epoch.
     */
    public String toJson(AnalyticsReportBase reportBase, List<AnalyticsEvent> events) {
        // An empty list still gives "events": [].
        JSONArray jsonEvents = new JSONArray();
        for (AnalyticsEvent event : events) {
            jsonEvents.put(eventSerializer.toJsonObject(event));
        }

        JSONObject result = new JSONObject();
        // org.json's put removes the key when the value is null, so an unset report field is left
        // out rather than written as null.
        result.put(ANALYTICS_VERSION, reportBase.getVersion());
        result.put(SDK_VERSION, reportBase.getSdkVersion());
        // Two calls with the same events give different times.
        result.put(TIME, System.currentTimeMillis());
        result.put(PLATFORM, reportBase.getPlatform());
        result.put(ROLLOUT_KEY, reportBase.getRolloutKey());
        result.put(EVENTS, jsonEvents);

        return result.toString();
    }
}
