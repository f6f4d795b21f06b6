package io.rollout.logging;

/**
 * Gives the one logger the library writes to.
 */
public final class Logging {
    /**
     * Created once when the class loads; every caller gets this same instance.
     */
    private static final Logger logger = new Logger(java.util.logging.Logger.getLogger("io.rollout"));

    private Logging() {}

    public static Logger getLogger() {
        return logger;
    }
}
