/*
 * Keeps a popup menu's labels and commands in parallel vectors, where a command is either a number
 * to run or a nested menu. Key handling passes keys down to an open child, moves the wrapping
 * selection, closes the menu, or runs a command through the application context.
 */
package unnamed;

import java.util.Vector;

// 弹出菜单: 上下选择, 确定执行命令号, 右软键关闭; 子菜单在其上打开
public final class Menu {
    public final int id;
    public boolean visible;
    public int selected;
    public Vector labels = new Vector();
    public Vector commands = new Vector(); // Integer 或子菜单
    public Menu child;

    public Menu(int id) {
        this.id = id;
    }

    public final void addItem(String label, int command) {
        labels.addElement(label);
        commands.addElement(new Integer(command));
    }

    public final void addAction(String label, int command) {
        addItem(label, command);
    }

    public final Menu addSubMenu(String label, int command) {
        Menu sub = new Menu(id);
        labels.addElement(label);
        commands.addElement(sub);
        return sub;
    }

    public final void clear() {
        labels.removeAllElements();
        commands.removeAllElements();
        selected = 0;
        child = null;
    }

    public final void open() {
        visible = true;
        selected = 0;
        child = null;
    }

    // event: 1 按下, 2 松开
    public final boolean handleKey(int key, int event) {
        if (!visible) {
            // Returning false lets the caller handle keys while the menu is hidden.
            return false;
        }
        // Keys go only to the open child. A child that ran a command ends with selected -1, which
        // closes this menu too; a child closed without a command leaves this one open.
        if (child != null && child.visible) {
            child.handleKey(key, event);
            if (!child.visible && child.selected < 0) {
                visible = false; // 子菜单已执行命令
            }
        } else if (event == 1 && (key == -1 || key == -2) && labels.size() > 0) {
            // Adding size-1 steps back with wrap-around: with 3 items, key -1 from 0 gives (0+2)%3
            // = 2.
            selected = (selected + (key == -1 ? labels.size() - 1 : 1)) % labels.size();
        } else if (event == 2 && key == -7) {
            visible = false;
        } else if (event == 2 && (key == 8 || key == -6) && labels.size() > 0) {
            Object command = commands.elementAt(selected);
            if (command instanceof Menu) {
                child = (Menu) command;
                child.open();
            } else {
                visible = false;
                selected = -1;
                AppContext.getInstance().runCommand(((Integer) command).intValue());
            }
        }
        AppContext.getInstance().getBrowser().repaint();
        return true;
    }
}
