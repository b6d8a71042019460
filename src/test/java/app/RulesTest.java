/*
 * Tests the board rules without the emulator: which tile types match, when a tile is free on
 * boards built from short strings, how countPairs counts, and what initBoard deals.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the game rests on, on boards built by hand: o plain, S shifted right with its - pair,
 * h shifted, D shifted down with its | pair below; layers are separated by /.
 */
public class RulesTest {

    /**
     * Splits the string into layers by / and rows by spaces. The first layer's row count and first
     * row's length set Board.gridRows and Board.gridColumns, which are static state the game
     * reads.
     */
    private static BrickBreakingScreen board(String layout) {
        String[] layers = layout.split("/");
        String[] first = layers[0].split(" ");
        Board.gridLayers = (byte) layers.length;
        Board.gridRows = (byte) first.length;
        Board.gridColumns = (byte) first[0].length();
        BrickBreakingScreen game = new BrickBreakingScreen();
        game.cells = new Palette[layers.length][first.length][first[0].length()];
        for (int l = 0; l < layers.length; l++) {
            String[] rows = layers[l].split(" ");
            for (int r = 0; r < rows.length; r++)
                for (int c = 0; c < rows[r].length(); c++) {
                    // A letter's place in "oS-hD|" picks the state byte passed to Palette, so h at
                    // index 3 gets -4; any other character, such as '.', leaves the cell null.
                    int kind = "oS-hD|".indexOf(rows[r].charAt(c));
                    if (kind >= 0)
                        game.cells[l][r][c] = new Palette(new byte[] {-1, -2, -3, -4, -20, -21}[kind]);
                }
        }
        return game;
    }

    private static boolean free(BrickBreakingScreen game, int l, int r, int c) {
        return game.isFreeCell((byte) l, (byte) r, (byte) c);
    }

    @Test
    public void seasonsAndFlowersMatchWithinTheirGroupOtherTypesOnlyThemselves() {
        // Types 0 and 3 match, as do 4 with 22 and 22 with 6. Types 3 and 4 do not match, nor do
        // 22 and 23, and 7 matches only 7 among the pairs checked.
        assertTrue(Board.matches((byte) 0, (byte) 3));
        assertTrue(Board.matches((byte) 4, (byte) 22));
        assertTrue(Board.matches((byte) 22, (byte) 6));
        assertTrue(Board.matches((byte) 7, (byte) 7));
        assertFalse(Board.matches((byte) 7, (byte) 8));
        assertFalse(Board.matches((byte) 3, (byte) 4));
        assertFalse(Board.matches((byte) 22, (byte) 23));
        assertFalse(Board.matches((byte) 0, (byte) 7));
    }

    @Test
    public void plainTileIsFreeUncoveredWithOneOpenSide() {
        // Layer 0 has four tiles in row 0 and one at row 1, column 1, which the layer 1 tile above
        // covers. The end tiles at columns 0 and 3 have an open side; the two between them do not.
        BrickBreakingScreen game = board("oooo .o../.... .o..");
        assertTrue(free(game, 0, 0, 0));
        assertFalse(free(game, 0, 0, 1));
        assertFalse(free(game, 0, 0, 2));
        assertTrue(free(game, 0, 0, 3));
        assertFalse(free(game, 0, 1, 1));
        assertTrue(free(game, 1, 1, 1));

        // Unloading column 0 opens the left side of column 1, and an unloaded tile is never free
        // itself; unloading the top tile frees the one it covered.
        game.cells[0][0][0].loaded = false;
        assertTrue(free(game, 0, 0, 1));
        assertFalse(free(game, 0, 0, 0));
        game.cells[1][1][1].loaded = false;
        assertTrue(free(game, 0, 1, 1));
    }

