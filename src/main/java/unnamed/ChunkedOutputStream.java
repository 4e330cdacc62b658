package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// 保存页面文件的分块输出
public final class ChunkedOutputStream extends OutputStream {
    private final OutputStream out;

    public ChunkedOutputStream(OutputStream out) {
        this.out = out;
    }

    public final void write(int b) throws IOException {
        out.write(b);
    }

    public final void finish() throws IOException {
    }

    public static InputStream reader(InputStream in) {
        return in;
    }
}
