// The example program of the library, run against the local stand-in server in stubs/ with the
// two commands of the README.
package example;

import io.rollout.client.Core;
import io.rollout.client.CustomEnvironment;
import io.rollout.client.DynamicAPI;
import io.rollout.client.EntitiesProvider;
import io.rollout.client.OptionsBase;
import io.rollout.client.Settings;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.flags.RoxDouble;
import io.rollout.flags.RoxEnum;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxInt;
import io.rollout.flags.RoxString;
import io.rollout.reporting.DeviceProperties;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class Example {
    /**
     * Passed to both Settings and DeviceProperties, so the key the configuration is requested with
     * and the key in the device properties are the same.
     */
    private static final String APP_KEY = "0123456789abcdef01234567";

    public enum Level { LOW, MEDIUM, HIGH }

    /**
     * The flags of namespace "demo"; each field name is the flag name after the namespace.
     */
    public static class DemoFlags implements RoxContainer {
        public final RoxFlag showBanner = new RoxFlag(false);
        public final RoxString color = new RoxString("white", new String[]{"red", "blue", "white"});
        public final RoxInt fontSize = new RoxInt(14, new int[]{12, 14, 18});
        public final RoxDouble ratio = new RoxDouble(1.0, new double[]{0.5, 1.0, 1.5});
        public final RoxEnum<Level> level = new RoxEnum<>(Level.MEDIUM);
    }

    public static void main(String[] args) throws Exception {
        String base = args.length > 0 ? args[0] : "http://127.0.0.1:8089";

        CustomEnvironment environment = new CustomEnvironment(false);
        // All five endpoints come from the one base, so a single server at that address must
        // answer the configuration, CDN, state, analytics and push requests.
        environment.setServerURL(new URL(base));
        environment.setCacheMissURL(new URL(base + "/cdn"));
        environment.setStateURL(new URL(base + "/state"));
        environment.setAnalyticsURL(new URL(base + "/analytics"));
        environment.setPushURL(new URL(base + "/push"));

        // A new, empty temporary directory is made on every run, so no configuration stored by an
        // earlier run is found.
        File cachePath = Files.createTempDirectory("example-cache").toFile();
        Settings settings = new Settings(APP_KEY, environment).setWritableCachePath(cachePath);

        // The impression line prints "none" when no experiment covers the flag, and the fetch line
        // adds the error only when getErrorDetails is non-null, that is, after a failed fetch.
        OptionsBase options = new OptionsBase()
                .setImpressionHandler((impression, experiment) -> System.out.println(
                        "impression: " + impression.getName() + " = " + impression.getValue()
                                + " (experiment: " + (experiment == null ? "none" : experiment.getName()) + ")"))
                .setConfigurationFetchedHandler(results -> System.out.println(
                        "configuration fetched: " + results.getFetcherStatus()
                                + (results.getErrorDetails() == null ? "" : ", error " + results.getErrorDetails())));

        DeviceProperties deviceProperties = new DeviceProperties(APP_KEY, "Java", "example-device");

        Core.setCustomStringProperty("plan", "premium");
        Core.setCustomBooleanProperty("beta", true);
        Core.setCustomSemverProperty("appVersion", "2.1.0");
        // Computed properties are worked out per call from the context handed to the flag: for
        // alice, "country" gives "FR", and with a null context or a missing key they give
        // "unknown" and "anonymous".
        Core.setCustomComputedStringProperty("country",
                context -> context == null || context.get("country") == null ? "unknown" : (String) context.get("country"));
        Core.setCustomComputedStringProperty("userId",
                context -> context == null || context.get("userId") == null ? "anonymous" : (String) context.get("userId"));

        DemoFlags flags = new DemoFlags();
        Core.register("demo", flags);

        // Waits on what setup returns before any flag below is read.
        Core.setup(settings, options, deviceProperties, null, null).get();

        // Names read through this API that no container registered, such as "dynamic.discount",
        // get flags made by this EntitiesProvider.
        DynamicAPI dynamicAPI = Core.getDynamicAPI(new EntitiesProvider());
        Map<String, Object> alice = Map.of("userId", "alice", "country", "FR");
        Map<String, Object> frank = Map.of("userId", "frank", "country", "US");
        for (Map<String, Object> values : List.of(alice, frank)) {
            // Map.get returns null for an absent key, which is what Context.get must return when
            // it has no value.
            Context context = key -> values.get(key);
            System.out.println("for " + values.get("userId") + " in " + values.get("country") + ":");
            System.out.println("  demo.showBanner = " + flags.showBanner.isEnabled(context));
            System.out.println("  demo.color = " + flags.color.getValue(context));
            System.out.println("  demo.fontSize = " + flags.fontSize.getValue(context));
            System.out.println("  demo.ratio = " + flags.ratio.getValue(context));
            System.out.println("  demo.level = " + flags.level.getValue(context));
            System.out.println("  dynamic.discount = " + dynamicAPI.getDouble("dynamic.discount", 0.0, context));
        }

        // Analytics reports are sent on a background thread.
        Thread.sleep(1500);
        // System.exit after shutdown ends the JVM even if threads started by the library are still
        // running.
        Core.shutdown();
        System.exit(0);
    }
}
