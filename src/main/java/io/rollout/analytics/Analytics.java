/*
 * Accepts analytics events from callers and hands each one to a background executor. That executor
 * serializes the event and appends the bytes to a shared synchronized queue, which a separately
 * running dispatcher drains. Callers never block on serialization and never see its failures,
 * which are only logged. The nested builder collects the queue, executor, dispatcher, serializer
 * and logger, and build refuses to create an instance while any of them is null.
 */
package io.rollout.analytics;

import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.analytics.serialization.AnalyticsEventJsonSerializer;
import com.google.common.base.Preconditions;
import io.rollout.logging.Logger;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;

public class Analytics implements Closeable {
  private final SynchronizedQueue<AnalyticsEvent> queue;
  private final ExecutorService submitExecutor;
  private final EventsDispatcher eventsDispatcher;
  private final AnalyticsEventJsonSerializer eventSerializer;
  private final Logger logger;

  private Analytics(
      SynchronizedQueue<AnalyticsEvent> eventsQueue,
      ExecutorService submitExecutor,
      EventsDispatcher eventsDispatcher,
      AnalyticsEventJsonSerializer eventSerializer,
      Logger logger) {
    this.queue = eventsQueue;
    this.submitExecutor = submitExecutor;
    this.eventsDispatcher = eventsDispatcher;
    this.eventSerializer = eventSerializer;
    this.logger = logger;
  }

  /**
   * Returns as soon as the task is submitted, so an exception from toBytes or add reaches only the
   * log, never the caller.
   */
  public void report(final AnalyticsEvent event) {
    submitExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          byte[] bytes = eventSerializer.toBytes(event);
          queue.add(bytes);
        } catch (Exception e) {
          logger.error("Failed to save event to queue", e);
        }
      }
    });
  }

  @Override
  public void close() {
    // The dispatcher is stopped first. The submit executor's shutdown then lets already submitted
    // tasks finish, while it rejects tasks from later report calls.
    eventsDispatcher.shutdown();
    submitExecutor.shutdown();
  }

  public static class Builder {
    private SynchronizedQueue<AnalyticsEvent> queue;
    private EventsDispatcher eventsDispatcher;
    private ExecutorService submitExecutor;
    private AnalyticsEventJsonSerializer eventSerializer;
    private Logger logger;

    public Builder withQueue(SynchronizedQueue<AnalyticsEvent> queue) {
      this.queue = queue;
      return this;
    }

    public Builder withEventSerializer(AnalyticsEventJsonSerializer eventSerializer) {
      this.eventSerializer = eventSerializer;
      return this;
    }

    public Builder withEventSubmitExecutor(ExecutorService submitExecutor) {
      this.submitExecutor = submitExecutor;
      return this;
    }

    public Builder withEventsDispatcher(EventsDispatcher eventsDispatcher) {
      this.eventsDispatcher = eventsDispatcher;
      return this;
    }

    public Builder withLogger(Logger logger) {
      this.logger = logger;
      return this;
    }

    /**
     * All five collaborators must be set. A missing one fails here with a NullPointerException
     * carrying the message below, rather than later when it is used.
     */
    public Analytics build() {
      Preconditions.checkNotNull(queue, "Queue can't be null");
      Preconditions.checkNotNull(logger, "Logger can't be null");
      Preconditions.checkNotNull(submitExecutor, "Executor can't be null");
      Preconditions.checkNotNull(eventsDispatcher, "Events dispatcher can't be null");
      Preconditions.checkNotNull(eventSerializer, "Serializer can't be null");

      return new Analytics(this.queue, this.submitExecutor, this.eventsDispatcher, this.eventSerializer, this.logger);
    }
  }
}
