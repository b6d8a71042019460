/*
 * Plays a game until the board is empty, then checks the win page: its left soft key deals a new
 * game and its right soft key opens the layout list. The clearBoard helper removes free pairs one
 * at a time until none remain, then expects the win page and no session.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WinTest {

    private static void clearBoard(BrickBreakingScreen game) throws Exception {
        while (game.pairCount > 0) {
            Game.removeFreePair();
            // Each removal waits for its animation to end before pairCount is checked again.
            Game.waitFor("the removal animation", () -> !game.moveAnimating);
        }
        Game.waitFor("win page", () -> Board.nextScreen == Board.screenWon);
        assertNull(Board.session);
    }

    @Test
    public void clearingTheBoardShowsTheWinPageThatDealsAgainOrListsLayouts() throws Exception {
        clearBoard(Game.play(9));
        Game.press(Board.cmdSoftLeft);
        Game.waitFor("deal scene", () -> Board.nextScreen == Board.screenRoom);
        assertEquals(8, Board.session.layoutCount);
        Game.press(Board.cmdFire);
        Game.waitFor("game view", () -> Board.nextScreen == Board.screenPlay);

        // Board.session now holds the game dealt from the win page, so it is cleared the same way.
        clearBoard(Board.session);
        Game.press(Board.cmdSoftRight);
        Game.waitFor("layout list", () -> Board.nextScreen == Board.screenLayouts);
        assertEquals(9, Board.dialogs.menu.getSelectedIndex());
    }
}
