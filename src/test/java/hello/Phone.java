/*
 * Gives the tests one handle on a running game: the constructor starts the emulator and takes the
 * GameCanvas and its loop thread, and every helper feeds keys through that canvas and then polls
 * with waitFor until the loop has acted. press syncs with the loop's sleep between ticks so a key
 * lands in a single tick; hold, push and step keep a key down across many ticks. whilePaused and
 * clearStage change game fields only while the pause menu holds play still.
 */
package hello;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Bomber in MicroEmulator without a window, with a new record store, and presses its keys
 * the way the emulator does, through the canvas's own keyPressed and keyReleased.
 */
final class Phone {

    static final int up = -1;
    static final int down = -2;
    static final int left = -3;
    static final int right = -4;

    /**
     * Lets waitFor poll lambdas that read private fields by reflection, which throws checked
     * exceptions.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    interface Change {
        void run() throws Exception;
    }

    final GameCanvas canvas;
    private final Thread loop;

    Phone() throws Exception {
        // Volume statics outlive each phone and a test may have changed them, so they are reset
        // before the MIDlet starts.
        MainMenu.volume = 5;
        MainMenu.volumeLevel = 5;
        // Memory RMS gives each phone a fresh record store; the system class loader puts the
        // MIDlet in the tests' own classes, so they can read its fields and statics directly.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "hello.Bomber"});
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // The MIDlet sets its canvas after start-up, so wait until the display shows one.
        waitFor(() -> display.getCurrent() != null);
        canvas = (GameCanvas) display.getCurrent();
        // The loop thread is private to GameCanvas and read by reflection; betweenTicks inspects
        // its state and stack.
        loop = (Thread) field("thread");
    }

    Object field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    /** Ends the splash with a key that does nothing on the main list. */
    Phone skipSplash() throws Exception {
        // The key is pressed only while the splash shows; the wait for level 1 runs either way.
        if (canvas.menu.menuLevel == 0) {
            press(Canvas.KEY_POUND);
        }
        waitFor(() -> canvas.menu.menuLevel == 1);
        return this;
    }

    /** Starts a new game from the main list, at stage 1. */
    Phone newGame() throws Exception {
        skipSplash();
        press(KeyCodes.keyFire);
        // frames[0] above 0 means the new game has run its first tick, so game() and its player
        // are ready.
        waitFor(() -> canvas.game != null && canvas.game.frames[0] > 0);
        return this;
    }

    GameWorld game() {
        return canvas.game;
    }

    /**
     * Presses and releases a key while the game loop sleeps between ticks, then waits until the
     * next tick has taken it.
     */
    void press(int key) throws Exception {
        waitFor(this::betweenTicks);
        // frameStart changes each tick; the second wait needs a new value and the loop asleep
        // again, so one whole tick has handled the press and release.
        long tick = (Long) field("frameStart");
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor(() -> (Long) field("frameStart") != tick && betweenTicks());
    }

    /** Whether the game loop sleeps in run, after a tick, not within one. */
    private boolean betweenTicks() {
        if (loop.getState() != Thread.State.TIMED_WAITING) {
            return false;
        }
        // The innermost frame from the game's own classes tells where the loop sleeps: only a
        // sleep reached in run counts, not one entered from deeper game code.
        for (StackTraceElement frame : loop.getStackTrace()) {
            if (frame.getClassName().startsWith("hello.")) {
                return frame.getMethodName().equals("run");
            }
        }
        return false;
    }

    /** Holds a key until the condition holds. */
    void hold(int key, Condition until) throws Exception {
        // No tick sync here: the key stays down until the condition holds, however many ticks
        // pass.
        canvas.keyPressed(key);
        waitFor(until);
        canvas.keyReleased(key);
    }

    /** Holds a key for ten game ticks. */
    void push(int key) throws Exception {
        int frame = game().frames[0];
        // Ten ticks are counted by the game's frame counter, not by wall time.
        hold(key, () -> game().frames[0] >= frame + 10);
    }

    /**
     * Walks one cell: holds the key until the step starts, then lets it end on the next cell or
     * where play stops.
     */
    void step(int key) throws Exception {
        Player2 player = game().player;
        int x = player.playerX;
        int y = player.playerY;
        hold(key, () -> player.playerX != x || player.playerY != y);
        // A coordinate with (v & 15) == 8 is a cell centre, so both axes must be centred; a
        // non-zero phase also ends the wait.
        waitFor(() -> (player.playerX & 15) == 8 && (player.playerY & 15) == 8 || game().phase != 0);
    }

    /** Makes a change while the pause menu holds the game still, then resumes. */
    void whilePaused(Change change) throws Exception {
        // The right soft key opens the pause menu and fire picks its first entry, resume; press
        // waits out a tick both times, so the change runs while play is frozen.
        press(KeyCodes.keyRightSoft);
        change.run();
        press(KeyCodes.keyFire);
    }

    /** Uncovers the exit, puts the player left of it, walks on and skips the stage-clear screen. */
    void clearStage() throws Exception {
        GameWorld game = game();
        int index = game.stage.index;
        whilePaused(() -> {
            for (int x = 0; x < game.board.owners.length; x++) {
                for (int y = 0; y < game.board.owners[x].length; y++) {
                    // Each exit cell found is uncovered and the player set on the centre of the
                    // cell to its left; if several match, the last one wins.
                    if (game.board.owners[x][y] == GameWorld.exitOwner) {
                        game.board.bombCells[x][y] = -1;
                        game.player.playerX = ((x - 1) << 4) + 8;
                        game.player.playerY = (y << 4) + 8;
                    }
                }
            }
        });
        step(right);
        // Waits until phase passes 150 before the two left soft presses that move on.
        waitFor(() -> game.phase > 150);
        press(KeyCodes.keyLeftSoft);
        press(KeyCodes.keyLeftSoft);
        // Ends on the next stage or, after the last one, back at the main list in state 1.
        waitFor(() -> game.stage.index != index || canvas.state == 1);
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 2 ms and fails the test after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(2);
        }
    }

    /** Stops this phone's game from acting on the next phone's record store. */
    void close() {
        canvas.state = 0;
    }
}