    @Test
    public void shiftedKindsFollowTheirOwnNeighbours() {
        // One layer of five rows by five. The outer h tiles are free and the middle one is not,
        // and S is free. The o at row 4, column 1 stays blocked until both the D at row 3 and its
        // | below are unloaded.
        BrickBreakingScreen game = board("hhh.. S-... ..... D.o.. |oo..");
        assertTrue(free(game, 0, 0, 0));
        assertFalse(free(game, 0, 0, 1));
        assertTrue(free(game, 0, 0, 2));
        assertTrue(free(game, 0, 1, 0));
        assertTrue(free(game, 0, 3, 0));
        assertFalse(free(game, 0, 4, 1));
        game.cells[0][3][0].loaded = false;
        game.cells[0][4][0].loaded = false;
        assertTrue(free(game, 0, 4, 1));

        // The D in row 1 of layer 0 is covered by the o in row 2 of layer 1, the row its | sits
        // in, until that o is unloaded.
        game = board("o.... D.... |.... ...../..... ..... o.... .....");
        assertFalse(free(game, 0, 1, 0));
        game.cells[1][2][0].loaded = false;
        assertTrue(free(game, 0, 1, 0));

        // All three layer 0 tiles in row 1 are blocked while the S above columns 2 and 3 is free.
        game = board("..... .hoo. ..... ..... ...../..... ..S-. ..... ..... .....");
        assertFalse(free(game, 0, 1, 1));
        assertFalse(free(game, 0, 1, 2));
        assertFalse(free(game, 0, 1, 3));
        assertTrue(free(game, 1, 1, 2));

        // A tile over the right half covers on grids whose row and column counts differ.
        game = board("S-.h./.o..o");
        assertFalse(free(game, 0, 0, 0));
        assertFalse(free(game, 0, 0, 3));
        // With four rows and two columns, an h in the last column with nothing above it is free.
        game = board(".h .. .. ../.. .. .. ..");
        assertTrue(free(game, 0, 0, 1));
    }

    @Test
    public void freePairsAreCountedOncePerTileAndRemovedTilesDoNotCount() {
        // Two rows of four tiles at even columns, so every tile has an open side and all eight are
        // free.
        BrickBreakingScreen game = board("o.o.o.o. o.o.o.o.");
        byte[] types = {0, 1, 2, 7, 7, 7, 9, 10};
        game.layoutIndices = new int[16];
        for (int i = 0; i < 8; i++) {
            // Odd slots of layoutIndices hold each tile's flat index, row * 8 + column; for
            // example, tile 5 is at row 1, column 2, giving 10.
            game.layoutIndices[2 * i + 1] = (i / 4) * 8 + (i % 4) * 2;
            game.cells[0][i / 4][(i % 4) * 2].state = types[i];
        }
        // rowCount and pairCount are set to the 8 tiles placed here.
        game.rowCount = 8;
        game.pairCount = 8;
        // Types 0, 1 and 2 share a group and 7 comes three times, yet the count is 2, so no tile
        // counts in two pairs; unloading the two 7s in row 1 leaves only the 0 to 2 group, giving
        // 1.
        assertEquals(2, game.countPairs());
        game.cells[0][1][0].loaded = false;
        game.cells[0][1][2].loaded = false;
        assertEquals(1, game.countPairs());
    }

    @Test
    public void dealGivesEachSingleOnceAndEveryOtherTypeInPairs() {
        // For 8, 40 and 72 tiles the deal has one type per tile. Types 0 to 6 and 22, eight
        // singles, appear once each, and every other type below 42 an even number of times, so
        // with 8 tiles the singles fill the whole deal.
        for (int tiles : new int[] {8, 40, 72}) {
            Board.initBoard(tiles);
            int[] count = new int[42];
            for (byte type : Board.tileTypes)
                count[type]++;
            assertEquals(tiles, Board.tileTypes.length);
            for (int type = 0; type < 42; type++)
                if (type < 7 || type == 22)
                    assertEquals(1, count[type]);
                else
                    assertEquals(0, count[type] % 2);
        }
    }
}
