/*
 * Serializes access to a byte-array queue behind one monitor and turns stored bytes into typed
 * events with a caller-supplied serializer. remove consumes items from the head, peek reads from
 * the head without consuming them, and reset empties the queue; parse and clear failures are
 * logged instead of thrown.
 */
package io.rollout.analytics.queue;

import io.rollout.analytics.serialization.Serializer;
import io.rollout.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class SynchronizedQueue<T> {
    private final Queue delegate;
    private final Object lock;
    private Logger logger;

    public SynchronizedQueue(Queue delegate, Logger logger) {
        this.delegate = delegate;
        this.lock = this;
        this.logger = logger;
    }

    public void add(byte[] item) throws IOException {
        synchronized (lock) {
            delegate.add(item);
        }
    }

    public int size() {
        synchronized (lock) {
            return delegate.size();
        }
    }

    public List<T> remove(Serializer<T> serializer, int count) throws IOException {
        List<T> result;

        synchronized (lock) {
            result = new ArrayList<T>();
            try {
                // Caps the request at the current size, e.g. count 50 with 20 queued asks the
                // delegate for 20; size() re-enters the lock, which Java monitors allow because
                // they are reentrant.
                int finalCount = size() >= count ? count : size();
                List removed = delegate.remove(finalCount);
                for (int i = 0; i < removed.size(); i++) {
                    byte[] bytes = (byte[])removed.get(i);
                    final T event = serializer.fromJson(bytes);
                    result.add(event);
                }
            } catch (JSONException e) {
                logger.error("Failed to parse event from queue", e);
            }
        }

        return result;
    }

    public List<T> peek(Serializer<T> serializer, int count) {
        List<T> result;

        synchronized (lock) {
            result = new ArrayList<T>();
            Iterator<byte[]> iterator = delegate.iterator();
            while (iterator.hasNext() && result.size() < count) {
                try {
                    byte[] bytes = iterator.next();
                    result.add(serializer.fromJson(bytes));
                } catch (JSONException e) {
                    logger.error("Failed to parse event from queue", e);
                    // Entries that fail to parse are dropped from the queue here, so a later peek
                    // does not hit them again.
                    iterator.remove();
                }
            }

        }

        return result;
    }

    public void reset() {
        synchronized (lock) {
            try {
                delegate.clear();
            } catch (IOException e) {
                logger.error("Failed to reset the analytics queue", e);
            }
        }
    }
}
