/*
 * Drives the in-game menu, opened with the hash key, through its six entries on one layout 0 game:
 * resume, undo and redo of one removed pair, hint, solve and shuffle. Each step starts from the
 * state the one before left, and the test checks the score bonus each entry adds.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest {

    /**
     * Opens the menu, which stops the game clock, then steps to the entry and chooses it with
     * fire.
     */
    private static void run(int item) throws Exception {
        Game.press(Board.keyHash);
        assertTrue(Board.session.menuOpen);
        assertNull(Board.session.gameTimer);
        // Entries 0 to 2 are reached with right presses and the rest with left presses from entry
        // 0, so the menu wraps: entry 4 takes 6 - 4 = 2 left presses, and entry 5 takes one.
        Game.press(item < 3 ? Board.cmdRight : Board.cmdLeft, item < 3 ? item : 6 - item);
        assertEquals(item, Board.session.menuIndex);
        Game.press(Board.cmdFire);
    }

    /**
     * Counts tiles whose commandBufferC word at their highlightIndex equals the fixed value that
     * hint and solve outlines are checked against.
     */
    private static int outlined(BrickBreakingScreen game) {
        int count = 0;
        for (int[] tile : Game.tiles(false))
            if (game.commandBufferC[Game.cell(tile).highlightIndex] == 67373056)
                count++;
        return count;
    }

    @Test
    public void resumeUndoRedoHintSolveShuffle() throws Exception {
        BrickBreakingScreen game = Game.play(0);
        run(0);
        assertFalse(game.menuOpen);
        // Lets the clock run first, so the move time recorded for the removal is not the starting
        // value.
        Game.waitFor("the clock", () -> game.moveCount >= 2);
        Game.removeFreePair();
        int removedAt = game.moveHistory[0];
        Game.waitFor("the removal animation", () -> !game.moveAnimating);
        // Waits until the clock has passed the removal time, so that undo winding it back to
        // removedAt can be seen.
        Game.waitFor("the clock", () -> game.moveCount > removedAt);

        run(1);
        // Undo brought the removed pair back, so every tile of the layout is on the board again.
        assertEquals(game.layoutCount, game.pairCount);
        assertEquals(removedAt, game.moveCount);
        assertEquals(Game.tiles(false).size(), game.layoutCount);
        run(2);
        // Redo removed the pair again and left nothing to undo.
        assertEquals(game.layoutCount - 2, game.pairCount);
        assertEquals(0, game.undoCount);

        // Hint outlines two or four tiles and starts an animation while the menu stays open; once
        // the camera comes down, the bonus is 10.
        run(3);
        assertTrue(game.hintShown);
        int shown = outlined(game);
        assertTrue(shown == 2 || shown == 4);
        assertTrue(game.animTimer != null);
        Game.waitFor("the camera to come down", () -> !game.menuOpen);
        assertEquals(10, game.scoreBonus);

        // Solve is chosen with one tile of a free pair already selected; it outlines at least two
        // tiles and raises the bonus to 20.
        int[] tile = Game.freePair()[0];
        Game.pick(tile);
        run(4);
        assertTrue(game.solveShown);
        assertTrue(outlined(game) >= 2);
        Game.waitFor("the camera to come down", () -> !game.menuOpen);
        assertEquals(20, game.scoreBonus);

        // Shuffle raises the bonus by 30 to 50 and closes the menu at once; the tile count stays
        // two short, as the redo left it.
        run(5);
        assertEquals(50, game.scoreBonus);
        assertFalse(game.menuOpen);
        assertTrue(game.unmatchedCount > 0);
        assertEquals(game.layoutCount - 2, Game.tiles(false).size());
    }
}
