/*
 * Loads each of the 15 layouts outside the emulator, running the setup calls in turn on a new
 * BrickBreakingScreen. For every layout it checks the tile count and that the board opens with a
 * free pair, and across all layouts exactly four tile kinds must appear.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LayoutFilesTest {

    @Test
    public void everyLayoutLoadsDealsAndOpensWithAFreePair() {
        // No splash screen runs here, so the pick colour table is filled by hand with one distinct
        // opaque value per index; for example, index 5 gives 0xff000005.
        Board.pickColors = new int[Board.pickColorCount];
        for (int i = 0; i < Board.pickColors.length; i++)
            Board.pickColors[i] = 0xff000000 | i;
        Set<Byte> kinds = new HashSet<Byte>();
        for (byte n = 0; n < 15; n++) {
            // The layout to load is taken from Board.pendingState.
            Board.pendingState = n;
            BrickBreakingScreen game = new BrickBreakingScreen();
            game.loadLayout();
            Board.initBoard(game.layoutCount);
            game.buildCommandLists();
            game.loadModels();
            game.resetView();
            int tiles = Game.tiles(false).size();
            for (int[] tile : Game.tiles(false))
                kinds.add(Game.cell(tile).kind);
            assertEquals("layout " + n, game.layoutCount, tiles);
            // Tile counts must be even, so that tiles pair up, and lie between 8 and 72.
            assertTrue("layout " + n, tiles % 2 == 0 && tiles >= 8 && tiles <= 72);
            assertTrue("layout " + n, game.unmatchedCount > 0);
        }
        assertEquals(4, kinds.size());
    }
}
