/*
 * Declares a sink that is also an NIO writable channel and exposes its internal buffer. Every
 * write overload returns the sink type, so several writes can be chained before a flush.
 */
package fenvotro;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {
    /** Returns this sink's internal buffer. */
    Buffer buffer();

    BufferedSink write(byte[] source) throws IOException;

    BufferedSink write(byte[] source, int offset, int byteCount) throws IOException;

    BufferedSink write(ByteString byteString) throws IOException;

    BufferedSink writeUtf8(String string) throws IOException;

    BufferedSink writeByte(int b) throws IOException;

    BufferedSink writeInt(int i) throws IOException;

    BufferedSink writeShort(int s) throws IOException;

    BufferedSink writeLong(long v) throws IOException;

    BufferedSink writeLongLe(long v) throws IOException;

    /**
     * Returns a long rather than the sink, so unlike the write overloads it cannot be chained.
     */
    long writeAll(Source source) throws IOException;

    @Override void flush() throws IOException;
}
