/*
 * Checks that the game stops drawing frames and stops its clock while the phone takes the MIDlet
 * away, first through pauseApp and then through another Displayable being shown. On return, frames
 * must resume with the pause menu up on its first entry.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PhonePauseTest {

    private static void assertNoFrameWorkAndTheGamePauses(BrickBreakingScreen game) throws Exception {
        // The first 100 ms lets a frame already running finish; after that, no frame may start
        // within 1.3 s.
        Thread.sleep(100);
        long frame = Board.dialogs.lastUpdateTime;
        Thread.sleep(1300);
        assertEquals(frame, Board.dialogs.lastUpdateTime);
        assertNull(game.gameTimer);
    }

    private static void assertPauseMenuShowsAndResumes(BrickBreakingScreen game) throws Exception {
        long frame = Board.dialogs.lastUpdateTime;
        // Frames must start again; after them the canvas is no longer paused but the game is, with
        // the pause menu on entry 0, and fire resumes the game with its clock.
        Game.waitFor("frames", () -> Board.dialogs.lastUpdateTime != frame);
        Thread.sleep(300);
        assertTrue(!Board.dialogs.paused && game.paused);
        assertEquals(0, game.subMenuIndex);
        Game.press(Board.cmdFire);
        assertTrue(!game.paused && game.gameTimer != null);
    }

    @Test
    public void pausingThePhoneStopsFramesAndResumingShowsThePauseMenu() throws Exception {
        BrickBreakingScreen game = Game.play(4);
        // Calls the MIDlet's pauseApp and startApp through MicroEmulator's bridge, as the phone
        // would.
        MIDletBridge.getMIDletAccess(Board.midlet).pauseApp();
        assertNoFrameWorkAndTheGamePauses(game);
        MIDletBridge.getMIDletAccess(Board.midlet).startApp();
        assertPauseMenuShowsAndResumes(game);

        Display display = Display.getDisplay(Board.midlet);
        // Showing another Displayable hides the canvas, which must have the same effect as
        // pauseApp.
        display.setCurrent(new Form("Incoming call"));
        assertNoFrameWorkAndTheGamePauses(game);
        display.setCurrent(Board.dialogs);
        assertPauseMenuShowsAndResumes(game);
    }
}
