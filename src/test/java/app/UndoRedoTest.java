/*
 * Removes two free pairs on layout 9, then calls undoMove twice and redoMove twice on the frame
 * thread. It checks that pairs come back newest first, that each undo winds the clock back to that
 * pair's removal time, and that redo removes them again oldest first.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UndoRedoTest {

    @Test
    public void undoBringsPairsBackLastFirstAndRedoRemovesThemAgainInOrder() throws Exception {
        BrickBreakingScreen game = Game.play(9);
        int[][] first = Game.freePair();
        Game.removeFreePair();
        Game.waitFor("the removal animation", () -> !game.moveAnimating);
        // The clock must pass the first removal's time, so the two removals record different times
        // in moveHistory.
        Game.waitFor("the clock", () -> game.moveCount > game.moveHistory[0]);
        int[][] second = Game.freePair();
        Game.removeFreePair();
        // A copy of the removal times, taken before undo can change moveHistory.
        int[] clock = game.moveHistory.clone();
        Game.waitFor("the removal animation", () -> !game.moveAnimating);
        // The hash key opens the menu, which stops the clock, so moveCount holds still for the
        // checks below.
        Game.press(Board.keyHash);

        // undoMove and redoMove are called directly, between frames, rather than through the menu.
        Game.onFrameThread(game::undoMove);
        assertTrue(Game.cell(second[0]).loaded && Game.cell(second[1]).loaded);
        assertFalse(Game.cell(first[0]).loaded);
        assertEquals(clock[1], game.moveCount);
        Game.onFrameThread(game::undoMove);
        assertTrue(Game.cell(first[0]).loaded && Game.cell(first[1]).loaded);
        assertEquals(clock[0], game.moveCount);
        // Both pairs are back, 8 tiles on layout 9, with two undone steps recorded.
        assertEquals(8, game.pairCount);
        assertEquals(2, game.undoCount);

        Game.onFrameThread(game::redoMove);
        assertFalse(Game.cell(first[0]).loaded || Game.cell(first[1]).loaded);
        assertTrue(Game.cell(second[0]).loaded);
        Game.onFrameThread(game::redoMove);
        assertFalse(Game.cell(second[0]).loaded || Game.cell(second[1]).loaded);
        // After both redos 4 tiles remain, undoCount is back to 0, and undoStackPtr stands at 4,
        // two entries per removed pair.
        assertEquals(4, game.pairCount);
        assertEquals(0, game.undoCount);
        assertEquals(4, game.undoStackPtr);
    }
}
