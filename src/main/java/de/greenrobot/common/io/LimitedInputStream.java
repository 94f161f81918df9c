/*
 * Wraps another stream and stops returning data once a fixed byte budget is spent, counting
 * bytesLeft down on every read and skip. Closing it leaves the wrapped stream open, so the caller
 * can keep using it.
 */
package de.greenrobot.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Input stream that won't read more than a given limit. The underlying stream
 * will be left open (not closed) when closing this limited input stream.
 * 
 */
public class LimitedInputStream extends InputStream {

    public static GZIPInputStream createGZIPInputStream(InputStream underlyingStream, int maxInflatedBytes)
            throws IOException {
        // The budget counts the bytes GZIPInputStream pulls from underlyingStream, which is the
        // compressed input and not the inflated output.
        return new GZIPInputStream(new LimitedInputStream(underlyingStream, maxInflatedBytes));
    }

    private final InputStream wrapped;
    private int bytesLeft;

    public LimitedInputStream(InputStream underlyingStream, int maxBytes) {
        wrapped = underlyingStream;
        bytesLeft = maxBytes;
    }

    @Override
    public int available() throws IOException {
        return Math.min(wrapped.available(), bytesLeft);
    }

    @Override
    public void close() throws IOException {
        // Leave underlying stream open
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        // Once bytesLeft reaches zero, this reports end of stream even if the wrapped stream has
        // more data.
        if (bytesLeft > 0) {
            result = wrapped.read();
            if (result != -1) {
                bytesLeft--;
            }
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int result = -1;
        if (bytesLeft > 0) {
            // Clamping the request keeps the budget exact: with 10 bytes left, a 4096-byte read
            // asks for at most 10. A result of 0 or -1 leaves bytesLeft unchanged.
            byteCount = Math.min(bytesLeft, byteCount);
            result = wrapped.read(buffer, byteOffset, byteCount);
            if (result > 0) {
                bytesLeft -= result;
            }
        }
        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long result = 0;
        if (byteCount > 0) {
            // With no budget left, the clamp turns the request into zero, so nothing is skipped.
            byteCount = Math.min(bytesLeft, byteCount);
            result = wrapped.skip(byteCount);
            if (result > 0) {
                bytesLeft -= result;
            }
        }
        return result;
    }

    public int getBytesLeft() {
        return bytesLeft;
    }
}
