/*
 * Drives each job of the library end to end through the static Core: a test registers flag
 * containers, runs setup, then checks flag values, fetched-handler results, impressions and the
 * requests the server recorded. The fields server, fetched and data and the helpers setup,
 * settings, options, context and waitFor come from the parent class. Because Core is static, tests
 * that run setup more than once call Core.shutdown in between. replaceInData rewrites the
 * configuration the server serves, which is how tests make a change that a refetch should pick up.
 */
package io.rollout.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.rollout.context.Context;
import io.rollout.flags.ImpressionEvent;
import io.rollout.models.Experiment;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Each job of the library through Core, against the stand-in server.
 */
class CoreJobsTest extends CoreTestSupport {

    /**
     * Requests are recorded as "METHOD path" text, so a prefix such as "GET /cdn/" counts every
     * CDN fetch made so far.
     */
    private long count(String requestPrefix) {
        return server.requests().stream().filter(request -> request.startsWith(requestPrefix)).count();
    }

    @Test
    void setupAppliesTheConfigurationFromTheApiAfterACdnMiss() throws Exception {
        DemoFlags flags = new DemoFlags();
        Core.register("demo", flags);

        assertEquals(CoreState.Set, setup(settings(), options()));

        // No properties are set in this test, so the rule takes its non-premium branch.
        assertEquals(12, flags.fontSize.getValue(), "plan is not premium, so the configuration gives 12");
        List<String> requests = server.requests();
        // The CDN is asked first; the POST to the API follows as the second request.
        assertTrue(requests.get(0).startsWith("GET /cdn/" + KEY + "/"));
        assertTrue(requests.get(1).startsWith("POST /device/get_configuration/" + KEY + "/"));
        FetcherResults results = fetched.get(0);
        assertEquals(FetcherStatus.AppliedFromNetwork, results.getFetcherStatus());
        assertTrue(results.hasChanges());
        // Both dates are cut to whole seconds: 5123 ms and 5000 ms both give 5.
        assertEquals(data.lastModified() / 1000, results.getCreationDate().getTime() / 1000);
    }

    @Test
    void registeredFlagsOfEachKindFollowPropertiesAndContext() throws Exception {
        DemoFlags flags = new DemoFlags();
        Core.register("demo", flags);
        // A namespace can be registered only once; a second container under "demo" is refused.
        assertThrows(IllegalArgumentException.class, () -> Core.register("demo", new DemoFlags()));
        setSampleProperties();
        Context alice = context("alice", "FR");
        Context frank = context("frank", "US");

        // Before setup the flags give their own defaults: white and MEDIUM.
        assertEquals("white", flags.color.getValue(alice));
        assertEquals(Level.MEDIUM, flags.level.getValue());

        setup(settings(), options());

        assertTrue(flags.showBanner.isEnabled(alice));
        assertEquals("red", flags.color.getValue(alice));
        assertEquals("blue", flags.color.getValue(frank));
        assertEquals(18, flags.fontSize.getValue(alice));
        assertEquals(0.5, flags.ratio.getValue(alice));
        assertEquals(1.5, flags.ratio.getValue(frank));
        assertEquals(Level.HIGH, flags.level.getValue(alice));

        // A global context is used when getValue has no argument; a context passed to the call
        // overrides it.
        Core.setContext(frank);
        assertEquals("blue", flags.color.getValue());
        assertEquals("red", flags.color.getValue(alice), "the call's context wins over the global one");
    }

    @Test
    void dynamicApiReadsFlagsByNameAndCreatesThemOnFirstUse() throws Exception {
        setSampleProperties();
        setup(settings(), options());
        DynamicAPI dynamicAPI = Core.getDynamicAPI(new EntitiesProvider());

        assertEquals(0.2, dynamicAPI.getDouble("dynamic.discount", 0.0));
        // Dynamic flags do not exist until they are first read, and that first read creates them
        // in the repository.
        assertNull(Core.getFeatureFlagsRepository().getFeatureFlagByName("dynamic.other"));
        assertEquals("plain", dynamicAPI.getValue("dynamic.other", "plain"));
        assertNotNull(Core.getFeatureFlagsRepository().getFeatureFlagByName("dynamic.other"));

        Locale locale = Locale.getDefault();
        // German formatting uses a decimal comma; the finally block restores the locale so later
        // tests are not affected by it.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(2.5, dynamicAPI.getDouble("dynamic.fraction", 2.5), "a comma locale keeps the default");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void impressionsReachTheHandlerAndAnalytics() throws Exception {
        DemoFlags flags = new DemoFlags();
        Core.register("demo", flags);
        setSampleProperties();
        // CopyOnWriteArrayList lets the test read the lists while the handler adds to them from
        // whichever thread calls it.
        List<ImpressionEvent> impressions = new CopyOnWriteArrayList<>();
        List<Experiment> experiments = new CopyOnWriteArrayList<>();
        setup(settings(), options().setImpressionHandler((impression, experiment) -> {
            impressions.add(impression);
            experiments.add(experiment);
        }));

        Context alice = context("alice", "FR");
        assertEquals("red", flags.color.getValue(alice));

        // The last entry is taken because earlier evaluations may also have raised impressions.
        ImpressionEvent impression = impressions.get(impressions.size() - 1);
        assertEquals("demo.color", impression.getName());
        assertEquals("red", impression.getValue());
        assertEquals("FR", impression.getContext().get("country"));
        assertTrue(impression.isTargeting());
        Experiment experiment = experiments.get(experiments.size() - 1);
        assertEquals("exp-color", experiment.getId());
        assertEquals("Color by country", experiment.getName());
        assertEquals(Set.of("ui"), experiment.getLabels());

        // Analytics are sent asynchronously, so waitFor polls until a report for alice and
        // demo.color arrives.
        waitFor(() -> server.impressions().stream().anyMatch(report -> report.contains("\"distinctId\":\"alice\"")
                && report.contains("\"flag\":\"demo.color\"")));
    }

