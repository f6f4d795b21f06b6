/*
 * Keeps queued byte arrays in memory in first-in, first-out order: add appends at the tail, remove
 * takes from the head, and the iterator walks the live list from oldest to newest.
 */
package io.rollout.analytics.queue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MemoryQueue implements Queue {
    private final LinkedList<byte[]> items;

    public MemoryQueue() {
        items = new LinkedList<byte[]>();
    }

    @Override
    public void add(byte[] data) throws IOException {
        items.add(data);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public List remove(int count) throws IOException {
        //noinspection unchecked
        final ArrayList list = new ArrayList();
        // Takes items one by one from the head; asking for more than size() makes
        // LinkedList.remove throw NoSuchElementException.
        for (int i = 0; i < count; i++) {
            list.add(items.remove());
        }
        return list;
    }

    @Override
    public Iterator<byte[]> iterator() {
        return items.iterator();
    }

    @Override
    public void clear() throws IOException {
        items.clear();
    }
}
