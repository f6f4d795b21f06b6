/*
 * Wraps another okio sink and passes writes, flushes and closes through to it until one of them
 * throws an IOException. After that, a shared flag silences the sink: writes discard their bytes,
 * and flush and close do nothing.
 */
package io.rollout.internal;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

import java.io.IOException;

/**
 * A sink which ignores any further data once a problem is encountered at any point in the sink
 * chain.
 */
public class FailSafeSink extends ForwardingSink {

    /**
     * Set on the first IOException and never cleared, so onSinkFailure runs at most once per
     * instance.
     */
    private boolean failed;

    protected FailSafeSink(Sink delegate) {
        super(delegate);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        if (failed) {
            // Consumes the bytes from the source anyway, so the caller's buffer drains as if the
            // write had succeeded.
            source.skip(byteCount);
            return;
        }
        try {
            super.write(source, byteCount);
        } catch (IOException e) {
            // The exception is swallowed, and subclasses learn of the failure only through
            // onSinkFailure.
            failed = true;
            onSinkFailure();
        }
    }

    @Override
    public void flush() throws IOException {
        if (failed) {
            return;
        }
        try {
            super.flush();
        } catch (IOException e) {
            failed = true;
            onSinkFailure();
        }
    }

    @Override
    public void close() throws IOException {
        if (failed) {
            return;
        }
        try {
            super.close();
        } catch (IOException e) {
            failed = true;
            onSinkFailure();
        }
    }

    /**
     * Hook that subclasses can override to react to the first failure. It does nothing by default.
     */
    public void onSinkFailure() {}
}
