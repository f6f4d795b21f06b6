package io.rollout.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.flags.RoxDouble;
import io.rollout.flags.RoxEnum;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxInt;
import io.rollout.flags.RoxString;
import io.rollout.reporting.DeviceProperties;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandInServer;

/**
 * Starts the stand-in server on a copy of the sample configuration and builds what a user hands
 * to Core.setup; Core is shut down after each test.
 */
abstract class CoreTestSupport {
    static final String KEY = "0123456789abcdef01234567";

    @TempDir
    Path dir;
    File data;
    StandInServer server;
    final List<FetcherResults> fetched = new CopyOnWriteArrayList<>();

    enum Level { LOW, MEDIUM, HIGH }

    static class DemoFlags implements RoxContainer {
        final RoxFlag showBanner = new RoxFlag(false);
        final RoxString color = new RoxString("white", new String[]{"red", "blue", "white"});
        final RoxInt fontSize = new RoxInt(14, new int[]{12, 14, 18});
        final RoxDouble ratio = new RoxDouble(1.0, new double[]{0.5, 1.0, 1.5});
        final RoxEnum<Level> level = new RoxEnum<>(Level.MEDIUM);
    }

    @BeforeEach
    void startServer() throws IOException {
        data = dir.resolve("configuration.json").toFile();
        Files.copy(Paths.get("stubs/configuration.json"), data.toPath());
        server = StandInServer.start(0, data);
    }

    @AfterEach
    void stopAll() {
        Core.shutdown();
        Core.setContext(null);
        Core.setUserSpaceExceptionHandler(null);
        server.stop();
    }

    static CustomEnvironment environment(String base, boolean selfManaged) throws IOException {
        CustomEnvironment environment = new CustomEnvironment(selfManaged);
        environment.setServerURL(new URL(base));
        environment.setCacheMissURL(new URL(base + "/cdn"));
        environment.setStateURL(new URL(base + "/state"));
        environment.setAnalyticsURL(new URL(base + "/analytics"));
        environment.setPushURL(new URL(base + "/push"));
        return environment;
    }

    Settings settings() throws IOException {
        return settings(KEY, environment(server.baseUrl(), false));
    }

    Settings settings(String key, IEnvironment environment) {
        return new Settings(key, environment).setWritableCachePath(dir.resolve("cache").toFile());
    }

    OptionsBase options() {
        return new OptionsBase().setConfigurationFetchedHandler(fetched::add);
    }

    static DeviceProperties device() {
        return new DeviceProperties(KEY, "Java", "device-1");
    }

    CoreState setup(Settings settings, OptionsBase options) throws Exception {
        return Core.setup(settings, options, device(), null, null).get();
    }

    /**
     * The custom properties the sample configuration targets; country and userId come from the
     * evaluation's context.
     */
    static void setSampleProperties() {
        Core.setCustomStringProperty("plan", "premium");
        Core.setCustomBooleanProperty("beta", true);
        Core.setCustomSemverProperty("appVersion", "2.1.0");
        Core.setCustomComputedStringProperty("country", (Context context) -> (String) context.get("country"));
        Core.setCustomComputedStringProperty("userId", (Context context) -> (String) context.get("userId"));
    }

    static Context context(String userId, String country) {
        Map<String, Object> values = Map.of("userId", userId, "country", country);
        return values::get;
    }

    /**
     * Writes the data file anew with one text replaced, dated a second later so its signed date
     * moves on.
     */
    void replaceInData(String from, String to) throws IOException {
        String text = Files.readString(data.toPath());
        assertTrue(text.contains(from));
        long modified = data.lastModified();
        Files.writeString(data.toPath(), text.replace(from, to));
        assertTrue(data.setLastModified(modified + 1000));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting");
            Thread.sleep(50);
        }
    }
}
