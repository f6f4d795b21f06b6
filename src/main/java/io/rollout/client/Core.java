/*
 * Holds one process-wide SDK instance and moves it through a state machine: Initial, then
 * SettingUp, then Set, with Corrupted on failure and ShuttingDown while reset runs. Setup builds
 * the instance's collaborators (configuration loader, HTTP clients, error reporter, URL builder,
 * fetcher, and an optional state sender and analytics) into a Client. It then runs the client's
 * first setup on the instance's scheduler, fires the listener, starts state sending and schedules
 * periodic fetches. The flag repository, custom property repository, registry and variant pubsub
 * are static and outlive instances; reset clears the registry and custom properties, restores the
 * caller's environment, stops the scheduler and closes the instance's resources.
 */
package io.rollout.client;

import io.rollout.analytics.Analytics;
import io.rollout.analytics.AnalyticsFactory;
import io.rollout.configuration.BUID;
import io.rollout.configuration.CacheConfiguration;
import io.rollout.configuration.CachedConfigurationLoader;
import io.rollout.configuration.ConfigurationComparator;
import io.rollout.configuration.ConfigurationFactory;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.configuration.DisabledCacheConfiguration;
import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.Register;
import io.rollout.configuration.RoxContainer;
import io.rollout.configuration.StateSender;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.exceptions.UserSpaceExceptionHandler;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsRepositoryImpl;
import io.rollout.flags.RoxStringBase;
import io.rollout.io.FileStorageEntryFactory;
import io.rollout.io.Storage;
import io.rollout.io.StorageImpl;
import io.rollout.logging.Logging;
import io.rollout.networking.HttpClientFactory;
import io.rollout.networking.URLBuilder;
import okhttp3.OkHttpClient;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import io.rollout.security.SignatureVerifier;
import io.rollout.utils.CompletedFutureImpl;

