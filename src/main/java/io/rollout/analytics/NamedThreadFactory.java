/*
 * Creates non-daemon threads named with a given prefix plus a number. Each thread uses the context
 * class loader of the thread that constructed the factory.
 */
package io.rollout.analytics;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final String prefix;
    private final ClassLoader contextClassLoader;

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
        this.contextClassLoader = Thread.currentThread().getContextClassLoader();
    }

    @Override
    public Thread newThread(Runnable r) {
        NumberedThread t = new NumberedThread(r, prefix);
        t.setContextClassLoader(contextClassLoader);
        // Non-daemon threads keep the JVM alive until their executor is shut down.
        t.setDaemon(false);
        return t;
    }

    static final class NumberedThread extends Thread {
        /**
         * Static, so numbering is shared by every factory: if two threads were already made by any
         * factory, the next thread gets number 3 whatever its prefix.
         */
        private static final AtomicInteger threadNumber = new AtomicInteger(1);

        public NumberedThread(Runnable runnable, String namePrefix) {
            super(runnable, namePrefix + threadNumber.getAndIncrement());
        }

        @Override
        public final void run() {
            super.run();
        }
    }
}