    @Test
    void noAnalyticsWhenSwitchedOffInSettingsOrConfiguration() throws Exception {
        DemoFlags flags = new DemoFlags();
        Core.register("demo", flags);
        setup(settings().setShouldNotSendAnalytics(true), options());
        flags.color.getValue();
        Core.shutdown();

        // Renaming the rox.internal.analytics entry switches analytics off from the configuration
        // side for the second setup.
        replaceInData("{\"name\": \"rox.internal.analytics\"}", "{\"name\": \"rox.internal.other\"}");
        Core.register("demo", flags);
        setup(settings(), options());
        flags.color.getValue();

        // The pause gives any asynchronous send time to arrive; the empty list then covers both
        // setups.
        Thread.sleep(500);
        assertEquals(List.of(), server.impressions());
    }

    @Test
    void fetchedHandlerHearsNetworkThenStoredThenEmbeddedConfigurations() throws Exception {
        setup(settings(), options());
        Core.shutdown();
        String base = server.baseUrl();
        server.stop();

        // The server is stopped but fetched is not cleared, so the list is: network (first setup),
        // then local storage and then the failed fetch (second setup).
        setup(settings(KEY, environment(base, false)), options());
        assertEquals(List.of(FetcherStatus.AppliedFromNetwork, FetcherStatus.AppliedFromLocalStorage,
                        FetcherStatus.ErrorFetchedFailed),
                fetched.stream().map(FetcherResults::getFetcherStatus).collect(Collectors.toList()));
        assertEquals(FetcherError.NetworkError, fetched.get(2).getErrorDetails());
        Core.shutdown();

        // A newer configuration, signed by the server, shipped with the application.
        server = stubs.StandInServer.start(0, data);
        // The quotes are escaped because the colour sits inside a JSON string in the served data.
        replaceInData("\\\"red\\\"", "\\\"green\\\"");
        byte[] embedded = fetchEnvelope();
        fetched.clear();
        // Port 1 on localhost makes the network fetch fail, so the embedded configuration is the
        // one applied.
        Settings settings = settings(KEY, environment("http://127.0.0.1:1", false));
        // The storage uses the same writable cache path as the settings.
        io.rollout.io.Storage storage = new io.rollout.io.StorageImpl(
                new io.rollout.io.FileStorageEntryFactory(settings.getWritableCachePath()));
        // Core.setup is called directly so the embedded configuration can be passed in; get()
        // waits for setup to finish.
        Core.setup(settings, options(), device(), null,
                new io.rollout.configuration.EmbeddedCacheConfiguration(embedded, storage.getConfigurationStorage())).get();
        assertEquals(FetcherStatus.AppliedFromEmbedded, fetched.get(0).getFetcherStatus());
    }