import java.io.Closeable;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Core {
    /**
     * Built from the device properties and settings, then handed to the error reporter, URL
     * builder and Client.
     */
    private final BUID buid;
    private final DeviceProperties deviceProperties;
    private final Settings settings;
    /**
     * The environment the caller's settings held before the "eu" prefix; reset puts it back.
     */
    private final IEnvironment callerEnvironment;
    private final Client client;
    private final OptionsBase options;
    /**
     * Two daemon threads from NamedThreadFactory; they run the setup task and the periodic fetch,
     * and are lent to the state sender and analytics; reset stops them with shutdownNow.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new NamedThreadFactory());
    /**
     * Holds the analytics (when created) and then the client, so reset closes them in that order.
     */
    private final List<Closeable> closeables = new ArrayList<>();
    /**
     * Assigned by setup and cleared by reset, both under the lock; the state-send task compares
     * against it to learn whether its own instance is still current.
     */
    private static Core instance;
    /**
     * Global context stored by setContext and returned by getContext.
     */
    private static Context gContext;
    /**
     * The static repositories below are created once per class load and survive reset; the
     * registry is built over the same flag repository that the Client and the dynamic API use.
     */
    private static final Pubsub<RoxStringBase> variantsPubsub = new Pubsub<>();
    private static final FeatureFlagsRepository featureFlagsRepository = new FeatureFlagsRepositoryImpl(variantsPubsub);
    private static final CustomPropertiesRepository customPropertiesRepository = new CustomPropertiesRepository();
    private static final Register registry = new Register(featureFlagsRepository);
    /**
     * Guards setup, reset through shutdown, the deferred state send and each periodic fetch, so
     * these never overlap one another.
     */
    private static final Object lock = new Object();
    /**
     * Kept statically so a Client created after the handler was set still receives it.
     */
    private static UserSpaceExceptionHandler userSpaceExceptionHandler;

    public Client getClient() {
        return client;
    }

    public BUID getBuid() {
        return buid;
    }

    /**
     * Volatile so getState sees the latest value without taking the lock; all writes go through
     * transitionState.
     */
    private static volatile CoreState state = CoreState.Initial;

    /**
     * Validates the key, applies the hosting prefix, then wires the collaborators in dependency
     * order; any exception thrown here reaches setup, which restores the caller's environment and
     * marks the state Corrupted.
     */
    private Core(@Nonnull Settings settings, @Nonnull OptionsBase options,
                 @Nonnull DeviceProperties deviceProperties, @Nonnull Storage storage,
                 @Nullable TargetGroupLinkArchiver targetGroupLinkArchiver,
                 @Nullable EmbeddedCacheConfiguration embeddedCacheConfiguration) {

        // The key is checked only when no Roxy URL is set, and must be exactly 24 characters of
        // lowercase hex; for example an uppercase "A" or 23 characters fails, and an empty or null
        // key gets its own message.
        if (options.getRoxyURL() == null) {
            if (settings.getRoxKey() == null || settings.getRoxKey().isEmpty())
                throw new IllegalArgumentException("Invalid rollout apikey - must be specified");
            if (!settings.getRoxKey().matches("^[a-f\\d]{24}$"))
                throw new IllegalArgumentException("Illegal rollout apikey");
        }
        this.settings = settings;
        this.options = options;
        final String hosting = this.options.getHosting();
        // Mutates the caller's settings before the URL builder and HTTP clients read the
        // environment. This order is why they see the prefixed server host. Reset restores it, so
        // a later setup with the same settings prefixes the host once.
        this.callerEnvironment = this.settings.getRolloutEnvironment();
        // Only the exact hosting value "eu" wraps the environment; the new CustomEnvironment
        // prefixes the server host with "eu-" (host "h" becomes "eu-h") and copies the other URLs
        // and proxy config unchanged.
        if (hosting != null && hosting.equals("eu"))
            this.settings.setRolloutEnvironment(new CustomEnvironment(this.settings.getRolloutEnvironment(), "eu-"));
        this.deviceProperties = deviceProperties;
        this.buid = new BUID(deviceProperties, settings);
        SignatureVerifier signatureVerifier = new SignatureVerifier();


        // With caching disabled a DisabledCacheConfiguration is used; otherwise the comparator's
        // getNewer chooses between the file-backed cache and the embedded configuration, which may
        // be null.
        CachedConfigurationLoader configurationLoader = settings.isCachingDisabled() ? new DisabledCacheConfiguration() :
                new ConfigurationComparator(new CacheConfiguration(storage.getConfigurationStorage()), embeddedCacheConfiguration).getNewer();

        final ConfigurationFactory configurationFactory =
                new ConfigurationFactory(signatureVerifier, settings);

        // One factory supplies three separate clients, for state sending, configuration fetching
        // and error reports.
        HttpClientFactory httpClientFactory = new HttpClientFactory(settings);

        final OkHttpClient stateSenderClient = httpClientFactory.stateSenderClient();
        final OkHttpClient configurationFetcherClient = httpClientFactory.configurationFetcherClient();
        final OkHttpClient bugsnagHttpClient = httpClientFactory.bugsnagClient();

        final ErrorReporter errorReporter =
                new ErrorReporter(bugsnagHttpClient, deviceProperties, buid, settings);

        // Receives the environment after the possible "eu" wrapping, so state URLs are built
        // against it.
        final URLBuilder urlBuilder = new URLBuilder(
                buid,
                deviceProperties,
                settings.getRolloutEnvironment(),
                featureFlagsRepository,
                customPropertiesRepository);

        final ConfigurationFetcher configurationFetcher =
                new ConfigurationFetcher(configurationFactory, configurationLoader, configurationFetcherClient,
                        errorReporter);

        // Runs on every construction, writing the internal properties into the shared repository
        // before the Client exists.
        addInternalProperties(settings, deviceProperties);

        StateSender stateSender = null;
        Analytics analytics = null;
        // With a Roxy URL neither the state sender nor analytics is created, and the Client
        // receives null for both.
        if (options.getRoxyURL() == null) {
            if (!settings.shouldNotSendState()) {
                stateSender =
                        new StateSender(stateSenderClient, urlBuilder, deviceProperties, variantsPubsub,
                                customPropertiesRepository,
                                errorReporter, scheduler, settings);
            }
            // Analytics gets the shared scheduler and is added to closeables so reset closes it.
            if (!settings.shouldNotSendAnalytics()) {
                final AnalyticsFactory analyticsFactory = new AnalyticsFactory(Logging.getLogger(), settings, deviceProperties);
                analytics = analyticsFactory.createAnalytics(scheduler);
                closeables.add(analytics);
            }
        }

        this.client =
                new Client(deviceProperties,
                        buid,
                        settings,
                        configurationFetcher,
                        featureFlagsRepository,
                        customPropertiesRepository,
                        options.getConfigurationFetchedHandler(),
                        targetGroupLinkArchiver,
                        variantsPubsub,
                        options.getImpressionHandler(),
                        options.getRoxyURL(),
                        analytics,
                        stateSender,
                        urlBuilder,
                        options.getDynamicPropertyRule()
                );
        // Applies a handler that was set before this instance existed; later changes arrive
        // through setUserSpaceExceptionHandler.
        if (userSpaceExceptionHandler != null) {
            this.client.setUserSpaceExceptionHandler(userSpaceExceptionHandler);
        }
        // Added after analytics, so on reset the client is closed last.
        this.closeables.add(this.client);
    }

    /**
     * Uses a file-backed storage rooted at the settings' writable cache path, and passes no setup
     * listener.
     */
    public static synchronized Future<CoreState> setup(@Nonnull Settings settings, @Nonnull OptionsBase options,
                                          @Nonnull DeviceProperties deviceProperties,
                                          @Nullable TargetGroupLinkArchiver targetGroupLinkArchiver,
                                          @Nullable EmbeddedCacheConfiguration embeddedCacheConfiguration) {
        return setup(settings,
                options,
                deviceProperties,
                new StorageImpl(new FileStorageEntryFactory(settings.getWritableCachePath())),
                targetGroupLinkArchiver,
                embeddedCacheConfiguration, null);
    }

    /**
     * Does the synchronous part (state check and construction) on the caller's thread and returns
     * a future for the asynchronous part; if that part fails, the future's get throws an
     * ExecutionException wrapping a SetupException.
     */
    static public synchronized Future<CoreState> setup(@Nonnull Settings settings,
                                                       @Nonnull OptionsBase options,
                                                       @Nonnull DeviceProperties deviceProperties,
                                                       @Nonnull Storage storage,
                                                       @Nullable TargetGroupLinkArchiver targetGroupLinkArchiver,
                                                       @Nullable EmbeddedCacheConfiguration embeddedCacheConfiguration,
                                                       @Nullable SetupListener setupListener) {
        // Both the class monitor, from synchronized, and the shared lock are held for the whole
        // synchronous part.
        synchronized (lock) {
            // Initial proceeds, Corrupted is reset first, and SettingUp, Set or ShuttingDown
            // return an already completed future holding the current state without building
            // anything; for example, a second call after success yields a future of Set.
            switch (state) {
                case Initial:
                    break;
                case Corrupted:
                    try {
                        reset();
                    } catch (Throwable error) {
                        Logging.getLogger().error("Failed to reset Core instance", error);
                        // Reset has already moved the state to ShuttingDown, so it is forced back
                        // to Corrupted for a later retry.
                        transitionState(CoreState.Corrupted);
                        throw new SetupException("Failed to setup Rollout SDK", error);
                    }
                    break;
                default:
                    Logging.getLogger().debug("Rox was already initialized, skipping Setup");
                    return new CompletedFutureImpl<>(state);
            }
            transitionState(CoreState.SettingUp);
            // Read before the constructor can wrap it with the "eu" prefix, so the original can be
            // restored on failure.
            IEnvironment callerEnvironment = settings.getRolloutEnvironment();
            try {
                instance =
                        new Core(settings, options, deviceProperties, storage, targetGroupLinkArchiver, embeddedCacheConfiguration);
            } catch (Throwable error) {
                Logging.getLogger().error("Failed to create new Core instance", error);
                // No instance is kept for reset to restore from, so the caller's environment is put
                // back here.
                settings.setRolloutEnvironment(callerEnvironment);
                transitionState(CoreState.Corrupted);
                throw new SetupException("Failed to setup Rollout SDK", error);
            }

            // Submitted after the lock is released; the task reads the static instance field, so
            // it works on whichever instance is current when it runs.
            return instance.scheduler.submit(new Callable<CoreState>() {
                @Override
                public CoreState call() {
                    return doSetup();
                }

                private CoreState doSetup() {
                    try {
                        // Blocks a scheduler thread until the client's first setup finishes; a
                        // failure there skips the listener and the rest and goes to the catch
                        // below.
                        instance.client.setup().get();
                        // Called on a scheduler thread and only after the client's first setup
                        // succeeded; an exception from it also marks setup Corrupted.
                        if (setupListener != null) {
                            setupListener.onCoreSetupComplete();
                        }

                        Logging.getLogger()
                                .debug("Rox setup using lib:" +
                                        instance.deviceProperties.getLibVersion() +
                                        " api:" +
                                        instance.deviceProperties.getApiVersion());
                        if (!instance.settings.shouldNotSendState()) {
                            // Runs on its own thread so sending state does not hold up the Set
                            // transition. It rechecks state and the instance under the lock and
                            // skips once shutdown or corruption has begun, or another setup has
                            // replaced this instance.
                            final Core core = instance;
                            // The new thread inherits daemon status from the scheduler thread that
                            // starts it.
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    synchronized (lock) {
                                        // The check allows SettingUp, so the send can run before
                                        // this task has moved the state to Set.
                                        if (instance == core && state != CoreState.ShuttingDown && state != CoreState.Corrupted) {
                                            // Null when a Roxy URL was given, since the
                                            // constructor then builds no state sender.
                                            if (instance.client.stateSender != null) {
                                                instance.client.stateSender.send();
                                            }
                                        }
                                    }
                                }
                            }, "RO-state-sender").start();
                        }

                        if (!instance.settings.shouldNotPerformPeriodicFetch()) {
                            // 60 seconds is used only when options is null; the first fetch comes
                            // after one interval, so with 60 fetches run at about 60, 120 and 180
                            // seconds.
                            long fetchIntervalInSeconds = 60L;
                            if (instance.options != null) {
                                fetchIntervalInSeconds = instance.options.getFetchIntervalInSeconds();
                            }
                            // The executor rejects a non-positive interval with
                            // IllegalArgumentException, which lands in the catch below and marks
                            // setup Corrupted.
                            instance.scheduler.scheduleAtFixedRate(new Runnable() {
                                @Override
                                public final void run() {
                                    synchronized (lock) {
                                        // Runs fetch under the lock, so a slow fetch holds off
                                        // setup and shutdown until it returns.
                                        if (state != CoreState.ShuttingDown && state != CoreState.Corrupted) {
                                            fetch();
                                        }
                                    }
                                }
                            }, fetchIntervalInSeconds, fetchIntervalInSeconds, TimeUnit.SECONDS);
                        }
                        // The state becomes Set here without the lock, after the state-send thread
                        // and the periodic fetch have already been started.
                        return transitionState(CoreState.Set);
                    } catch (Throwable error) {
                        String message = "Failed to initialize Rollout SDK";
                        Logging.getLogger().error(message, error);
                        transitionState(CoreState.Corrupted);
                        throw new SetupException(message, error);
                    }
                }
            });
        }
    }

    public static CoreState getState() {
        return state;
    }

    /**
     * Logs and writes only on a real change, and returns its argument, so callers can return the
     * new state directly.
     */
    private static CoreState transitionState(CoreState state) {
        if (Core.state != state) {
            Logging.getLogger().debug(MessageFormat.format("State transitioned to {0}", state.name()));
            Core.state = state;
        }
        return state;
    }

    public static Core getInstance() {
        return instance;
    }

    /**
     * Acts only from Set or Corrupted; during SettingUp, Initial or ShuttingDown it only logs a
     * warning, so a shutdown requested while setting up is skipped.
     */
    static public void shutdown() {
        synchronized (lock) {
            Logging.getLogger().debug("Shutting down Rox");
            if (state == CoreState.Set || state == CoreState.Corrupted) {
                reset();
            } else {
                Logging.getLogger().warn("Rox can only be shutdown when it is already Set up, skipping Shutdown");
            }
        }
    }

    /**
     * Callers hold the lock; ShuttingDown is set first so the periodic fetch and the state-send
     * task skip their work while teardown runs.
     */
    private static void reset() {
        transitionState(CoreState.ShuttingDown);
        Core coreInstance = instance;
        // Cleared before teardown, so a pending state-send task sees a different instance and does
        // nothing.
        instance = null;

        // The shared registry and custom properties are emptied even when no instance exists.
        registry.clearAllContainers();
        customPropertiesRepository.reset();
        if (coreInstance != null) {
            // Puts back the environment the caller's settings held before the "eu" wrapping,
            // before the scheduler and resources are stopped.
            coreInstance.settings.setRolloutEnvironment(coreInstance.callerEnvironment);
            // Interrupts running tasks, including a first setup still waiting on the client.
            coreInstance.scheduler.shutdownNow();
            for (Closeable closeable : coreInstance.closeables) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    Logging.getLogger().warn("Could not release resource " + closeable);
                }
            }
        }
        // Reaching Initial allows a fresh setup.
        transitionState(CoreState.Initial);
    }

    /**
     * Re-runs the client's setup and waits for it; every exception, including the
     * NullPointerException when no instance exists, is logged and not rethrown.
     */
    public static void fetch() {
        try {
            getInstance().getClient().setup().get();
        } catch (Exception e) {
            Logging.getLogger().error("Error on fetch. ", e);
        }
    }

    /**
     * register flags in rox container for enable using dashboard
     */
    public static void register(String namespace, final RoxContainer container) {
        // Hands the container to the registry under the namespace; reset clears all registered
        // containers.
        registry.handleContainer(namespace, container);
    }

    /**
     * Sets custom property for roxStringBase audience targeting
     */
    public static void setCustomStringProperty(String name, final String value) {
        // The fixed value is captured, so the generator returns the same value on every call.
        setCustomComputedStringProperty(name, new CustomPropertyGenerator<String>() {
            @Override
            public String generateProperty() {
                return value;
            }
        });
    }

    /**
     * Sets dynamic custom property for roxStringBase audience targeting.
     */
    public static void setCustomComputedStringProperty(String name, CustomPropertyGenerator<String> propertyGenerator) {
        // Can be called before or after setup; reset empties the repository, so properties must be
        // set again after a shutdown.
        customPropertiesRepository
                .addCustomProperty(new CustomProperty<String>(name, CustomProperty.Type.STRING, propertyGenerator));
    }

    public static void setCustomComputedStringProperty(String name,
                                                       CustomPropertyGeneratorWithContext<String> propertyGenerator) {
        customPropertiesRepository
                .addCustomProperty(new CustomProperty<String>(name, CustomProperty.Type.STRING, propertyGenerator));
    }

    /**
     * Sets custom property for roxStringBase audience targeting
     */
    public static void setCustomSemverProperty(String name, final String value) {
        setCustomComputedSemverProperty(name, new CustomPropertyGenerator<String>() {
            @Override
            public String generateProperty() {
                return value;
            }
        });
    }

    /**
     * Sets dynamic custom property for roxStringBase audience targeting.
     */
    public static void setCustomComputedSemverProperty(String name, CustomPropertyGenerator<String> propertyGenerator) {
        customPropertiesRepository
                .addCustomProperty(new CustomProperty<String>(name, CustomProperty.Type.SEMVER, propertyGenerator));
    }

    /**
     * The context-aware generator variant is stored with the same SEMVER type as the plain one.
     */
    public static void setCustomComputedSemverProperty(String name,
                                                       CustomPropertyGeneratorWithContext<String> propertyGenerator) {
        customPropertiesRepository
                .addCustomProperty(new CustomProperty<String>(name, CustomProperty.Type.SEMVER, propertyGenerator));
    }

    /**
     * Sets custom property for roxStringBase audience targeting
     */
    public static void setCustomBooleanProperty(String name, final boolean value) {
        setCustomComputedBooleanProperty(name, new CustomPropertyGenerator<Boolean>() {
            @Override
            public Boolean generateProperty() {
                return value;
            }
        });
    }

    /**
     * Sets dynamic custom property for roxStringBase audience targeting.
     */
    public static void setCustomComputedBooleanProperty(String name, CustomPropertyGenerator<Boolean> propertyGenerator) {
        customPropertiesRepository
                .addCustomProperty(new CustomProperty<Boolean>(name, CustomProperty.Type.BOOL, propertyGenerator));

    }

    public static void setCustomComputedBooleanProperty(String name,
                                                        CustomPropertyGeneratorWithContext<Boolean> propertyGenerator) {
        customPropertiesRepository
                .addCustomProperty(new CustomProperty<Boolean>(name, CustomProperty.Type.BOOL, propertyGenerator));

    }

    /**
     * Sets custom property for roxStringBase audience targeting
     */
    public static void setCustomIntegerProperty(String name, final int value) {
        setCustomComputedIntegerProperty(name, new CustomPropertyGenerator<Integer>() {
            @Override
            public Integer generateProperty() {
                return value;
            }
        });
    }

    /**
     * Sets dynamic custom property for roxStringBase audience targeting.
     */
    public static void setCustomComputedIntegerProperty(String name, CustomPropertyGenerator<Integer> propertyGenerator) {
        customPropertiesRepository
                .addCustomProperty(new CustomProperty<Integer>(name, CustomProperty.Type.INT, propertyGenerator));
    }

    public static void setCustomComputedIntegerProperty(String name,
                                                        CustomPropertyGeneratorWithContext<Integer> propertyGenerator) {
        customPropertiesRepository
                .addCustomProperty(new CustomProperty<Integer>(name, CustomProperty.Type.INT, propertyGenerator));
    }

    /**
     * Sets custom property for roxStringBase audience targeting
     */
    public static void setCustomDoubleProperty(String name, final double value) {
        setCustomComputedDoubleProperty(name, new CustomPropertyGenerator<Double>() {
            @Override
            public Double generateProperty() {
                return value;
            }
        });
    }

    /**
     * Sets dynamic custom property for roxStringBase audience targeting.
     */
    public static void setCustomComputedDoubleProperty(String name, CustomPropertyGenerator<Double> propertyGenerator) {
        customPropertiesRepository
                .addCustomProperty(new CustomProperty<Double>(name, CustomProperty.Type.DOUBLE, propertyGenerator));

    }

    public static void setCustomComputedDoubleProperty(String name,
                                                       CustomPropertyGeneratorWithContext<Double> propertyGenerator) {
        customPropertiesRepository
                .addCustomProperty(new CustomProperty<Double>(name, CustomProperty.Type.DOUBLE, propertyGenerator));

    }

    /**
     * Each call builds a new DynamicAPIImpl over the shared flag repository, so flags it creates
     * remain visible to every other caller.
     */
    static public DynamicAPI getDynamicAPI(EntitiesProvider entitiesProvider) {
        return new DynamicAPIImpl(featureFlagsRepository, entitiesProvider);
    }


    /**
     * Set global context to the SDK.
     *
     * @param context - context.
     */
    static public void setContext(Context context) {
        gContext = context;
    }

    static public Context getContext() {
        return gContext;
    }

    /**
     * Return variant pubSub
     */
    static public Pubsub<RoxStringBase> getVariantsPubsub() {
        return variantsPubsub;
    }


    static public CustomPropertiesRepository getCustomPropertiesRepository() {
        return customPropertiesRepository;
    }

    static public FeatureFlagsRepository getFeatureFlagsRepository() {
        return featureFlagsRepository;
    }

    /**
     * Sets exception handler
     *
     * @param userSpaceExceptionHandler handler
     */
    static public void setUserSpaceExceptionHandler(UserSpaceExceptionHandler userSpaceExceptionHandler) {
        // Stored for instances created later and also pushed to the current one, if any.
        Core.userSpaceExceptionHandler = userSpaceExceptionHandler;
        if (instance != null) {
            instance.client.setUserSpaceExceptionHandler(userSpaceExceptionHandler);
        }
    }


    /**
     * Adds three internal string properties with values fixed at construction time: the original
     * platform, the platform from the device property map, and the rox key.
     */
    static private void addInternalProperties(Settings settings, DeviceProperties deviceProperties) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>("rox.internal.realPlatform",
                CustomProperty.Type.STRING,
                deviceProperties.getOriginalPlatform()));

        customPropertiesRepository.addCustomProperty(new CustomProperty<String>("rox.internal.customPlatform",
                CustomProperty.Type.STRING,
                deviceProperties.getAllProperties().get(DeviceProperties.PropertyType.PLATFORM.toString())));

        customPropertiesRepository.addCustomProperty(new CustomProperty<String>("rox.internal.appKey",
                CustomProperty.Type.STRING,
                settings.getRoxKey()));

        List<CustomProperty> customProperties = deviceProperties.getCustomProperties();

        // A null list adds nothing; listed device properties go through
        // addCustomPropertyIfNotExists rather than addCustomProperty.
        if (customProperties != null)
            for (CustomProperty customProperty : customProperties) {
                customPropertiesRepository.addCustomPropertyIfNotExists(customProperty);
            }
    }


    /**
     * Unchecked, so setup can throw it without a throws clause.
     */
    static public class SetupException extends RuntimeException {
        public SetupException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Invoked on a scheduler thread once the client's first setup has finished.
     */
    static public interface SetupListener {
        void onCoreSetupComplete();
    }

    /**
     * Names threads "RO-pool-scheduler-n"; the pool counter is static, so the first Core's threads
     * are RO-1-scheduler-1 and RO-1-scheduler-2 and the next Core's pool is 2.
     */
    static final class NamedThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolCount = new AtomicInteger(0);
        private final AtomicInteger threadCount = new AtomicInteger(0);
        private final int poolId;
        private final ClassLoader contextClassLoader;

        public NamedThreadFactory() {
            // Captures the class loader of the thread that builds the factory, which is the setup
            // caller, and gives it to each scheduler thread.
            contextClassLoader = Thread.currentThread().getContextClassLoader();
            poolId = poolCount.incrementAndGet();
        }

        public final Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RO-" + poolId + "-scheduler-" + threadCount.incrementAndGet());
            // Daemon threads, so a scheduler left running does not keep the JVM alive.
            thread.setDaemon(true);
            thread.setContextClassLoader(contextClassLoader);
            return thread;
        }
    }

}
