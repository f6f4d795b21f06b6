/*
 * Maps three severities onto java.util.logging levels: debug to FINE, warn to WARNING, error to
 * SEVERE. Each severity can also take a Throwable, which is passed through to the log record.
 */
package io.rollout.logging;

/**
 * The library's log, backed by java.util.logging under the name "io.rollout".
 */
public class Logger {
    private final java.util.logging.Logger delegate;

    /**
     * The constructor is package-private, so Logging in this package builds the instance.
     */
    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(String message) {
        // FINE is below java.util.logging's default INFO threshold, so debug output appears only
        // once the level is lowered.
        delegate.log(java.util.logging.Level.FINE, message);
    }

    public void debug(String message, Throwable error) {
        delegate.log(java.util.logging.Level.FINE, message, error);
    }

    public void warn(String message) {
        delegate.log(java.util.logging.Level.WARNING, message);
    }

    public void warn(String message, Throwable error) {
        delegate.log(java.util.logging.Level.WARNING, message, error);
    }

    public void error(String message) {
        delegate.log(java.util.logging.Level.SEVERE, message);
    }

    public void error(String message, Throwable error) {
        delegate.log(java.util.logging.Level.SEVERE, message, error);
    }
}
