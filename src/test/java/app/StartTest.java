/*
 * Starts the MIDlet and checks the way to the main menu. After the splash, the 74-entry pick
 * colour table and the palette exist, the title prompt blinks, and key 1 opens the main menu on
 * its first entry.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashChecksPaletteThenTitleThenAnyKeyOpensMainMenu() throws Exception {
        Game.start();
        assertEquals(74, Board.pickColors.length);
        // The splash screen's progress stands at 70 once the title is up.
        assertEquals(70, ((SplashScreen) Board.screens[Board.screenSplash]).progress);
        assertNotNull(Board.palette);
        TitleScreen title = (TitleScreen) Board.screens[Board.screenTitle];
        boolean shown = title.blinking;
        // Waits for the blink flag to flip from the value sampled above, which shows the title
        // keeps animating.
        Game.waitFor("the prompt to blink", () -> title.blinking != shown);
        Game.press(Board.key1);
        Game.waitFor("main menu", () -> Board.nextScreen == Board.screenMenu);
        assertEquals(0, Board.dialogs.menu.getSelectedIndex());
    }
}
