/*
 * Checks the main menu's exit entry end to end: fire on it shows a confirmation, and the right
 * soft key closes that and stays on the menu, while the left soft key ends the MIDlet and leaves
 * its timer and screen table null.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksFirstThenLeftSoftEndsTheMidlet() throws Exception {
        Game.toMainMenu();
        MainMenuScreen menu = (MainMenuScreen) Board.screens[Board.screenMenu];
        // Four downs from the first entry, where the menu opens, reach the exit entry.
        Game.press(Board.cmdDown, 4);
        Game.press(Board.cmdFire);
        assertTrue(menu.showingInfo);
        Game.press(Board.cmdSoftRight);
        assertEquals(false, menu.showingInfo);
        assertEquals(Board.screenMenu, Board.nextScreen);

        Game.press(Board.cmdFire);
        assertTrue(menu.showingInfo);
        // Sent straight to the canvas rather than through Game.press, because Game.press waits for
        // a frame and schedules on Board.timer, and neither works once the MIDlet has ended.
        Board.dialogs.keyPressed(Board.cmdSoftLeft);
        Game.waitFor("the MIDlet to end", () -> Board.midlet == null);
        assertNull(Board.timer);
        assertNull(Board.screens);
    }
}
