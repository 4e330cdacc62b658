/*
 * Wraps the response body stream and passes single-byte reads, block reads and close straight to
 * it without changing the data.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// 响应体
public final class DecodeStream extends InputStream {
    private final InputStream in;

    public DecodeStream(InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        return in.read();
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public final void close() throws IOException {
        in.close();
    }
}
