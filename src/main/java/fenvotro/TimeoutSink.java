/*
 * Wraps another sink so each write, flush and close runs between enter and exit calls on one
 * AsyncTimeout. An IOException is replaced by a timeout exception when exit() returns true. Large
 * writes are split into chunks, and each chunk is timed separately.
 */
package fenvotro;

import java.io.IOException;

/**
 * Sets a time limit for writes, flushes and closes of an underlying sink.
 */
public class TimeoutSink implements Sink {
    public final Sink sink;
    public final AsyncTimeout timeout;

    public TimeoutSink(AsyncTimeout timeout, Sink sink) {
        this.timeout = timeout;
        this.sink = sink;
    }

    @Override public void write(Buffer source, long byteCount) throws IOException {
        // Rejects a byteCount that does not fit within source.size before anything is written.
        Util.checkOffsetAndCount(source.size, 0L, byteCount);
        while (byteCount > 0L) {
            // Count how much to write. This loop guarantees we split on a segment boundary.
            long toWrite = 0L;
            // Adds whole segment sizes until at least 0x10000 bytes or all of byteCount are
            // counted. For example, with 100000 bytes in segments of 8192, eight segments give
            // 65536 and the loop stops. The next pass writes the remaining 34464.
            for (Segment s = source.head; toWrite < 0x10000; s = s.next) {
                int segmentSize = s.limit - s.pos;
                toWrite += segmentSize;
                if (toWrite >= byteCount) {
                    toWrite = byteCount;
                    break;
                }
            }

            // Emit one write. Only this section is subject to the timeout.
            boolean throwOnTimeout = false;
            // Only the delegate call sits inside enter and exit, so chunk counting is never timed.
            timeout.enter();
            try {
                sink.write(source, toWrite);
                byteCount -= toWrite;
                throwOnTimeout = true;
            } catch (IOException e) {
                throw timeout.exit() ? timeout.newTimeoutException(e) : e;
            } finally {
                // Runs on every path, passing true only when the delegate returned normally.
                timeout.exit(throwOnTimeout);
            }
        }
    }

    @Override public void flush() throws IOException {
        boolean throwOnTimeout = false;
        timeout.enter();
        try {
            sink.flush();
            throwOnTimeout = true;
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
            sink.close();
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
        return "AsyncTimeout.sink(" + sink + ")";
    }
}
