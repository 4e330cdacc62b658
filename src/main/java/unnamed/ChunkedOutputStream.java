/*
 * Splits written bytes into chunks of up to 1024 bytes, each with a two-byte big-endian length in
 * front, and ends the stream with a zero-length chunk. reader undoes the framing. Callers must
 * call finish, or the buffered bytes and the terminator are never written.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// 保存页面文件的分块输出: 每块 2 字节长度 + 数据, 长度 0 的块结束
public final class ChunkedOutputStream extends OutputStream {
    private final OutputStream out;
    private final byte[] buf = new byte[1024];
    private int count;

    public ChunkedOutputStream(OutputStream out) {
        this.out = out;
    }

    public final void write(int b) throws IOException {
        // The buffer is written out only when full, so no data chunk is ever empty and a zero
        // length can only mean the end.
        if (count == buf.length) {
            writeChunk();
        }
        buf[count++] = (byte) b;
    }

    private void writeChunk() throws IOException {
        out.write(count >> 8);
        out.write(count);
        out.write(buf, 0, count);
        count = 0;
    }

    public final void finish() throws IOException {
        if (count > 0) {
            writeChunk();
        }
        // Always written, even when nothing was buffered, so an empty stream is just two zero
        // bytes.
        writeChunk();
        out.flush();
    }

    // 读回分块数据
    public static InputStream reader(final InputStream in) {
        return new InputStream() {
            private int left;
            private boolean end;

            public int read() throws IOException {
                while (left == 0) {
                    if (end) {
                        return -1;
                    }
                    int hi = in.read();
                    int lo = in.read();
                    if (lo < 0) {
                        throw new EOFException();
                    }
                    left = hi << 8 | lo;
                    end = left == 0;
                }
                left--;
                return in.read();
            }
        };
    }
}
