/*
 * Checks main menu entries 1 to 3: each opens a text page that scrolls a line per key and closes
 * back to the menu. It also checks that text wrapping keeps every line within a pixel width.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.BitmapFont;
import core.TextPager;

import org.junit.Test;

public class MainMenuTest {

    /**
     * Opens a page with the given key, scrolls two lines down and one up while checking firstLine
     * after each, then closes the page. The open and close keys are passed in because each page is
     * tested with different ones.
     */
    private static void openAndScroll(int key, byte screen, TextPager page, int close) throws Exception {
        Game.press(key);
        Game.waitFor("page " + screen, () -> Board.nextScreen == screen);
        Game.press(Board.cmdDown, 2);
        assertEquals(2, page.firstLine);
        Game.press(Board.cmdUp);
        assertEquals(1, page.firstLine);
        Game.press(close);
        Game.waitFor("main menu", () -> Board.nextScreen == Board.screenMenu);
    }

    @Test
    public void entriesOneToThreeOpenScrollingPagesThatReturnToTheMenu() throws Exception {
        Game.toMainMenu();
        // After these three keys the selection must be on entry 1.
        Game.press(Board.key8);
        Game.press(Board.cmdDown);
        Game.press(Board.key2);
        assertEquals(1, Board.dialogs.menu.getSelectedIndex());
        openAndScroll(Board.cmdFire, Board.screenHelp, ((HelpScreen) Board.screens[Board.screenHelp]).panel,
                Board.cmdSoftRight);
        // Closing the help page leaves the menu selection where it was.
        assertEquals(1, Board.dialogs.menu.getSelectedIndex());

        Game.press(Board.cmdDown);
        openAndScroll(Board.cmdSoftLeft, Board.screenControls, ((AboutScreen) Board.screens[Board.screenControls]).panel,
                Board.cmdFire);
        // Closing the controls page with fire resets its firstLine to 0, so the page reopens at
        // the top.
        assertEquals(0, ((AboutScreen) Board.screens[Board.screenControls]).panel.firstLine);

        Game.press(Board.cmdDown);
        assertEquals(3, Board.dialogs.menu.getSelectedIndex());
        // Key 5 opens entry 3; this page's pager is its view field rather than panel.
        openAndScroll(Board.key5, Board.screenAbout, ((AboutScreen2) Board.screens[Board.screenAbout]).view,
                Board.cmdSoftRight);
        // Five ups from entry 3 stop at the first entry without wrapping, and the scroll offset is
        // back to 0.
        Game.press(Board.cmdUp, 5);
        assertEquals(0, Board.dialogs.menu.getSelectedIndex());
        assertTrue(Board.dialogs.menu.scrollOffset == 0);
    }

    @Test
    public void pagesWrapALongTextToTheirPixelWidth() {
        // 100 copies of a 38-character sentence make 3800 characters, which must wrap to more than
        // 100 lines, each no wider than 162 pixels by measureWidth.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 100; i++)
            text.append("Pick two free tiles of the same kind. ");
        String[] lines = BitmapFont.wrapText(text.toString(), 162);
        assertTrue(lines.length > 100);
        for (String line : lines)
            assertTrue(BitmapFont.measureWidth(line) <= 162);
    }
}
