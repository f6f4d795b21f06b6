/*
 * Opens a server-sent events stream to the environment's push URL as soon as it is constructed,
 * and fans each incoming event out to the listeners registered for that event's type. Registration
 * through on may happen at any time, but a listener only hears events that arrive after it is
 * added. The event callbacks run on OkHttp's threads and share the listener map and closed flag
 * with callers on other threads. Close cancels the stream.
 */
package io.rollout.networking;

import io.rollout.client.IEnvironment;
import io.rollout.client.Settings;
import io.rollout.logging.Logging;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationListener {

    private final OkHttpClient client;
    private EventSource eventSource;
    private final ConcurrentHashMap<String, List<Listener>> listeners;

    // Set once the push connection has closed or failed; volatile, as the event thread writes it
    // and other threads read it.
    private volatile boolean connectionClosed = false;

    public boolean isConnectionClosed() {
        return connectionClosed;
    }

    public NotificationListener(final OkHttpClient client, final IEnvironment targetEnvironment, final Settings roxSettings) {
        this.client = client;
        listeners = new ConcurrentHashMap<>();

        // The stream address is the push URL followed by a slash and the rox key from the
        // settings.
        Request request = new Request.Builder().get().url(targetEnvironment.getPushURL().toString() + "/" + roxSettings.getRoxKey()).build();
        // The event source starts connecting as it is created, so events may arrive before any
        // listener is registered.
        eventSource = EventSources.createFactory(client).newEventSource(request, new EventSourceListener() {

            @Override
            public void onOpen(EventSource eventSource, okhttp3.Response response) {
                Logging.getLogger().debug("Push updates connection is on!");
                super.onOpen(eventSource, response);
            }

            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                super.onEvent(eventSource, id, type, data);
                // Only the event type selects listeners; the id and data are not passed on, and a
                // type with no listeners is ignored.
                List<Listener> topicListeners = listeners.get(type);
                if (topicListeners != null) {
                    for (Listener listener: topicListeners) {
                        listener.onEvent();
                    }
                }
            }

            @Override
            public void onClosed(EventSource eventSource) {
                connectionClosed = true;
                Logging.getLogger().debug("Push updates connection closed");
                super.onClosed(eventSource);
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, okhttp3.Response response) {
                connectionClosed = true;
                Logging.getLogger().error("Push updates connection failed", t);
                super.onFailure(eventSource, t, response);
            }
        });
    }

    public void on(String deployTopic, Listener listener) {

        // putIfAbsent keeps an existing list if two callers race; the copy-on-write list lets a
        // listener be added while events are dispatched.
        if (!listeners.containsKey(deployTopic)) {
            listeners.putIfAbsent(deployTopic, new CopyOnWriteArrayList<Listener>());
        }
        listeners.get(deployTopic).add(listener);
    }

    /**
     * Cancelling stops the stream; shutting down the dispatcher's executor means this client runs
     * no further asynchronous calls.
     */
    public void close() {
        if (eventSource != null) {
            eventSource.cancel();
            client.dispatcher().executorService().shutdown();
        }
    }

    public interface Listener {
        void onEvent();
    }

}
