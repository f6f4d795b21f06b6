/*
 * Serves as the dispatcher's dispatch function. Each call takes up to 1000 events from the shared
 * queue, decoding them with the event serializer, and sends them through the analytics client in
 * one call.
 */
package io.rollout.analytics;

import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.analytics.serialization.AnalyticsEventJsonSerializer;
import io.rollout.logging.Logger;

import java.util.List;

public class EventsProcessor implements ThrowsFunction<Boolean> {

    private final SynchronizedQueue<AnalyticsEvent> eventsQueue;
    private final Logger logger;
    private final AnalyticsEventJsonSerializer eventSerializer;
    private final AnalyticsClient analyticsClient;

    public EventsProcessor(AnalyticsClient analyticsClient, SynchronizedQueue<AnalyticsEvent> eventsQueue, AnalyticsEventJsonSerializer eventSerializer, Logger logger) {
        this.analyticsClient = analyticsClient;
        this.eventsQueue = eventsQueue;
        this.logger = logger;
        this.eventSerializer = eventSerializer;
    }

    @Override
    public Boolean apply() throws Exception {
        if (eventsQueue.size() > 0) {
            List<AnalyticsEvent> events = eventsQueue.remove(eventSerializer, 1000);
            analyticsClient.send(events);
        }

        // Always true. Failures from remove or send propagate as exceptions, which the dispatcher
        // loop logs.
        return true;
    }
}
