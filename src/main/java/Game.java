import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and frame loop: keys, drawing into an off-screen buffer of the 240x320
 * screen, strings, the pack reader and the screen that runs for each metaScreen value.
 */
public final class Game extends Canvas implements Runnable {
    private static final int WIDTH = 240;
    private static final int HEIGHT = 320;
    /** Frames are spaced this many ms apart at most. */
    private static final int FRAME_MS = 40;

    static Game canvas;
    static MIDlet midlet;
    static boolean running;
    /**
     * The off-screen buffer; its spare 16 px right and below take the tiles drawRGB draws past the
     * screen's edge, which MicroEmulator refuses outside an image instead of clipping.
     */
    static Image screen = Image.createImage(WIDTH + 16, HEIGHT + 16);
    static Graphics graphics = screen.getGraphics();
    static int metaScreen;
    /** ms of the last frame, the frames run and the ms run since the start. */
    static int frameTime;
    static int frameCount;
    static int tickCount;
    static boolean needsRedraw = true;
    static boolean menuOpen;
    /** Set when the screen shows again after an interruption, for the next frame. */
    static boolean inputPending;
    static boolean interrupted;
    static boolean touchHeld;
    static boolean debugEnabled;
    static boolean soundMuted;
    static boolean showHint;
    static boolean backPressed;
    static boolean inputLocked;
    static boolean transitionActive;
    static int transitionTime;
    static int scrollSpeed;
    static Image cachedImage;
    static String statusLabel;
    static String mainPack = "/EN";
    static String creditsPath = "/EN";
    /** The HUD sheet: timer frames, digits and the bonus flash. */
    static SpriteSheet spriteSheet;

    private static int held;
    private static int pressed;
    private static int released;
    private static int key = -1;
    private static int nextPressed;
    private static int nextReleased;
    private static int nextKey = -1;

    private static String[] strings;
    /**
     * This array is also the lock for the key fields, which the key events and the frame loop
     * share.
     */
    private static final byte[][] packs = new byte[8][];
    private static int packDepth;
    private static int position;

    // -- Frame loop ------------------------------------------------------------

