package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ManagerPageTest {
    @Test
    public void startShowsManager() {
        AppContext app = Program.start();
        Page page = app.browser.currentPage();
        assertEquals("ext:lp:lp_dw_manager", page.url);
        assertEquals(Strings.get(641), page.title);
    }
}
