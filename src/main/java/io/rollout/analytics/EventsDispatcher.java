/*
 * Runs a single polling loop on its own thread that watches the shared event queue. The loop calls
 * the dispatch function whenever enough events are waiting or enough time has passed. It starts
 * from the constructor and stops only when its thread is interrupted, which shutdown does.
 */
package io.rollout.analytics;

import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class EventsDispatcher {
  private final ThrowsFunction<Boolean> dispatchFunction;
  private final SynchronizedQueue<AnalyticsEvent> eventsQueue;
  private final ExecutorService dispatchExecutor = new ThreadPoolExecutor(
      1, 1,
      0L, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<Runnable>(),
      new NamedThreadFactory("RO-analytics-dispatcher"));
  private final Logger logger;
  private final int batchSize;
  private final long maxWaitMillis;
  /**
   * Set once at construction; the wait-time check measures elapsed time from this value.
   */
  private final AtomicLong lastDispatchTime;

  public EventsDispatcher(
      ThrowsFunction<Boolean> dispatchFunction,
      SynchronizedQueue<AnalyticsEvent> eventsQueue,
      int batchSize,
      long maxWaitTimeInMillis,
      Logger logger) {
    this.dispatchFunction = dispatchFunction;
    this.eventsQueue = eventsQueue;
    this.batchSize = batchSize;
    this.maxWaitMillis = maxWaitTimeInMillis;
    this.logger = logger;
    this.lastDispatchTime = new AtomicLong(System.currentTimeMillis());
    dispatch();
  }

  public void dispatch() {
    dispatchExecutor.submit(new Runnable() {
      @Override
      public void run() {
        String oldThreadName = Thread.currentThread().getName();
        // With the factory's numbering, a thread named RO-analytics-dispatcher4 becomes
        // RO-analytics-dispatcher-RO-analytics-dispatcher4.
        Thread.currentThread().setName("RO-analytics-dispatcher-" + oldThreadName);
        try {
          while (!Thread.currentThread().isInterrupted()) {
            try {
              if (eventsQueue.size() > 0) {
                // Example: with batch size 100 and 40 queued events, nothing is dispatched until
                // maxWaitMillis has passed since lastDispatchTime. With batch size 1, any queued
                // event is dispatched at once.
                boolean shouldDispatch =
                    eventsQueue.size() >= batchSize ||
                    System.currentTimeMillis() - lastDispatchTime.get() >= maxWaitMillis;
                if (shouldDispatch) {
                  dispatchFunction.apply();
                }
              } else {
                Thread.sleep(50);  // Short pause when there are no events in the queue to process.
              }
            } catch (InterruptedException e) {
              // Rethrown so the outer catch ends the loop. Sleep clears the interrupt flag when it
              // throws, so swallowing the exception below would keep the loop running.
              throw e;
            } catch (Exception e) {  // Handles all the exceptions from rox analytics dispatch callback
              logger.error("Failed to dispatch analytics events", e);
            }
          }
        } catch (InterruptedException e) {
          logger.debug("analytics thread interrupted", e);
        }
      }
    });
  }

  public void shutdown() {
    // shutdownNow interrupts the loop thread, ending it at the next sleep or loop check.
    dispatchExecutor.shutdownNow();
  }
}
