package app;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
        waitFor("title screen", () -> Board.nextScreen == Board.screenTitle);
    }

    /** Starts the game and goes on to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        press(Board.cmdFire);
        waitFor("main menu", () -> Board.nextScreen == Board.screenMenu);
    }

    /** Chooses layout n in the New Game list, from the main menu, and waits for the deal scene. */
    static RoomScene deal(int n) throws Exception {
        // Reuses a running game, which must then be on the main menu. Only the first call starts
        // one.
        if (Board.dialogs == null)
            toMainMenu();
        press(Board.cmdFire);
        waitFor("layout list", () -> Board.nextScreen == Board.screenLayouts);
        press(Board.cmdDown, n);
        press(Board.cmdFire);
        waitFor("deal scene", () -> Board.nextScreen == Board.screenRoom);
        return (RoomScene) Board.screens[Board.screenRoom];
    }

    /** Plays layout n: skips the deal and waits for the game view. */
    static BrickBreakingScreen play(int n) throws Exception {
        deal(n);
        press(Board.cmdSoftLeft);
        waitFor("game view", () -> Board.nextScreen == Board.screenPlay);
        return Board.session;
    }

    /** Holds a key for about 100 ms, as the canvas clears a key on release. */
    static void press(int key) throws Exception {
        hold(key, 100);
    }

    /** Holds a key at least this long, and until a frame that started after the press is over. */
    static void hold(int key, long millis) throws Exception {
        // The time is taken before the press, so the wait below needs a frame that updated after
        // the key went down.
        long pressed = System.currentTimeMillis();
        Board.dialogs.keyPressed(key);
        Thread.sleep(millis);
        waitFor("a frame", () -> Board.dialogs.lastUpdateTime >= pressed);
        // The frame timer runs its tasks one at a time, so this empty task returns only after the
        // current frame ends.
        onFrameThread(() -> { });
        Board.dialogs.keyReleased(key);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++)
            press(key);
    }

    /** Runs the action on the frame timer's thread, between two frames. */
    static void onFrameThread(Runnable action) throws Exception {
        FutureTask<Void> task = new FutureTask<Void>(action, null);
        Board.timer.schedule(new TimerTask() {
            public void run() {
                task.run();
            }
        }, 0);
        // Fails with a timeout after 10 seconds. An exception thrown by the action comes back
        // wrapped from get.
        task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Picks a tile: the renderer stand-in draws no pick buffer, so this plays its part by putting
     * the tile's pick colour under the cursor before the game's pickCell looks there.
     */
    static void pick(int[] tile) throws Exception {
        onFrameThread(() -> {
            BrickBreakingScreen game = Board.session;
            // The pixel buffer is row-major, so the cursor's pixel is at cursorY * screenWidth +
            // cursorX. Running on the frame thread keeps a frame from redrawing that pixel before
            // pickCell reads it.
            Board.pixels[game.cursorY * Board.screenWidth + game.cursorX] = cell(tile).pickColor;
            game.pickCell();
        });
    }

    static Palette cell(int[] at) {
        return Board.session.cells[at[0]][at[1]][at[2]];
    }

    /** The layer, row and column of every tile on the board, or of the free ones only. */
    static List<int[]> tiles(boolean freeOnly) {
        BrickBreakingScreen game = Board.session;
        List<int[]> found = new ArrayList<int[]>();
        for (int l = 0; l < Board.gridLayers; l++)
            for (int r = 0; r < Board.gridRows; r++)
                for (int c = 0; c < Board.gridColumns; c++) {
                    Palette cell = game.cells[l][r][c];
                    if (cell != null && cell.loaded && Board.isBonus(cell.kind)
                            && (!freeOnly || game.isFreeCell((byte) l, (byte) r, (byte) c)))
                        found.add(new int[] {l, r, c});
                }
        return found;
    }

    /** Two free tiles that match, or null. */
    static int[][] freePair() {
        List<int[]> free = tiles(true);
        for (int[] a : free)
            for (int[] b : free)
                if (a != b && Board.matches(cell(a).state, cell(b).state))
                    return new int[][] {a, b};
        return null;
    }

    /** Picks a free matching pair and presses fire, so the game removes it. */
    static void removeFreePair() throws Exception {
        int[][] pair = freePair();
        // Throws a NullPointerException when no free matching pair exists.
        pick(pair[0]);
        pick(pair[1]);
        press(Board.cmdFire);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds. An exception from the condition ends the wait at
        // once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
