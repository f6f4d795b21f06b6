package io.rollout.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each published payload to the listeners of its event name, in the order they were added,
 * on the publishing thread.
 */
public class Pubsub<T> {
    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    public void addListener(String event, Listener listener) {
        // CopyOnWriteArrayList lets listeners be added while publish iterates. A publish already
        // running does not see them.
        listeners.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void publish(String event, T payload) {
        List<Listener> eventListeners = listeners.get(event);
        if (eventListeners != null) {
            for (Listener listener : eventListeners) {
                // An exception from a listener skips the listeners after it and reaches the
                // publisher.
                listener.onEventReceived(event, payload);
            }
        }
    }

    public interface Listener {
        void onEventReceived(String event, Object payload);
    }
}
