/*
 * Base for page listeners and views in the browser. The open popup menu gets keys first. Left and
 * right soft key releases run the transitions in AppContext's soft key slots, and other keys fall
 * through to Browser.handleKey. Subclasses override onCommand and paint.
 */
package unnamed;

// 浏览器中的一种页面或视图: 软键, 菜单与按键处理
public class BasePage {
    public AppContext app;
    public Transition menuCommand;
    public Transition backCommand;
    public Transition leftSoftKey;
    public Transition rightSoftKey;
    public Menu menu;
    public int focusIndex = -1;

    public BasePage(AppContext app, Page page) {
        this.app = app;
    }

    public boolean dispatchKey(int key, int event) {
        Menu popup = AppContext.getInstance().popupMenu;
        return popup != null && popup.handleKey(key, event);
    }

    public void handleCommand(int key, int event, int[] args) {
        // On release, -6 runs soft key slot 1 and -7 runs slot 3.
        if (event == 2 && (key == -6 || key == -7)) {
            onNavigate(AppContext.getInstance().softKey(key == -6 ? 1 : 3));
            return;
        }
        AppContext.getInstance().getBrowser().handleKey(key, event, args);
    }

    public void onNavigate(Transition trans) {
        if (trans != null) {
            AppContext.getInstance().getBrowser().navigate(trans);
        }
    }

    public void onCommand(byte command) {
    }

    public void paint(Painter g) {
    }

    public void repaint() {
        AppContext.getInstance().getBrowser().repaint();
    }
}
