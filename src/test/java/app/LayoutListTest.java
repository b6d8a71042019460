/*
 * Checks the New Game list: it holds 15 non-blank layout names, the selection stops at the last
 * entry and scrolls, and the right soft key returns to the main menu with its selection back on
 * the first entry.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutListTest {

    @Test
    public void newGameListsTheFifteenLayoutsAndRightSoftReturns() throws Exception {
        Game.toMainMenu();
        Game.press(Board.cmdFire);
        Game.waitFor("layout list", () -> Board.nextScreen == Board.screenLayouts);
        assertEquals(15, Board.dialogs.infoItems.length);
        for (int i = 0; i < 15; i++)
            assertFalse(Board.dialogs.infoItems[i].trim().isEmpty());
        // Sixteen downs from the first entry stop on index 14 rather than wrapping, and the list
        // has scrolled.
        Game.press(Board.cmdDown, 16);
        assertEquals(14, Board.dialogs.menu.getSelectedIndex());
        assertTrue(Board.dialogs.menu.scrollOffset > 0);
        Game.press(Board.cmdUp);
        assertEquals(13, Board.dialogs.menu.getSelectedIndex());
        Game.press(Board.cmdSoftRight);
        Game.waitFor("main menu", () -> Board.nextScreen == Board.screenMenu);
        // The main menu is back on its first entry, not on the New Game entry it was left from.
        assertEquals(0, Board.dialogs.menu.getSelectedIndex());
    }
}
