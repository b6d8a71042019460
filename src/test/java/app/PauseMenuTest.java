/*
 * Checks the four pause menu entries on layout 7. Resume restarts the clock, controls opens that
 * page and comes back paused, and main menu ends the session. Exit asks for confirmation: the
 * right soft key goes back to the paused game, and the left soft key ends the session at the main
 * menu.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    /**
     * The right soft key pauses the game and stops its clock before the entry is picked.
     */
    private static void choose(BrickBreakingScreen game, int item) throws Exception {
        Game.press(Board.cmdSoftRight);
        assertTrue(game.paused);
        assertNull(game.gameTimer);
        // Entries 0 to 2 are reached with right presses; entry 3 takes one left press because the
        // selection wraps from entry 0 to the last.
        Game.press(item < 3 ? Board.cmdRight : Board.cmdLeft, item < 3 ? item : 1);
        assertEquals(item, game.subMenuIndex);
        Game.press(Board.cmdFire);
    }

    @Test
    public void resumeControlsMainMenuAndExit() throws Exception {
        BrickBreakingScreen game = Game.play(7);
        choose(game, 0);
        assertFalse(game.paused);
        assertNotNull(game.gameTimer);

        choose(game, 1);
        Game.waitFor("controls page", () -> Board.nextScreen == Board.screenControls);
        Game.press(Board.cmdSoftRight);
        Game.waitFor("the game", () -> Board.nextScreen == Board.screenPlay);
        Game.press(Board.cmdFire);
        assertFalse(game.paused);

        choose(game, 2);
        Game.waitFor("main menu", () -> Board.nextScreen == Board.screenMenu);
        assertNull(Board.session);
        // Leaving for the main menu also drops the board's cells.
        assertNull(game.cells);

        BrickBreakingScreen next = Game.play(7);
        choose(next, 3);
        MainMenuScreen menu = (MainMenuScreen) Board.screens[Board.screenMenu];
        assertTrue(menu.showingInfo);
        Game.press(Board.cmdSoftRight);
        Game.waitFor("the game", () -> Board.nextScreen == Board.screenPlay);
        assertTrue(next.paused);
        // From the pause menu the game returns to, one left press and fire show the exit
        // confirmation again.
        Game.press(Board.cmdLeft);
        Game.press(Board.cmdFire);
        assertTrue(menu.showingInfo);
        // Confirming here ends the session and brings back the main menu with its confirmation
        // closed.
        Game.press(Board.cmdSoftLeft);
        Game.waitFor("main menu", () -> Board.nextScreen == Board.screenMenu && !menu.showingInfo);
        assertNull(Board.session);
    }
}
