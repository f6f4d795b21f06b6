/*
 * Provides an Iterator skeleton in which a subclass supplies values one at a time from
 * computeNext. A call to hasNext computes and caches the next value, and next hands it out and
 * resets the state. A subclass signals the end by setting state to DONE inside computeNext, and
 * the value returned in that call is then ignored.
 */
package io.rollout.internal;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class LookaheadIterator<T> implements Iterator<T> {

    /**
     * Protected so that computeNext can set DONE. Any other value set there is overwritten after
     * computeNext returns.
     */
    protected int state = State.NOT_READY;
    private T nextValue;

    protected LookaheadIterator() {}

    /**
     * Iteration states, held as int constants.
     */
    public static final class State {
        public static final int READY = 1;
        public static final int NOT_READY = 2;
        public static final int DONE = 3;
        public static final int FAILED = 4;
        private static final int[] VALUES = new int[]{READY, NOT_READY, DONE, FAILED};

        public static int[] values() {
            // Returns a copy so callers cannot alter the shared array.
            return VALUES.clone();
        }
    }

    protected abstract T computeNext();

    @Override
    public final boolean hasNext() {
        // Once FAILED, every later hasNext or next call throws IllegalStateException.
        Preconditions.checkState(state != State.FAILED);
        switch (state) {
            case State.DONE:
                return false;
            case State.READY:
                return true;
            default:
        }
        return tryToComputeNext();
    }

    private boolean tryToComputeNext() {
        // If computeNext throws, the state stays FAILED, so the iterator is unusable afterwards.
        state = State.FAILED; // temporary pessimism
        nextValue = computeNext();
        if (state != State.DONE) {
            state = State.READY;
            return true;
        }
        return false;
    }

    @Override
    public final T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Resetting to NOT_READY makes the next hasNext compute a fresh value. Clearing nextValue
        // drops the iterator's reference to the returned element.
        state = State.NOT_READY;
        T result = nextValue;
        nextValue = null;
        return result;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
