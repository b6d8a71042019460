package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    private static int landed(BrickBreakingScreen game) {
        int count = 0;
        for (Palette[][] layer : game.cells)
            for (Palette[] row : layer)
                for (Palette cell : row)
                    if (cell != null && Board.isBonus(cell.kind) && cell.active)
                        count++;
        return count;
    }

    @Test
    public void choosingALayoutLoadsItDealsTheTilesAndSkipsToTheGame() throws Exception {
        RoomScene room = Game.deal(2);
        BrickBreakingScreen game = Board.session;
        assertEquals(Board.stage, room.mode);
        assertEquals(46, game.layoutCount);
        Game.waitFor("tiles to land", () -> landed(game) >= 2);
        assertTrue(landed(game) < game.layoutCount);

        Game.press(Board.cmdSoftRight);
        assertTrue(room.paused);
        int frame = room.frame;
        Thread.sleep(300);
        assertEquals(frame, room.frame);
        Game.press(Board.cmdFire);
        assertFalse(room.paused);

        Game.press(Board.key5);
        Game.waitFor("game view", () -> Board.nextScreen == Board.screenOptions);
        assertNotNull(game.gameTimer);
        assertTrue(game.unmatchedCount > 0);
    }
}
