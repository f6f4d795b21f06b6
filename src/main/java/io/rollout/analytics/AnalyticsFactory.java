/*
 * Derives analytics settings from the SDK settings and device properties, then wires one Analytics
 * pipeline. The pipeline has a bounded in-memory queue shared by the submit side and the
 * dispatcher, and a serializer used both to encode queued events and to build reports. It also has
 * an HTTP client posting to the impression endpoint and a dispatcher whose batching rules depend
 * on whether caching is enabled. Each createAnalytics call builds a fresh queue, executor and
 * dispatcher, so two calls give two independent pipelines.
 */
package io.rollout.analytics;

import io.rollout.analytics.queue.Queue;
import io.rollout.analytics.queue.QueueWithLimit;
import io.rollout.analytics.queue.SynchronizedQueue;
import io.rollout.analytics.serialization.AnalyticsEventJsonSerializer;
import io.rollout.analytics.serialization.AnalyticsReportJsonSerializer;
import io.rollout.client.Settings;
import io.rollout.logging.Logger;
import io.rollout.networking.HttpClientFactory;
import okhttp3.OkHttpClient;
import io.rollout.reporting.DeviceProperties;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AnalyticsFactory {
    private final Logger logger;
    private final String analyticsUrl;
    private final String platform;
    private final String rolloutKey;
    private final String libVersion;
    private final HttpClientFactory httpClientFactory;
    private final int queueLimit;
    private boolean cachingEnabled;

    public AnalyticsFactory(Logger logger, Settings settings, DeviceProperties deviceProperties) {
        this.logger = logger;
        // The endpoint is the environment's analytics URL, then the fixed path segment, then the
        // key, so a key k gives a URL ending in /impression/k.
        this.analyticsUrl = settings.getRolloutEnvironment().getAnalyticsURL().toString() + "/impression/" + settings.getRoxKey();
        this.cachingEnabled = !settings.isCachingDisabled();
        this.rolloutKey = settings.getRoxKey();
        this.platform = (String) deviceProperties.getAllProperties().get(DeviceProperties.PropertyType.PLATFORM.toString());
        this.libVersion = deviceProperties.getLibVersion();
        this.httpClientFactory = new HttpClientFactory(settings);
        // With caching enabled the queue is capped at 1000 events, otherwise at 10000.
        this.queueLimit = cachingEnabled ? 1000 : 10000;
    }

    public Analytics createAnalytics(ScheduledExecutorService scheduler) {
        Analytics.Builder builder = new Analytics.Builder();

        // The in-memory queue is wrapped first by the size limit and then by the synchronized
        // wrapper, which is the layer both the submit tasks and the dispatcher use.
        Queue rawQueue = new Queue.Builder().memoryQueue();
        QueueWithLimit queueWithLimit = new QueueWithLimit(rawQueue, queueLimit);
        SynchronizedQueue<AnalyticsEvent> queue = new SynchronizedQueue<>(queueWithLimit, logger);

        AnalyticsEventJsonSerializer eventSerializer = new AnalyticsEventJsonSerializer();
        OkHttpClient okHttpClient = httpClientFactory.analyticsClient();
        AnalyticsReportJsonSerializer reportSerializer = new AnalyticsReportJsonSerializer(eventSerializer);
        AnalyticsReportBase reportBase = new AnalyticsReportBase.Builder().withRolloutKey(rolloutKey).withPlatform(platform).withSdkVersion(libVersion).withVersion("1.0.0").build();
        AnalyticsClient analyticsClient = new AnalyticsClient(reportBase, reportSerializer, analyticsUrl, okHttpClient);

        // With zero core threads and an unbounded work queue, a ThreadPoolExecutor never grows
        // past one worker, so submissions run one at a time. That worker ends after one idle
        // second, and a new one starts with the next submission.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 10,
                1000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("RO-analytics-submit-"));



        EventsProcessor eventsProcessor = new EventsProcessor(analyticsClient, queue, eventSerializer, logger);

        // With caching enabled, events are dispatched as soon as any are queued.
        int maxBatchSize = cachingEnabled ? 1 : 100;
        // Integer.MAX_VALUE leaves only the size trigger when caching is on. Otherwise a dispatch
        // is due once 100 events are queued or 60000 ms have passed since the dispatcher's
        // recorded last dispatch time.
        int maxWaitTimeInMillis = cachingEnabled ? Integer.MAX_VALUE : (int)TimeUnit.MINUTES.toMillis(1);

        // The dispatcher's constructor already starts its polling loop, so dispatching can begin
        // before build returns.
        EventsDispatcher eventsDispatcher =
                new EventsDispatcher(eventsProcessor, queue, maxBatchSize, maxWaitTimeInMillis, logger);

        return builder
                .withEventsDispatcher(eventsDispatcher)
                .withEventSerializer(eventSerializer)
                .withEventSubmitExecutor(executor)
                .withLogger(logger)
                .withQueue(queue)
                .build();
    }
}
