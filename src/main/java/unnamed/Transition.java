/*
 * Pairs a button's label with its command number and an optional argument object, which defaults
 * to null.
 */
package unnamed;

// 软键与对话框按钮: 文字, 命令号, 参数
public final class Transition {
    public String label;
    public short id;
    public Object args;

    public Transition(String label, short id) {
        this(label, id, null);
    }

    public Transition(String label, short id, Object args) {
        this.label = label;
        this.id = id;
        this.args = args;
    }
}
