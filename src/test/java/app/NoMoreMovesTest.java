/*
 * Plays layout 9 with its free tiles rewritten so that only one pair matches, then removes that
 * pair. It follows what comes next: the no more moves page, a fly-off scene in which every
 * remaining tile leaves, and the return to the layout list with the session cleared.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.Camera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NoMoreMovesTest {

    @Test
    public void withNoFreePairLeftTheTilesFlyOffAndTheLayoutListReturns() throws Exception {
        BrickBreakingScreen game = Game.play(9);
        List<int[]> tiles = Game.tiles(true);
        // Runs between frames so that no frame draws a half-rewritten deal; tile i after the first
        // two gets 34 + i, so the third tile gets 36.
        Game.onFrameThread(() -> {
            // A deal in which only the first two tiles match each other; the others end with 40
            // and 41, which the third texture draws.
            for (int i = 0; i < tiles.size(); i++)
                Game.cell(tiles.get(i)).state = (byte) (i < 2 ? 7 : 34 + i);
        });
        // References to the remaining tiles are kept because Game.cell reads Board.session, which
        // is null by the end.
        List<Palette> left = new ArrayList<Palette>();
        for (int[] tile : tiles.subList(2, tiles.size()))
            left.add(Game.cell(tile));
        Game.waitFor("the clock", () -> game.moveCount > 0);
        Game.pick(tiles.get(0));
        Game.pick(tiles.get(1));
        Game.press(Board.cmdFire);
        // With the only matching pair gone, no free pair is left.
        assertEquals(0, game.unmatchedCount);
        Game.waitFor("no more moves page", () -> Board.nextScreen == Board.screenNoMoves);
        RoomScene room = (RoomScene) Board.screens[Board.screenRoom];
        Game.waitFor("tiles flying off", () -> Board.nextScreen == Board.screenRoom);
        assertEquals(Board.phase, room.mode);
        // Kept for the checks at the end, after the session is gone.
        int[] commands = game.commandBufferA;
        Game.waitFor("the last tile to fly off", () -> left.stream().noneMatch(tile -> tile.active));
        long flown = System.currentTimeMillis();
        // Waits for a frame that began after the last tile left, so the scene's end is due while
        // the check below runs.
        Game.waitFor("a frame", () -> Board.dialogs.lastUpdateTime >= flown);
        // The scene ends while a frame runs, and must not take the camera from under it.
        Game.onFrameThread(() -> {
            Camera camera = room.camera;
            try {
                // Keeps the frame timer's thread busy for 700 ms, after which the camera must
                // still be the same object.
                Thread.sleep(700);
            } catch (InterruptedException e) {
            }
            assertSame(camera, room.camera);
        });
        Game.waitFor("layout list", () -> Board.nextScreen == Board.screenLayouts);
        assertNull(Board.session);
        for (Palette tile : left) {
            assertTrue(tile.loaded && !tile.active);
            // Subtraction binds tighter than |, so the expected word is 0x81000000 with
            // wordsPerTile - 1 in its low bits; for example, a wordsPerTile of 8 gives 0x81000007.
            assertEquals(0x81000000 | Board.wordsPerTile - 1, commands[tile.commandIndex]);
        }
    }
}
