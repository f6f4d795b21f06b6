package io.rollout.analytics;

/**
 * Base of the events sent to analytics; the type names the kind of event on the wire.
 */
public class AnalyticsEvent {
    /**
     * Set once in the constructor and never changed.
     */
    private final String type;

    public AnalyticsEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
