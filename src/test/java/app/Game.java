package app;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's windowless host, in this class loader, and drives it
 * with key presses as a player would.
 */
final class Game {

    private Game() {
    }

    /** Starts the game and waits for the title screen. */
    static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "app.Mobile3DevMIDlet"});
        waitFor("title screen", () -> Board.nextScreen == Board.screenLoad);
    }

    /** Starts the game and goes on to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        press(Board.cmdFire);
        waitFor("main menu", () -> Board.nextScreen == Board.screenMenu);
    }

    /** Holds a key for about 100 ms, as the canvas clears a key on release. */
    static void press(int key) throws InterruptedException {
        Board.dialogs.keyPressed(key);
        Thread.sleep(100);
        Board.dialogs.keyReleased(key);
        Thread.sleep(40);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++)
            press(key);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
