/*
 * Checks the game view controls on layout 0: cursor movement, panning once the cursor is held
 * against an edge, the camera height toggle with its cursor swap, the flip and angle keys, and
 * that the clock starts.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameViewTest {

    @Test
    public void cursorMovesAndPansZoomTiltTurnAndTheClockRuns() throws Exception {
        BrickBreakingScreen game = Game.play(0);
        assertEquals(Board.centerX, game.cursorX);
        // The cursor starts at the screen centre; key 6 moves it right, and down moves it down.
        Game.press(Board.key6);
        assertTrue(game.cursorX > Board.centerX);
        Game.press(Board.cmdDown);
        assertTrue(game.cursorY > Board.centerY);

        // Held for 1.5 s, the cursor reaches the left edge and stops with its centre half its
        // image width in; from there the view pans instead, so panX grows.
        Game.hold(Board.cmdLeft, 1500);
        assertEquals(game.cursorImage.getWidth() / 2, game.cursorX);
        assertTrue(game.panX > 0);
        // In the same way, key 2 drives the cursor to the top, where panY goes negative.
        Game.hold(Board.key2, 1500);
        assertEquals(game.cursorImage.getHeight() / 2, game.cursorY);
        assertTrue(game.panY < 0);

        // Key 1 toggles the camera height between 0 and 120. At 0 the large arrow is used with
        // step 8, and the cursor is pulled in to keep half that wider image from the edge.
        Game.press(Board.key1);
        assertEquals(0, game.cameraHeight);
        assertSame(game.largeArrowImage, game.cursorImage);
        assertEquals(8, game.cursorStep);
        assertEquals(game.largeArrowImage.getWidth() / 2, game.cursorX);
        Game.press(Board.key1);
        assertEquals(120, game.cameraHeight);
        assertSame(game.smallArrowImage, game.cursorImage);

        // Key 0 gives a horizontal flip and angle 60; after 3, 0, 3 the angle is 90 with a
        // vertical flip.
        Game.press(Board.key0);
        assertTrue(game.horizontalFlip);
        assertEquals(60, game.cameraAngle);
        Game.press(Board.key3);
        assertFalse(game.verticalFlip);
        Game.press(Board.key0);
        Game.press(Board.key3);
        assertEquals(90, game.cameraAngle);
        assertTrue(game.verticalFlip);

        // Nothing has been removed yet, and the stored free pair count agrees with a fresh
        // countPairs.
        assertEquals(game.layoutCount, game.pairCount);
        assertEquals(game.countPairs(), game.unmatchedCount);
        Game.waitFor("the clock", () -> game.moveCount >= 1);
    }
}
