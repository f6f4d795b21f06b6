package io.rollout.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.rollout.exceptions.ExceptionTrigger;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rules that setup and fetching rest on: the key check, the CDN's fallback to the API, faulty
 * answers, caching switched off and the user-space exception handler.
 */
class FetchRulesTest extends CoreTestSupport {

    /**
     * Setup against a CDN that gives one fixed answer; the API is the stand-in.
     */
    private void setupBehindCdn(int status, String body) throws Exception {
        HttpServer cdn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cdn.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        cdn.start();
        try {
            CustomEnvironment environment = environment(server.baseUrl(), false);
            environment.setCacheMissURL(new URL("http://127.0.0.1:" + cdn.getAddress().getPort() + "/cdn"));
            setup(settings(KEY, environment), options());
        } finally {
            cdn.stop(0);
        }
    }

    private boolean apiWasAsked() {
        return server.requests().stream().anyMatch(request -> request.startsWith("POST /device/get_configuration/"));
    }

    private List<Object> lastResult() {
        FetcherResults results = fetched.get(fetched.size() - 1);
        List<Object> result = new ArrayList<>();
        result.add(results.getFetcherStatus());
        result.add(results.getErrorDetails());
        return result;
    }

    @Test
    void keyMustBe24LowercaseHexCharacters() throws IOException {
        for (String key : new String[]{"", "0123456789ABCDEF01234567", "0123456789abcdef0123456"}) {
            assertThrows(Core.SetupException.class, () -> setup(settings(key, environment(server.baseUrl(), false)), options()));
            assertEquals(CoreState.Corrupted, Core.getState());
        }
    }

    @Test
    void onlyAMissFromTheCdnFallsBackToTheApi() throws Exception {
        for (Map.Entry<Integer, String> miss : Map.of(403, "", 404, "", 200, "{\"result\": 404}").entrySet()) {
            setupBehindCdn(miss.getKey(), miss.getValue());
            assertEquals(FetcherStatus.AppliedFromNetwork, fetched.get(fetched.size() - 1).getFetcherStatus(), "" + miss);
            Core.shutdown();
        }

        server.stop();
        server = stubs.StandInServer.start(0, data);
        setupBehindCdn(500, "");
        assertEquals(List.of(FetcherStatus.ErrorFetchedFailed, FetcherError.NetworkError), lastResult());
        assertFalse(apiWasAsked());
    }

    @Test
    void corruptedJsonAndABadSignatureAreReportedAndNotApplied() throws Exception {
        setupBehindCdn(200, "{not json");
        assertEquals(List.of(FetcherStatus.ErrorFetchedFailed, FetcherError.CorruptedJson), lastResult());
        Core.shutdown();

        String configuration = new String(java.nio.file.Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        String badlySigned = "{\"data\": " + org.json.JSONObject.quote(configuration)
                + ", \"signature_v0\": \"" + java.util.Base64.getEncoder().encodeToString(new byte[256])
                + "\", \"signed_date\": \"2026-01-01T00:00:00.000Z\"}";
        setupBehindCdn(200, badlySigned);
        assertEquals(List.of(FetcherStatus.ErrorFetchedFailed, FetcherError.SignatureVerificationError), lastResult());
        assertFalse(apiWasAsked());
    }

    @Test
    void withCachingDisabledNothingIsStoredForTheNextSetup() throws Exception {
        setup(settings().setCachingDisabled(true), options());
        Core.shutdown();
        String base = server.baseUrl();
        server.stop();

        setup(settings(KEY, environment(base, false)).setCachingDisabled(true), options());
        assertEquals(List.of(FetcherStatus.AppliedFromNetwork, FetcherStatus.ErrorFetchedFailed),
                fetched.stream().map(FetcherResults::getFetcherStatus).collect(Collectors.toList()));
        server = stubs.StandInServer.start(0, data);
    }

    @Test
    void userCallbacksThatThrowReachTheExceptionHandler() throws Exception {
        List<ExceptionTrigger> triggers = new CopyOnWriteArrayList<>();
        Core.setUserSpaceExceptionHandler((trigger, exception) -> triggers.add(trigger));
        DemoFlags flags = new DemoFlags();
        Core.register("demo", flags);
        Core.setCustomComputedStringProperty("country", context -> {
            throw new IllegalStateException("generator");
        });
        setup(settings(), options()
                .setDynamicPropertyRule((name, context) -> {
                    throw new IllegalStateException("rule");
                })
                .setImpressionHandler((impression, experiment) -> {
                    throw new IllegalStateException("impression");
                })
                .setConfigurationFetchedHandler(results -> {
                    throw new IllegalStateException("fetched");
                }));

        assertEquals("white", flags.color.getValue());
        assertEquals(14, flags.fontSize.getValue());

        assertEquals(List.of(ExceptionTrigger.ConfigurationFetchedHandler, ExceptionTrigger.CustomPropertyGenerator,
                ExceptionTrigger.ImpressionHandler, ExceptionTrigger.DynamicPropertiesRule,
                ExceptionTrigger.ImpressionHandler), triggers);
    }
}
