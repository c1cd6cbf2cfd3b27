import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator without a window, stops its frame loop and then runs frames
 * one at a time, pressing keys as the phone does.
 */
final class Phone {
    /**
     * Soft key codes as this emulator reports them. They are not MIDP constants.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private static boolean started;

    /**
     * The emulator is launched once per JVM and shared by every test class.
     */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        // The system class loader makes the midlet use the same Game and MenuScreen classes whose
        // statics the tests read and set.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/game.jad", "GameMidlet"});
        // Waits up to 100 × 50 ms = 5 s for screen 8. If the screen never comes, it goes on
        // anyway.
        for (int i = 0; i < 100 && Game.metaScreen != 8; i++) {
            Thread.sleep(50);
        }
        // Stops the midlet's own frame loop. The sleep gives that thread time to exit, so only the
        // tests run frames.
        Game.running = false;
        Thread.sleep(300);
    }

    /** The main menu, as after the first dialog. */
    static void mainMenu() throws Exception {
        start();
        // Clears flags that an earlier test may have left set.
        Game.menuOpen = false;
        Game.interrupted = false;
        MenuScreen.loadResources();
        MenuScreen.pushEntry(0);
        frames(2);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each frame is 40 ms, so 25 frames make one second.
            Game.frame(40);
        }
    }

    /** Chooses the difficulty row of the mode's game, as the menu does, and runs the first frame. */
    static void startRound(int mode, int difficulty) throws Exception {
        mainMenu();
        int row = 0;
        // Skips rows below type 53 and games of other modes. A mode with no row runs off the table
        // and throws.
        while (MenuScreen.getRecords()[row][0] < 53 || Minigame.rawKeyToIndex(MenuScreen.getRecords()[row][0]) != mode) {
            row++;
        }
        MenuScreen.pushEntry(row);
        // The difficulty cursor, 0 to 2, picks row 88 to 90.
        MenuScreen.stackCursors[0] = difficulty;
        MenuScreen.enterChild();
        frames(2);
    }

    /** Presses FIRE until the loading ends, then runs frames until the play starts. */
    static void load() {
        // Neither loop fails by itself. A load that never reaches state 3 stops after 300 frames
        // and is left for the caller's asserts.
        for (int i = 0; i < 50 && Minigame.gameState <= 0; i++) {
            press(Game.canvas.getKeyCode(Canvas.FIRE));
        }
        for (int i = 0; i < 300 && Minigame.gameState != 3; i++) {
            frames(1);
        }
    }

    /** Runs frames until the round is over, for ms at most. */
    static void playUntilOver(int ms) {
        for (int t = 0; t < ms && !Minigame.isRoundOver(); t += 40) {
            frames(1);
        }
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(Class<?> c, String name, Object... args) throws Exception {
        // Static methods only. Among overloads with the same parameter count, whichever comes
        // first is called.
        for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int action(int gameAction) {
        return Game.canvas.getKeyCode(gameAction);
    }

    /** Presses and releases a key code, a frame each. */
    static void press(int keyCode) {
        // Each press costs two frames, so a frame sees the key down and the next frame sees it up.
        Game.canvas.keyPressed(keyCode);
        frames(1);
        Game.canvas.keyReleased(keyCode);
        frames(1);
    }

    static void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    static void digit(int d) {
        // Valid for d from 0 to 9, since the MIDP digit key codes are consecutive.
        press(Canvas.KEY_NUM0 + d);
    }

    static int childType() {
        return MenuScreen.getChildType();
    }

    static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
