/*
 * Wraps another source so each read and close runs between enter and exit calls on one
 * AsyncTimeout. An IOException becomes a timeout exception when exit() returns true.
 */
package fenvotro;

import java.io.IOException;

public class TimeoutSource implements Source {
    public final Source source;
    public final AsyncTimeout timeout;

    public TimeoutSource(AsyncTimeout timeout, Source source) {
        this.timeout = timeout;
        this.source = source;
    }

    /**
     * Passes the read straight to the wrapped source and returns its result unchanged. The flag
     * handed to exit in finally is true only if that call returned without throwing.
     */
    @Override public long read(Buffer sink, long byteCount) throws IOException {
        boolean throwOnTimeout = false;
        timeout.enter();
        try {
            long result = source.read(sink, byteCount);
            throwOnTimeout = true;
            return result;
        } catch (IOException e) {
            throw timeout.exit() ? timeout.newTimeoutException(e) : e;
        } finally {
            timeout.exit(throwOnTimeout);
        }
    }

    @Override public void close() throws IOException {
        boolean throwOnTimeout = false;
        timeout.enter();
        try {
            source.close();
            throwOnTimeout = true;
        } catch (IOException e) {
            throw timeout.exit() ? timeout.newTimeoutException(e) : e;
        } finally {
            timeout.exit(throwOnTimeout);
        }
    }

    @Override public Timeout timeout() {
        return timeout;
    }

    @Override public String toString() {
        return "AsyncTimeout.source(" + source + ")";
    }
}
