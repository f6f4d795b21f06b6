/*
 * Drives the configuration lifecycle: the constructor wires the flag repository, expression
 * parser, property and experiment extensions and impression notifier together, setup runs a first
 * fetch on a background thread, and fetchConfiguration picks a source URL, applies any throttle
 * and hands the request to the fetcher. Fetch callbacks store the latest configuration, push
 * target groups and experiments into their repositories, start or stop a push listener whose
 * change events trigger another fetch, and report the outcome to the user's handler. fetchLock
 * guards the push listener, which callbacks and close both touch.
 */
package io.rollout.client;

import io.rollout.analytics.Analytics;
import com.google.common.base.Optional;
import io.rollout.configuration.BUID;
import io.rollout.configuration.Configuration;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.configuration.StateSender;
import io.rollout.events.Pubsub;
import io.rollout.exceptions.ExceptionTrigger;
import io.rollout.exceptions.UserSpaceExceptionHandler;
import io.rollout.exceptions.UserSpaceUnhandledErrorInvoker;
import io.rollout.exceptions.UserSpaceUnhandledErrorInvokerImpl;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.experiments.roxx.ExperimentsExtensions;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.InternalFlags;
import io.rollout.flags.RoxStringBase;
import io.rollout.logging.Logging;
import io.rollout.networking.HttpClientFactory;
import io.rollout.networking.NotificationListener;
import io.rollout.networking.URLBuilder;
import io.rollout.networking.URLInfo;
import okhttp3.Response;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.DynamicPropertyRule;
import io.rollout.properties.roxx.PropertiesExtensions;
import io.rollout.reporting.DeviceProperties;
import io.rollout.roxx.Parser;
import io.rollout.roxx.ParserImpl;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.annotation.Nullable;

/**
 * It's main function is to act like a conductor.
 * A setup task is created and the client fetches the Configuration and sets the feature flags
 * and experiments.
 *
 */
public class Client implements Closeable {

    DeviceProperties deviceProperties;

    /**
     * Current Settings
     */
    Settings settings;

    /**
     * A Configuration Fetcher Implementation
     */
    private ConfigurationFetcher configurationFetcher;

    /**
     * Implementation to send System information to server
     */
    StateSender stateSender;

    /**
     * Contains all the currently known feature flags
     */
    protected FeatureFlagsRepository featureFlagsRepository;

    /**
     * Applies fetched experiments to the feature flags
     */
    protected FeatureFlagsSetter featureFlagsSetter;

    private CustomPropertiesRepository customPropertiesRepository;

    /**
     * A Configuration fetch handler
     */
    ConfigurationFetchedHandler configurationFetchedHandler;
    
    /**
     * Roxy URL; when set, the configuration is fetched from it
     */
    private URL roxyURL;

    /**
     * Set of Target Groups
     */
    private TargetGroupsRepository targetGroupsRepository;
    private final TargetGroupLinkArchiver targetGroupLinkArchiver;

    /**
     * Parses Expressions
     */
    private Parser parser;

    /**
     * Allows the client code to use feature flags in context of expressions
     */
    private PropertiesExtensions propertiesExtensions;

    /**
     * Allows the client code to use experiments in context of expressions
     */
    private ExperimentsExtensions experimentsExtensions;

    // Caching Related variables
    private URLBuilder urlBuilder;
    private BUID buid;
    /**
     * Absent until the first successful fetch; replaced on each onFetched and returned as is by
     * configuration().
     */
    private Optional<Configuration> latestConfiguration = Optional.absent();

    private Analytics analytics;

    InternalFlags internalFlags;

    // Push Updates

    NotificationListener notificationListener;

    /**
     * Shared by the parser, the impression notifier and the fetch callbacks, so user-code
     * exceptions from these places go to the handler set via setUserSpaceExceptionHandler.
     */
    final UserSpaceUnhandledErrorInvoker errorInvoker = new UserSpaceUnhandledErrorInvokerImpl();

    /**
     * Start of the current throttle window in epoch milliseconds; starting at 0 lets the first
     * throttled fetch pass.
     */
    private long lastFetchTime;
    /**
     * Guards notificationListener, which fetch callbacks on fetcher threads and
     * close/stopPushUpdates can reach at the same time.
     */
    final Object fetchLock = new Object();

