package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 网盘协议树的读写
public final class NodeCodec {
    public static void write(DataOutputStream dos, ResultNode node) throws IOException {
    }

    public static void read(DataInputStream dis, ResultNode node) throws IOException {
    }

    public static ResultNode child(ResultNode node, int index) {
        return null;
    }
}