    public void run() {
        ResourceLoader.loadMain();
        MenuScreen.loadResources();
        MenuScreen.pushEntry(8);
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // A frame is told at most 100 ms passed, so after a stall or an interruption the game
            // does not leap ahead.
            frame((int) Math.min(now - last, 100));
            last = now;
            repaint();
            serviceRepaints();
            // The sleep fills the rest of FRAME_MS, and is never shorter than 5 ms, even when the
            // frame took longer.
            long spare = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(spare, 5));
            } catch (InterruptedException e) {
                // An interrupt ends the loop after this frame.
                running = false;
            }
        }
    }

    /** One frame: takes the keys that came since the last one, then runs the current screen. */
    static void frame(int ms) {
        frameTime = ms;
        tickCount += ms;
        frameCount++;
        // The handover happens under the key events' lock, so a press that comes in between
        // reading and clearing is kept for the next frame.
        synchronized (packs) {
            pressed = nextPressed;
            released = nextReleased;
            key = nextKey;
            nextPressed = 0;
            nextReleased = 0;
            nextKey = -1;
        }
        // Only a pending flag seen before the screen runs is cleared; one set by showNotify during
        // the frame stays for the next.
        boolean pending = inputPending;
        try {
            runScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pending) {
            inputPending = false;
        }
    }

    private static void runScreen() throws Exception {
        switch (metaScreen) {
            case 24:
                CreditsScreen.update();
                break;
            case 26:
                LevelMenu.update();
                break;
            case 29:
            case 30:
                answer(metaScreen == 30);
                break;
            case 88:
            case 89:
            case 90:
                // Types 88, 89 and 90 start difficulty 0, 1 and 2.
                startGame(metaScreen - 88);
                break;
            case 47:
                playGame();
                break;
            case 99:
                // RESUME leaves as the back key does, and the round gets its MENU label back.
                MenuScreen.stackDepth--;
                metaScreen = 31;
                MenuScreen.goBack();
                break;
            case 75:
                party();
                break;
            case 28:
                // While a party runs, this screen goes on to the party's next game instead of the
                // main menu.
                if (Counters.partyRound > 0) {
                    metaScreen = 75;
                    break;
                }
                MenuScreen.pushEntry(0);
                if (freePlayNext) {
                    freePlayNext = false;
                    MenuScreen.moveToNextChild();
                    MenuScreen.enterChild();
                }
                needsRedraw = true;
                break;
            default:
                if (needsRedraw || inputPending) {
                    // A menu over a round (the pause menu) shows the round behind it.
                    if (menuOpen) {
                        Minigame.paint();
                    } else {
                        MenuScreen.drawBackground();
                    }
                }
                if (metaScreen == 23 && lastScreen == 31) {
                    // The pause menu's help list opens on the chapter of the game being played.
                    MenuScreen.stackCursors[MenuScreen.stackDepth] = Minigame.currentGroup;
                }
                lastScreen = metaScreen;
                MenuScreen.runFrame();
        }
    }

    /** Set when a round is left for the free play list rather than the main menu. */
    private static boolean freePlayNext;
    private static int lastScreen;

    /**
     * Carries out the answer of a two-choice dialog: the dialog's type says what yes (type 30)
     * does; then the dialog closes.
     */
    private static void answer(boolean yes) {
        // Dropping the dialog makes getCurrentType give the entry that opened it.
        MenuScreen.stackDepth--;
        metaScreen = MenuScreen.getCurrentType();
        switch (metaScreen) {
            case 8:
            case 35:
            case 91:
                soundMuted = !yes;
                break;
            case 40:
                Player.secondOption = yes;
                break;
            case 41:
                Player.thirdOption = yes;
                break;
            case 25:
                if (yes) {
                    running = false;
                    midlet.notifyDestroyed();
                    // Quitting skips the goBack below.
                    return;
                }
                break;
            case 27:
                if (yes) {
                    Stats.reset();
                }
                break;
            case 34:
                if (yes) {
                    Minigame.dispatchEvent(7);
                    Minigame.gameState = 0;
                    MenuScreen.stackDepth = 0;
                    metaScreen = 31;
                }
                break;
            case 33:
            case 73:
                if (yes) {
                    // Ending the round also ends any party; return leaves the menu to
                    // Minigame.close.
                    freePlayNext = metaScreen == 73;
                    Counters.partyRound = 0;
                    Minigame.close();
                    return;
                }
                break;
        }
        // After the sound question of types 8 and 91 the main menu opens; every other dialog goes
        // back one level.
        if (metaScreen == 8 || metaScreen == 91) {
            MenuScreen.pushEntry(0);
        } else {
            MenuScreen.goBack();
        }
        needsRedraw = true;
    }

    /** A difficulty row starts the game of the menu above it at that difficulty. */
    private static void startGame(int difficulty) {
        // Dropping the difficulty row makes getCurrentType give the game's own entry.
        MenuScreen.stackDepth--;
        Config.level = difficulty;
        play(Minigame.rawKeyToIndex(MenuScreen.getCurrentType()));
    }

    /** Leaves the menu for a round of the mode; the menu's soft-key labels go with it. */
    private static void play(int mode) {
        Minigame.setGameMode(mode);
        menuOpen = false;
        Hud.show(-1, -1);
        metaScreen = 47;
        resetInput();
    }

    /** After the pause menu closes, the round takes no keys for transitionTime frames. */
    private static void playGame() {
        if (transitionActive) {
            resetInput();
            // transitionTime goes down one a frame, and the keys are cleared on each frame until
            // it reaches 0.
            transitionActive = --transitionTime > 0;
        }
        Minigame.update();
        Minigame.paint();
        if (Minigame.isFinished()) {
            Minigame.close();
        }
    }

    /**
     * The main menu's first entry: every playable game in turn, each round's place points added
     * to the totals (Minigame.update adds them), then the ranking of the totals until FIRE.
     */
    private static void party() {
        // The totals are cleared only before the party's first game.
        if (Counters.partyRound == 0) {
            for (int i = 0; i < Progress.totalScores.length; i++) {
                Progress.totalScores[i] = 0;
            }
        }
        // play raises partyRound, so the ranking shows only after the last playable game.
        if (Counters.partyRound < Config.PLAYABLE.length) {
            play(Config.PLAYABLE[Counters.partyRound++]);
            return;
        }
        // The ranking is set up once, on a frame where rankOrder is still null.
        if (HudRenderer.rankOrder == null) {
            HudRenderer.loadSprites();
            HudRenderer.setScores(Progress.totalScores);
        }
        MenuScreen.drawBackground();
        HudRenderer.drawRankingAt(120, 180);
        Hud.show(1, -1);
        Hud.draw();
        // FIRE, the 5 key (index 11) or soft key 18 leaves the ranking.
        if (isKeyPressed(5) || isKeyPressed(11) || isKeyPressed(18)) {
            HudRenderer.unloadSprites();
            Counters.partyRound = 0;
            MenuScreen.pushEntry(0);
            needsRedraw = true;
        }
    }

    static void reset() {
        resetInput();
        needsRedraw = true;
    }

    /** Leaves a page shown over a running game: the menu and the game behind it are drawn again. */
    static void endGame() {
        needsRedraw = true;
    }

    // -- Canvas ----------------------------------------------------------------

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        interrupted = true;
    }

    protected void showNotify() {
        interrupted = false;
        inputPending = true;
    }

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        // Keys with index 0 are ignored, so bit 0 is never set.
        if (index > 0) {
            synchronized (packs) {
                held |= 1 << index;
                nextPressed |= 1 << index;
                nextKey = index;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index > 0) {
            synchronized (packs) {
                held &= ~(1 << index);
                nextReleased |= 1 << index;
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        touchHeld = true;
    }

    protected void pointerReleased(int x, int y) {
        touchHeld = false;
    }

    // -- Keys ------------------------------------------------------------------

    /**
     * UP 1, DOWN 2, LEFT 3, RIGHT 4, FIRE 5, 0..9 as 6..15, * 16, # 17, the soft keys 18 and 19;
     * 0 for any other key.
     */
    int keyIndex(int keyCode) {
        // Number keys are checked before game actions, so 2, 4, 6, 8 and 5 always give 8, 10, 12,
        // 14 and 11, never a direction.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 16;
            case KEY_POUND:
                return 17;
            case -6:
                return 18;
            case -7:
                return 19;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return 0;
    }

    /** True while the key is held, and in the frame of a press however short. */
    static boolean isKeyDown(int k) {
        // Including pressed keeps a press and release within one frame from being missed.
        return ((held | pressed) & 1 << k) != 0;
    }

    static boolean isKeyPressed(int k) {
        return (pressed & 1 << k) != 0;
    }

    static boolean isKeyReleased(int k) {
        return (released & 1 << k) != 0;
    }

    /** The key pressed since the last frame, or -1. */
    static int getKey() {
        return key;
    }

    /** The lowest key held, or -1. */
    static int getHeldKey() {
        // Of several held keys the lowest index wins, UP before DOWN.
        for (int k = 1; k < 20; k++) {
            if ((held & 1 << k) != 0) {
                return k;
            }
        }
        return -1;
    }

    static void resetInput() {
        synchronized (packs) {
            held = 0;
            pressed = 0;
            released = 0;
            key = -1;
            nextPressed = 0;
            nextReleased = 0;
            nextKey = -1;
        }
    }

    // -- Drawing ---------------------------------------------------------------

    static int getScreenWidth() {
        return WIDTH;
    }

    static int getScreenHeight() {
        return HEIGHT;
    }

    /** The layout scale: 164 on the 320 px high screen. */
    static int getScale() {
        return HEIGHT * 82 / 160;
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style);
    }

    /** Draws with the phone's font; a VCENTER anchor centres the line on y. */
    static void drawString(String text, int x, int y, int anchor) {
        Font font = graphics.getFont();
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP rejects VCENTER for text, so the line is moved up half the font height and
            // drawn with TOP.
            y -= font.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        graphics.drawString(text, x, y, anchor);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    static SpriteSheet getSpriteSheet() {
        if (spriteSheet == null) {
            spriteSheet = ResourceLoader.loadModel("/24", 4, true);
        }
        return spriteSheet;
    }

    // -- Numbers ---------------------------------------------------------------

    static void arraycopy(Object from, int fromPos, Object to, int toPos, int length) {
        System.arraycopy(from, fromPos, to, toPos, length);
    }

    static int squareRoot(int n) {
        int root = 0;
        // Counts up from 0: squareRoot(10) is 3, and any n below 1 gives 0.
        while ((root + 1) * (root + 1) <= n) {
            root++;
        }
        return root;
    }

    /**
     * Indices of the scores, lowest score first; of equal scores the lower index comes later, so
     * a tie goes to the player, slot 0.
     */
    static int[] computeRankOrder(int[] scores) {
        int[] order = new int[scores.length];
        for (int i = 0; i < order.length; i++) {
            int j = i;
            // An insertion sort; >= moves equal scores already placed after the new one. Scores
            // {5, 3, 5} give {1, 2, 0}.
            while (j > 0 && scores[order[j - 1]] >= scores[i]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        return order;
    }

    /** 8-bit fixed point: an int becomes n << 8. */
    static int hashStep(int n) {
        return n << 8;
    }

    static int fixedMul(int a, int b) {
        // The long product keeps a * b from overflowing: 1.5 * 2 is 384 * 512 >> 8 = 768, which is
        // 3.0.
        return (int) ((long) a * b >> 8);
    }

    static int fixedDiv(int a, int b) {
        // 3.0 / 2.0 is (768 << 8) / 512 = 384, which is 1.5; b of 0 throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    static int fixedRound(int a) {
        // Adds one half, so that fixedToInt then rounds: 1.5 (384) becomes 512, which is 2.
        return a + 128;
    }

    static int fixedToInt(int a) {
        return a >> 8;
    }

    // -- Strings ---------------------------------------------------------------

    static String getString(int id) {
        return strings[id];
    }

    /** Takes the string table of object id of the pack as the strings getString reads. */
    static void loadPack(String pack, int id) {
        openResource(pack);
        strings = ResourceLoader.readStringArray(id);
        closeResource();
    }

    /** Opens the strings pack of the language for the reads that follow. */
    static void setLocale(String pack) {
        // The pack stays open, with reads going to it, until restoreLocale closes it.
        openResource(pack);
    }

    static void restoreLocale() {
        closeResource();
    }

    // -- Packs -----------------------------------------------------------------

    /**
     * Opens a pack for reading; packs nest, and the last one opened is read until it is closed. A
     * pack is an int count, the cumulative end of each object, then the objects.
     */
    static void openResource(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            byte[] data = new byte[1024];
            int size = 0;
            // The buffer doubles whenever it fills, so a read never asks for 0 bytes; bytes past
            // the end of the pack are never read.
            for (int n; (n = in.read(data, size, data.length - size)) > 0;) {
                size += n;
                if (size == data.length) {
                    byte[] bigger = new byte[size * 2];
                    System.arraycopy(data, 0, bigger, 0, size);
                    data = bigger;
                }
            }
            in.close();
            // At most 8 packs can be open at once.
            packs[packDepth++] = data;
            // Opening and closing both reset the position to 0: reads must seek again, and a
            // closed pack does not give back the outer pack's position.
            position = 0;
        } catch (IOException | NullPointerException e) {
            // getResourceAsStream gives null for a missing resource, so the NullPointerException
            // is how a missing pack gets here.
            throw new IllegalStateException("no pack " + name);
        }
    }

    static void closeResource() {
        packs[--packDepth] = null;
        position = 0;
    }

    private static int intAt(int at) {
        byte[] p = packs[packDepth - 1];
        // Big-endian, as DataOutputStream writes it.
        return (p[at] & 255) << 24 | (p[at + 1] & 255) << 16 | (p[at + 2] & 255) << 8 | p[at + 3] & 255;
    }

    private static int objectStart(int id) {
        // With ends {3, 8}, object 1 starts at 4 + 8 + 3 = 15.
        return 4 + 4 * intAt(0) + (id == 0 ? 0 : intAt(4 + 4 * (id - 1)));
    }

    /** Moves the reading position to the start of object id. */
    static void seek(int id) {
        position = objectStart(id);
    }

    /** Skips n bytes. */
    static void mark(int n) {
        position += n;
    }

    static int readInt() {
        int value = intAt(position);
        position += 4;
        return value;
    }

    static byte readByte() {
        return packs[packDepth - 1][position++];
    }

    static byte[] readBytes(int id) {
        int start = objectStart(id);
        // Its own end less where it starts: object 1 of ends {3, 8} is 8 - 3 = 5 bytes.
        byte[] bytes = new byte[intAt(4 + 4 * id) - (start - 4 - 4 * intAt(0))];
        System.arraycopy(packs[packDepth - 1], start, bytes, 0, bytes.length);
        return bytes;
    }

    /** Object id as a byte[] (tag 1) or an int[] (tag 2), each after an int count. */
    static Object readObject(int id) {
        seek(id);
        // Any tag but 1 is read as ints.
        int tag = readByte();
        int count = readInt();
        if (tag == 1) {
            byte[] bytes = new byte[count];
            for (int i = 0; i < count; i++) {
                bytes[i] = readByte();
            }
            return bytes;
        }
        int[] ints = new int[count];
        for (int i = 0; i < count; i++) {
            ints[i] = readInt();
        }
        return ints;
    }
}