    public TargetGroupLinkArchiver getTargetGroupLinkArchiver() {
        return targetGroupLinkArchiver;
    }

    /**
     * Instantiates Client
     *
     * @param deviceProperties Additional system properties that are added
     *                         to Reporting property
     * @param buid             Build unique identifier
     * @param roxSettings      Configuration settings
     * @param configurationFetcher Implementation for reaching out to S3
     * @param featureFlagsRepository HashMap that holds the name and flag
     * @param customPropertiesRepository HashMap that holds Property Name and Property Value
     * @param configurationFetchedHandler Triggers when a Configuration is fetched
     * @param targetGroupLinkArchiver
     * @param variantPubsub is used to subscribe for variant changes
     * @param impressionHandler is used to notify handlers about experiment eval.
     */
    public Client(DeviceProperties deviceProperties, BUID buid, Settings roxSettings ,
                  ConfigurationFetcher configurationFetcher,
                  FeatureFlagsRepository featureFlagsRepository,
                  CustomPropertiesRepository customPropertiesRepository,
                  ConfigurationFetchedHandler configurationFetchedHandler,
                  TargetGroupLinkArchiver targetGroupLinkArchiver,
                  Pubsub<RoxStringBase> variantPubsub,
                  ImpressionHandler impressionHandler,
                  URL roxyURL,
                  Analytics analytics,
                  StateSender stateSender,
                  URLBuilder urlBuilder,
                  @Nullable DynamicPropertyRule dynamicPropertyRule) {

        this.buid = buid;
        this.deviceProperties = deviceProperties;

        this.settings = roxSettings;
        this.configurationFetcher = configurationFetcher;

        this.stateSender = stateSender;

        this.customPropertiesRepository = customPropertiesRepository;
        this.configurationFetchedHandler = configurationFetchedHandler;

        this.roxyURL = roxyURL;

        this.urlBuilder = urlBuilder;

        this.targetGroupsRepository = new TargetGroupsRepository();
        this.featureFlagsRepository = featureFlagsRepository;
        // The parser must exist before the notifier, flags setter and extensions, which are all
        // built from it below.
        this.parser = new ParserImpl(errorInvoker);
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.analytics = analytics;
        this.internalFlags = new InternalFlags(roxSettings);

        // Passes whether a Roxy URL is configured as a plain boolean.
        final ImpressionNotifierImpl notifier =
                new ImpressionNotifierImpl(impressionHandler, deviceProperties, analytics, this.internalFlags, this.roxyURL != null, customPropertiesRepository, errorInvoker);

        this.featureFlagsSetter = new FeatureFlagsSetter(this.featureFlagsRepository, parser, variantPubsub, notifier);

        // InternalFlags is created before the setter exists, so the setter is handed to it
        // afterwards.
        internalFlags.setFeatureFlagsSetter(this.featureFlagsSetter);

        this.propertiesExtensions = new PropertiesExtensions(parser, this.customPropertiesRepository, dynamicPropertyRule);
        // Both extensions are applied to the shared parser during construction, before any fetch
        // can call setForExperiments.
        propertiesExtensions.extend();

        this.experimentsExtensions =
            new ExperimentsExtensions(parser, targetGroupsRepository, this.targetGroupLinkArchiver, this.featureFlagsRepository, this.featureFlagsSetter);
        experimentsExtensions.extend();

        // Starts from an empty experiment list so flags are set up before any configuration
        // arrives.
        this.featureFlagsSetter.setForExperiments(new ArrayList<>());
        
        this.lastFetchTime = 0;
    }

    /**
     * Stops push updates
     */
    @Override
    public void close() throws IOException {
        // Only the push listener is stopped; a fetch already running on the setup thread is not
        // cancelled.
        stopPushUpdates();
    }

