/*
 * Checks picking on layout 0. A covered tile flashes red and is not selected, a free tile is
 * selected, and a pick after a non-matching selection replaces it. Fire on a matching second tile
 * removes the pair.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PickTest {

    @Test
    public void coveredFlashesFreeSelectsMismatchReselectsMatchRemoves() throws Exception {
        BrickBreakingScreen game = Game.play(0);
        List<int[]> all = Game.tiles(false);
        List<int[]> free = Game.tiles(true);
        // In layout 0, the tile at layer 0, row 2, column 3 is expected to be covered.
        int[] covered = all.stream().filter(t -> t[0] == 0 && t[1] == 2 && t[2] == 3).findFirst().get();

        Game.pick(covered);
        assertTrue(game.hitActive);
        assertFalse(game.selectionActive);
        Game.waitFor("the red flash to end", () -> !game.hitActive);

        int[][] pair = Game.freePair();
        int[] other = free.stream()
                .filter(t -> !Board.matches(Game.cell(t).state, Game.cell(pair[0]).state)).findFirst().get();
        // A free tile that does not match pair[0] is selected first.
        Game.pick(other);
        assertTrue(game.selectionActive);
        assertEquals(other[2], game.selCol1);
        // Picking pair[0] and pressing fire moves the selection to it, and the second slot stays
        // UNSET.
        Game.pick(pair[0]);
        Game.press(Board.cmdFire);
        assertEquals(pair[0][0], game.selLayer1);
        assertEquals(pair[0][1], game.selRow1);
        assertEquals(pair[0][2], game.selCol1);
        assertEquals(Board.UNSET, game.selLayer2);

        Game.pick(pair[1]);
        // Both tiles are unloaded, pairCount falls by 2, the undo stack gains two entries for the
        // pair and the move pointer gains one; the selection clears only after the removal
        // animation.
        Game.press(Board.cmdFire);
        assertFalse(Game.cell(pair[0]).loaded);
        assertFalse(Game.cell(pair[1]).loaded);
        assertEquals(game.layoutCount - 2, game.pairCount);
        assertEquals(2, game.undoStackPtr);
        assertEquals(1, game.movePtr);
        assertTrue(game.moveAnimating);
        Game.waitFor("the removal animation", () -> !game.moveAnimating);
        assertFalse(game.selectionActive);
    }
}
