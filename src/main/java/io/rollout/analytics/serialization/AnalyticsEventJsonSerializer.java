/*
 * Converts analytics events to and from JSON, and to UTF-8 bytes for queue storage. Every event is
 * treated as an impression event: writing reads its time, flag, value, distinct id and type, and
 * reading rebuilds one from the first four through the impression builder.
 */
package io.rollout.analytics.serialization;

import io.rollout.analytics.AnalyticsEvent;
import io.rollout.analytics.ImpressionEvent;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventJsonSerializer implements Serializer<AnalyticsEvent> {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final String TIME = "time";
    public static final String DISTINCT_ID = "distinctId";
    public static final String FLAG = "flag";
    public static final String VALUE = "value";
    public static final String EVENT_TYPE = "type";

    protected AnalyticsEvent fromJson(JSONObject jsonObject) {
        ImpressionEvent.Builder builder = new ImpressionEvent.Builder();

        // Each getter throws JSONException when its key is missing or cannot be converted; the
        // type key written by toJsonObject is not read back.
        builder.withTime(jsonObject.getLong(TIME));
        builder.withDistinctId(jsonObject.getString(DISTINCT_ID));
        builder.withFlag(jsonObject.getString(FLAG));
        builder.withValue(jsonObject.getString(VALUE));

        return builder.build();
    }

    @Override
    public AnalyticsEvent fromJson(String json) {
        return fromJson(new JSONObject(json));
    }

    @Override
    public AnalyticsEvent fromJson(byte[] data) throws JSONException {
        // Decodes with the same UTF-8 charset that toBytes encodes with, so bytes round-trip
        // through the queue.
        return fromJson(new String(data, UTF_8));
    }

    protected JSONObject toJsonObject(AnalyticsEvent event) {
        JSONObject result = new JSONObject();

        // The cast throws ClassCastException for any AnalyticsEvent that is not an
        // ImpressionEvent.
        ImpressionEvent impressionEvent = (ImpressionEvent)event;
        result.put(TIME, impressionEvent.getTime());
        result.put(FLAG, impressionEvent.getFlag());
        result.put(VALUE, impressionEvent.getValue());
        result.put(DISTINCT_ID, impressionEvent.getDistinctId());
        result.put(EVENT_TYPE, impressionEvent.getType());

        return result;
    }

    @Override
    public String toJson(AnalyticsEvent event) {
        return toJsonObject(event).toString();
    }

    @Override
    public byte[] toBytes(AnalyticsEvent event) throws JSONException {
        return toJson(event).getBytes(UTF_8);
    }
}
