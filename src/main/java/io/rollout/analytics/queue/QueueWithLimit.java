/*
 * Wraps another queue and caps how many items it holds by dropping the oldest item before adding
 * once the cap is reached; every other call passes straight through.
 */
package io.rollout.analytics.queue;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class QueueWithLimit implements Queue {
    private Queue delegate;
    private int limit;

    public QueueWithLimit(Queue delegate, int limit) {
        this.delegate = delegate;
        this.limit = limit;
    }

    @Override
    public void add(byte[] item) throws IOException {
        // With limit 3 and three items held, the head is removed and the new item appended, so
        // size stays 3.
        if(delegate.size() == limit) {
            delegate.remove(1);
        }
        delegate.add(item);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public List remove(int count) throws IOException {
        return delegate.remove(count);
    }

    @Override
    public Iterator<byte[]> iterator() {
        return delegate.iterator();
    } 

    @Override
    public void clear() throws IOException {
        delegate.clear();
    }
}
