package io.rollout.utils;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future that is already done and holds the given value; it cannot be cancelled.
 */
public class CompletedFutureImpl<T> implements Future<T> {

    private final T value;

    public CompletedFutureImpl(T value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // There is nothing running to stop, so cancel always returns false and isCancelled stays
        // false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        // Never blocks or throws. The timed get also ignores its timeout.
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        return value;
    }
}