    /**
     * Fetches the configuration on a background thread.
     *
     * @return a Future that completes when the setup is done
     */
    public Future<Void> setup() {
        // The callable logs and swallows any exception from fetchConfiguration, so the returned
        // Future completes normally with null even when that call throws.
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void> () {
            private Void runSetup() {
                try{
                fetchConfiguration(false);
            } catch (Exception e) {
                Logging.getLogger().error("Error on sdk setup. ", e);
            }
                return null;
            };
            @Override
            public final Void call() throws Exception {
                return runSetup();
            }
        });
        // A new named thread is started per call, so calling setup twice runs two fetches, subject
        // to the throttle.
        new Thread(task, "RO-Client-Setup").start();
        return task;
    }

    /**
     * Fetches a new Configuration from remoteOperation
     */
    final void fetchConfiguration(boolean isPush) {

        long throttleInSeconds =  this.internalFlags.getNumber(InternalFlags.InternalFlagNames.THROTTLE_IN_SECONDS);
        // Throttling applies to each non-push fetch, and to push-triggered fetches only when
        // THROTTLE_IN_PUSH is enabled; a throttle of 0 or less disables it.
        if (throttleInSeconds > 0 && (!isPush || this.internalFlags.isEnabled(InternalFlags.InternalFlagNames.THROTTLE_IN_PUSH))) {
            long now = System.currentTimeMillis();
            // E.g. a 30 s throttle with the last counted fetch at t=100000 ms skips any fetch
            // before t=130000 ms; a skipped fetch leaves lastFetchTime unchanged, so the window is
            // not extended.
            if (now < (lastFetchTime + throttleInSeconds * 1000)) {
                Logging.getLogger().debug("Skipping fetch - kill switch");
                return;
            }
            lastFetchTime = now;
        }
        final Map<String, Object> parameters = urlBuilder.prepareConfigurationParameters();


        URLInfo urlInfo;
        // Source priority: a self-managed environment goes to the API, otherwise a configured Roxy
        // URL, otherwise the cached copy with the API as fallback on a miss.
        if (this.settings.getRolloutEnvironment().getIsSelfManaged()) {
            urlInfo = urlBuilder.buildForAPI(parameters);
        } else if (roxyURL != null) {
            urlInfo = urlBuilder.buildForRoxy(roxyURL, parameters);
        } else {
            urlInfo = urlBuilder.buildForCaching(parameters);
        }

        fetchConfigurationFrom(urlInfo, parameters);
    }

    /**
     * The callbacks capture urlInfo and parameters so a cache miss can be retried against the API
     * with the same request parameters.
     */
    final void fetchConfigurationFrom(final URLInfo urlInfo, final Map<String, Object> parameters) {
        configurationFetcher.fetch(urlInfo, new ConfigurationFetcher.Handler() {
            @Override
            public void onSuccessWithFailureResult(Response response) {
                // Roxy misses are only logged; no error is reported to the handler and no fallback
                // is tried.
                if (urlInfo.isRoxyMode()) {
                    Logging.getLogger().debug("Configuration does not exist in Roxy URL. response: " + response.toString());
                    return;
                }
                if (urlInfo.isFromCache()) {
                    Logging.getLogger().debug("Configuration does not exist in S3. response: " + response.toString());
                    // A cache miss falls through to the API; only failures from other URLs reach
                    // reportFetchError, as a network error.
                    URLInfo secondaryUrlInfo = urlBuilder.buildForAPI(parameters);
                    fetchConfigurationFrom(secondaryUrlInfo, parameters);
                    return;
                }
                Logging.getLogger().debug("Failed to get configuration from Server. response: " + response.toString());
                reportFetchError(FetcherError.NetworkError);
            }

            @Override
            public final void onFetched(Configuration configuration, boolean hasChanges, FetcherStatus status) {
                // Optional.of throws on null, so the isPresent checks below pass whenever this
                // line succeeds.
                latestConfiguration = Optional.of(configuration);

                if (latestConfiguration.isPresent()) {
                    targetGroupsRepository.setTargetGroups(latestConfiguration.get().getTargetGroups());
                }

                if (latestConfiguration.isPresent()) {
                    featureFlagsSetter.setForExperiments(latestConfiguration.get().getExperiments());
                }

                // setup push updates:
                try {
                    // onFetched leaves push updates untouched for self-managed environments; for
                    // others the PUSH_UPDATES internal flag turns the listener on or off.
                    if (!settings.getRolloutEnvironment().getIsSelfManaged()) {

                        if (internalFlags.isEnabled(InternalFlags.InternalFlagNames.PUSH_UPDATES)) {
                            synchronized (fetchLock) {
                                // first remove the listeners if exist:
                                if (notificationListener == null || notificationListener.isConnectionClosed()) {
                                    if (notificationListener != null) {
                                        notificationListener = null;
                                    }
                                    Logging.getLogger().debug("Push Updates are set on");
                                    // setup:
                                    HttpClientFactory factory = new HttpClientFactory(settings);
                                    notificationListener = new NotificationListener(factory.pushClient(), settings.getRolloutEnvironment(), settings);
                                    notificationListener.on("changed", new NotificationListener.Listener() {
                                        @Override
                                        public void onEvent() {
                                            // Each change event calls fetchConfiguration(true),
                                            // which is throttled only if THROTTLE_IN_PUSH is
                                            // enabled.
                                            fetchConfiguration(true);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Turning the flag off in a later configuration closes and drops any
                            // running listener.
                            stopPushUpdates();
                        }
                    }
                } catch (Exception e) {
                    // Failures while setting up push are logged and do not stop the handler
                    // notification below.
                    Logging.getLogger().warn("Error initializing push notificationListener", e);
                }
                // end setup push updates.

                if (configurationFetchedHandler != null) {
                    // A successful fetch reports the fetcher status, the configuration's signed
                    // date and whether it changed, with no error details.
                    FetcherResults fetcherResults = new FetcherResults(status, configuration.getSignedDate(), hasChanges, null);
                    try {
                        configurationFetchedHandler.onConfigurationFetched(fetcherResults);
                    }
                    catch(Throwable ex) {
                        // Exceptions from the user handler are routed to errorInvoker rather than
                        // propagating into the fetcher's thread.
                        errorInvoker.invoke(ExceptionTrigger.ConfigurationFetchedHandler, ex);
                    }

                }
            }

            @Override
            public void onFailure(Response response, FetcherError errorDetails) {
                if (urlInfo.isRoxyMode()) {
                    Logging.getLogger().debug("Configuration does not exist in Roxy URL. response: " + response.toString());
                    return;
                }
                if (urlInfo.isFromCache()) {
                    // Only 403 and 404 from the cache mean the configuration is missing there and
                    // trigger an API retry; any other cache failure is reported as an error.
                    if (response.code() == 403 || response.code() == 404) { // only if forbidden or not found
                        Logging.getLogger().debug("Configuration does not exist in S3. response: " + response.toString());
                        URLInfo secondaryUrlInfo = urlBuilder.buildForAPI(parameters);
                        fetchConfigurationFrom(secondaryUrlInfo, parameters);
                        return;
                    }
                }
                Logging.getLogger().debug("Failed to get configuration from Server. response: " + response.toString());
                reportFetchError(errorDetails);

            }

            @Override
            public void onError(Throwable error, FetcherError errorDetails) {
                // Transport errors get no fallback, even for cache URLs, and are reported at once.
                Logging.getLogger().error("Failed to get configuration from: " + urlInfo.getUrl().toString() , error);
                reportFetchError(errorDetails);
            }

        });
    }


    final void reportFetchError(FetcherError errorDetails) {
        if (configurationFetchedHandler != null) {
            // Failure results carry ErrorFetchedFailed, no signed date and hasChanges false, plus
            // the specific error.
            FetcherResults fetcherResults = new FetcherResults(FetcherStatus.ErrorFetchedFailed, null, false, errorDetails);
            try {
                configurationFetchedHandler.onConfigurationFetched(fetcherResults);
            }
            catch(Throwable ex) {
                errorInvoker.invoke(ExceptionTrigger.ConfigurationFetchedHandler, ex);
            }
        }
    }


    final void stopPushUpdates() {
        // Takes the same monitor as listener creation in onFetched, so closing and creating a
        // listener take turns.
        synchronized (fetchLock) {
            if (notificationListener != null) {
                Logging.getLogger().debug("Push Updates are set off");
                notificationListener.close();
                // Clearing the field lets the next fetch with PUSH_UPDATES enabled create a fresh
                // listener.
                notificationListener = null;
            }
        }
    }


    /**
     * Gets the feature flags of a namespace
     *
     * @return the feature flags registered in the given namespace
     */
    public Collection<RoxStringBase> getFlags(String namespace) {
        return featureFlagsRepository.getFlagsForNamespace(namespace);
    }

    public Optional<Configuration> configuration() {
        return latestConfiguration;
    }

    public void setUserSpaceExceptionHandler(UserSpaceExceptionHandler handler) {
        // Replaces the handler on the shared invoker, so it also applies to the parser and
        // notifier built in the constructor.
        errorInvoker.setHandler(handler);
    }
}
