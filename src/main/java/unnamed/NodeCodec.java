/*
 * Writes a tree of ResultNode values to a data stream and reads it back, recursing into groups;
 * read mirrors write field for field. A group is an array of slots, and each slot is a chain of
 * nodes linked by next. child and group read and build groups, and child returns an empty node for
 * a missing slot.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 网盘协议树的读写. 节点: 类型字节, 其后 组: 格数 (字节), 每格为链长 (短整数) 与链上各节点;
// 整数: 4 字节; 字符串: UTF; 字节串: 4 字节长度与内容; 空: 无
public final class NodeCodec {
    public static void write(DataOutputStream dos, ResultNode node) throws IOException {
        dos.writeByte(node.type);
        // Example: a group with one slot holding the integer 7 writes 00 01 00 01 01 00 00 00 07.
        if (node.type == 0) {
            ResultNode[] slots = (ResultNode[]) node.value;
            // The slot count is one byte, read back unsigned, so a group holds at most 255 slots.
            // Chain lengths likewise cap at 65535.
            dos.writeByte(slots.length);
            for (int i = 0; i < slots.length; i++) {
                int n = 0;
                for (ResultNode c = slots[i]; c != null; c = c.next) {
                    n++;
                }
                dos.writeShort(n);
                for (ResultNode c = slots[i]; c != null; c = c.next) {
                    write(dos, c);
                }
            }
        } else if (node.type == 1) {
            dos.writeInt(((Integer) node.value).intValue());
        } else if (node.type == 2) {
            dos.writeUTF((String) node.value);
        } else if (node.type == 3) {
            dos.writeInt(((byte[]) node.value).length);
            dos.write((byte[]) node.value);
        }
    }

    public static void read(DataInputStream dis, ResultNode node) throws IOException {
        // Types other than 0 to 3 carry no payload, and their value is left as it was.
        node.type = dis.readByte();
        if (node.type == 0) {
            ResultNode[] slots = new ResultNode[dis.readUnsignedByte()];
            for (int i = 0; i < slots.length; i++) {
                ResultNode last = null;
                for (int n = dis.readUnsignedShort(); n > 0; n--) {
                    ResultNode c = new ResultNode();
                    read(dis, c);
                    // Nodes are appended at the tail of the chain, so their order matches the
                    // written order.
                    if (last == null) {
                        slots[i] = c;
                    } else {
                        last.next = c;
                    }
                    last = c;
                }
            }
            node.value = slots;
        } else if (node.type == 1) {
            node.value = new Integer(dis.readInt());
        } else if (node.type == 2) {
            node.value = dis.readUTF();
        } else if (node.type == 3) {
            byte[] b = new byte[dis.readInt()];
            dis.readFully(b);
            node.value = b;
        }
    }

    // 组的第 index 格 (其链的第一个); 没有时为空节点
    public static ResultNode child(ResultNode node, int index) {
        ResultNode[] slots = node != null && node.type == 0 ? (ResultNode[]) node.value : null;
        // A non-group node, an index past the end or an empty slot all give a new empty node.
        return slots != null && index < slots.length && slots[index] != null ? slots[index] : new ResultNode();
    }

    // 由各格的值组成组: 值为 ResultNode (链) 时原样放入
    public static ResultNode group(Object[] values) {
        ResultNode[] slots = new ResultNode[values.length];
        for (int i = 0; i < values.length; i++) {
            slots[i] = values[i] instanceof ResultNode ? (ResultNode) values[i] : new ResultNode(values[i]);
        }
        return new ResultNode(slots);
    }
}
