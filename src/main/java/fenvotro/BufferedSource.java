/*
 * Declares a buffered source that is also an NIO readable channel. It exposes its buffer, line,
 * string, byte-array and integer reads, skipping and searching. It also offers an InputStream view
 * over the same data.
 */
package fenvotro;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferedSource extends Source, ReadableByteChannel {
    Buffer buffer();

    boolean exhausted() throws IOException;

    String readUtf8Line() throws IOException;

    byte[] readByteArray() throws IOException;

    byte[] readByteArray(long byteCount) throws IOException;

    int readIntLe() throws IOException;

    String readUtf8(long byteCount) throws IOException;

    void require(long byteCount) throws IOException;

    short readShortLe() throws IOException;

    long readLongLe() throws IOException;

    InputStream inputStream();

    byte readByte() throws IOException;

    ByteString peek(long byteCount) throws IOException;

    int readInt() throws IOException;

    short readShort() throws IOException;

    void skip(long byteCount) throws IOException;

    /**
     * Takes any Sink as the target and returns a long, mirroring writeAll on BufferedSink.
     */
    long readAll(Sink sink) throws IOException;

    long indexOf(byte b) throws IOException;

    String readString(Charset charset) throws IOException;

    boolean rangeEquals(long offset, ByteString bytes) throws IOException;
}