    private byte[] fetchEnvelope() throws Exception {
        // try-with-resources closes the response after its body is read as UTF-8 bytes.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(server.baseUrl() + "/roxy/device/request_configuration").build()).execute()) {
            return response.body().string().getBytes(StandardCharsets.UTF_8);
        }
    }

    @Test
    void stateReachesTheServerThroughTheCheckThenTheApi() throws Exception {
        Core.register("demo", new DemoFlags());
        setup(settings(), options());

        // State is sent asynchronously, hence the wait before reading it.
        waitFor(() -> !server.states().isEmpty());
        assertTrue(server.states().get(0).contains("demo.color"));
        List<String> requests = server.requests();
        int check = indexOf(requests, "GET /state/" + KEY + "/");
        // check >= 0 requires the GET to exist; if the POST is missing, indexOf gives -1 and the
        // comparison fails.
        assertTrue(check >= 0 && check < indexOf(requests, "POST /device/update_state_store/" + KEY + "/"));
    }

    /**
     * Returns the index of the first request starting with the prefix, or -1 when none does.
     */
    private static int indexOf(List<String> requests, String prefix) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void pushEventRefetchesWithoutANewSetup() throws Exception {
        DemoFlags flags = new DemoFlags();
        Core.register("demo", flags);
        setSampleProperties();
        // Periodic fetch is off, so the change can only arrive through the push channel.
        setup(settings().setShouldNotPerformPeriodicFetch(true), options());
        Context alice = context("alice", "FR");
        assertEquals("red", flags.color.getValue(alice));
        // The test waits for the push subscription before changing the data, so the change is not
        // missed.
        waitFor(() -> count("GET /push/" + KEY) == 1);

        replaceInData("\\\"red\\\"", "\\\"green\\\"");

        waitFor(() -> "green".equals(flags.color.getValue(alice)));
    }

    @Test
    void fetchAndPeriodicFetchRefetch() throws Exception {
        // Push updates are switched off in the configuration, so refetches come only from fetch
        // and the 1 second interval.
        replaceInData("{\"name\": \"rox.internal.pushUpdates\"}", "{\"name\": \"rox.internal.other\"}");
        setup(settings(), options().setFetchIntervalInSeconds(1));
        long before = count("GET /cdn/");

        Core.fetch();
        // The count is checked right after Core.fetch returns, so the fetch has already hit the
        // CDN by then.
        assertEquals(before + 1, count("GET /cdn/"));
        // At least two more fetches must come from the 1 second timer.
        waitFor(() -> count("GET /cdn/") >= before + 3);
    }

    @Test
    void roxyUrlServesTheConfigurationWithoutKeyStateOrAnalytics() throws Exception {
        DemoFlags flags = new DemoFlags();
        Core.register("demo", flags);
        setSampleProperties();
        // The key is not a real key and the environment host is unreachable, so any flag value
        // must come through the roxy URL.
        setup(settings("any key", environment("http://127.0.0.1:1", false)),
                options().setRoxyURL(new URL(server.baseUrl() + "/roxy")));

        assertEquals("red", flags.color.getValue(context("alice", "FR")));
        Thread.sleep(500);
        // The pause lets any other request arrive; the only recorded request must be the roxy
        // configuration request.
        assertEquals(List.of("GET /roxy/device/request_configuration"), server.requests());
    }

    @Test
    void selfManagedProxiedAndEuEnvironmentsTakeTheirPaths() throws Exception {
        Core.register("demo", new DemoFlags());
        // With true as the second argument, state still reaches the server, but there is no CDN
        // fetch and no state check.
        setup(settings(KEY, environment(server.baseUrl(), true)), options());
        waitFor(() -> !server.states().isEmpty());
        assertEquals(0, count("GET /cdn/") + count("GET /state/"));
        Core.shutdown();

        // Unreachable hosts: every request goes through the proxy, which is the stand-in.
        CustomEnvironment unreachable = environment("http://unreachable.invalid:1", false);
        unreachable.setProxyConfig(new ProxyConfig(new URL(server.baseUrl())));
        Settings settings = settings(KEY, unreachable);
        // The "eu" hosting prefixes the server host with "eu-".
        setup(settings, options().setHosting("eu"));
        assertEquals("eu-unreachable.invalid", settings.getRolloutEnvironment().getServerURL().getHost());
        assertEquals(FetcherStatus.AppliedFromNetwork, fetched.get(fetched.size() - 1).getFetcherStatus());
        Core.shutdown();

        setup(settings, options().setHosting("eu"));
        assertEquals("eu-unreachable.invalid", settings.getRolloutEnvironment().getServerURL().getHost(),
                "a second setup with the same settings prefixes the host once");
        Core.shutdown();

        // Without an analytics URL the setup fails after the host has been prefixed.
        unreachable.setAnalyticsURL(null);
        assertThrows(Core.SetupException.class, () -> setup(settings, options().setHosting("eu")));
        assertEquals("unreachable.invalid", settings.getRolloutEnvironment().getServerURL().getHost(),
                "a setup that fails after the prefix leaves the caller's environment as it was");
    }

    @Test
    void shutdownThenSetupAgainWorks() throws Exception {
        DemoFlags flags = new DemoFlags();
        Core.register("demo", flags);
        setSampleProperties();
        setup(settings(), options());
        Core.shutdown();
        // Shutdown resets the state to Initial and clears the instance.
        assertEquals(CoreState.Initial, Core.getState());
        assertNull(Core.getInstance());

        // The flags are registered and the properties are set again before the second setup.
        Core.register("demo", flags);
        setSampleProperties();
        assertEquals(CoreState.Set, setup(settings(), options()));
        assertEquals("red", flags.color.getValue(context("alice", "FR")));
    }
}
