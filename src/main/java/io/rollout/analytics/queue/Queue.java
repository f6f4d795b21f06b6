package io.rollout.analytics.queue;

import java.io.IOException;
import java.util.List;

/**
 * With MemoryQueue, iteration runs oldest first, which is the order peek in SynchronizedQueue
 * returns.
 */
public interface Queue extends Iterable<byte[]> {
    ///
    /// Adds item to end of queue
    ///
    /// <param name="item"></param>
    void add(byte[] item) throws IOException;

    ///
    /// Number of items in queue
    ///
    int size();

    ///
    /// Removes count items from beginning of queue
    ///
    /// <param name="count">How much items to remove</param>
    ///
    /// <returns>List of removed items</returns>
    List remove(int count) throws IOException;

    ///
    /// Clean up
    ///
    void clear() throws IOException;

    /**
     * Offers only in-memory storage; wrap the result for a size cap or locking.
     */
    public static class Builder {
        public Queue memoryQueue() {
            return new MemoryQueue();
        }
    }
}
