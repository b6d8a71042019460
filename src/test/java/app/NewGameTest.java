/*
 * Chooses layout 2 from the New Game list and checks the deal scene. The scene loads the 46-tile
 * layout and lands tiles over time; it can be paused and resumed, and key 5 skips it to the game
 * with the clock running.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    /**
     * Counts tiles whose active flag is set, which the test takes as those that have landed.
     */
    private static long landed() {
        return Game.tiles(false).stream().filter(tile -> Game.cell(tile).active).count();
    }

    @Test
    public void choosingALayoutLoadsItDealsTheTilesAndSkipsToTheGame() throws Exception {
        RoomScene room = Game.deal(2);
        BrickBreakingScreen game = Board.session;
        assertEquals(Board.stage, room.mode);
        assertEquals(46, game.layoutCount);
        // Waits for some tiles to land while the deal is still going, so the pause below catches a
        // deal in progress.
        Game.waitFor("tiles to land", () -> landed() >= 2);
        assertTrue(landed() < game.layoutCount);

        // The right soft key pauses the scene, and its frame counter stays fixed over 300 ms; fire
        // resumes it.
        Game.press(Board.cmdSoftRight);
        assertTrue(room.paused);
        int frame = room.frame;
        Thread.sleep(300);
        assertEquals(frame, room.frame);
        Game.press(Board.cmdFire);
        assertFalse(room.paused);

        Game.press(Board.key5);
        Game.waitFor("game view", () -> Board.nextScreen == Board.screenPlay);
        assertNotNull(game.gameTimer);
        assertTrue(game.unmatchedCount > 0);
    }
}
