/*
 * Holds one node of a tree of typed values, with the kind of value recorded in type and the nodes
 * of the same slot linked by next.
 */
package unnamed;

// 网盘协议树的节点: type -1 空, 0 组 (value 为各格的 ResultNode[]), 1 Integer, 2 String, 3 byte[]; next 为同格的下一个
public final class ResultNode {
    public byte type = -1;
    public Object value;
    public ResultNode next;

    public ResultNode() {
    }

    // 类型由值定
    public ResultNode(Object value) {
        this.value = value;
        // Any value that is not null, a ResultNode[], an Integer or a String gets type 3.
        type = (byte) (value == null ? -1 : value instanceof ResultNode[] ? 0 : value instanceof Integer ? 1
                : value instanceof String ? 2 : 3);
    }
}
