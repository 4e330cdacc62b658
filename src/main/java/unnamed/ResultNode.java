package unnamed;

// 网盘协议树的节点: type 0 为组(子节点在 value), -1 为空; next 为同级下一个
public final class ResultNode {
    public byte type = -1;
    public Object value;
    public ResultNode next;
}
