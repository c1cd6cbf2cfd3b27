/*
 * Drives a menu as a stack of MenuTable record indices: each depth keeps a record in stackIds and
 * a cursor in stackCursors, and scrollOffset picks the first of at most seven visible children.
 * loadResources must run first, because it allocates both stack arrays, loads the sprite sheets
 * and prunes child references from the shared table. Each runFrame call skips locked children,
 * steps two bounce timers and redraws when input is pending or a redraw was flagged. It then reads
 * one key to move the cursor, descend with enterChild or pop with goBack. Game.metaScreen is set
 * to the type of the record entered or returned to, and runFrame hands it back to the caller.
 */
import javax.microedition.lcdui.Image;

/**
 * Menu screen controller: builds the menu state machine, handles input,
 * and renders menu panels.
 */
public final class MenuScreen extends MenuTable implements ScreenLayout {
    /**
     * Upper bound on nesting; stackIds and stackCursors are sized to this, and enterChild is only
     * taken from input while stackDepth + 1 is below it.
     */
    static final int MAX_STACK_DEPTH = 10;
    /** Navigation state */
    static int stackDepth = MenuScreen.STACK_START;
    /**
     * Index of the first child row drawn; clampScroll keeps the cursor at the current depth inside
     * the seven rows that start here.
     */
    static int scrollOffset = 0;
    /**
     * Record index in MenuTable at each depth; the entry at stackDepth is the record whose
     * children are listed.
     */
    static int[] stackIds;
    /**
     * Selected child position at each depth, counted from record byte 5. enterChild writes only
     * the new depth, so goBack returns to the row that was selected before.
     */
    static int[] stackCursors;

    private static final int STACK_START = 0;
    /**
     * Both blink bounds are 5, so once started updateBlinkTimer turns around each time the timer
     * reaches 6 or 4, and blinkState toggles every two frames.
     */
    private static final int BLINK_MAX = 5;
    private static final int BLINK_MIN = 5;
    /**
     * The fade timer bounces between these bounds and overshoots each by one: it rises to 61, then
     * falls to 19.
     */
    private static final int FADE_MAX = 60;
    private static final int FADE_MIN = 20;
    private static final int VISIBLE_ROWS = 7;
    private static final int PANEL_CENTER_DEFAULT_Y = 224;
    private static final int PANEL_CENTER_HUD_Y = 234;
    private static final int PANEL_CENTER_TOUCH_Y = 202;
    private static final int PANEL_CENTER_MATRIX_Y = 170;
    private static final int TEXT_CENTER_X = 120;
    private static final int SELECTOR_X = 30;
    /**
     * Number of header bytes before the child indices in every record, so cursor c reads byte 5 +
     * c.
     */
    private static final int STACK_OFFSET = 5;
    static SpriteSheet menuSprite;
    static SpriteSheet tileSprite;
    static SpriteSheet bgSprite;
    static Image levelImage;

    private static int fadeTimer;
    private static int blinkTimer;
    /**
     * Reusable ARGB tile for drawOverlayTiled; overlaySize is its side length, and -1 before any
     * fill.
     */
    private static int[] overlayPixels;
    public static int overlaySize = -1;

    private static boolean fadeDirection;
    private static boolean blinkState;

    /**
     * Loads shared menu resources and removes menu entries that are not available.
     */
    static void loadResources() {
        // Reallocating both arrays sets every level's record and cursor to 0, so record 0 becomes
        // the root again.
        MenuScreen.stackCursors = new int[MAX_STACK_DEPTH];
        MenuScreen.stackIds = new int[MAX_STACK_DEPTH];
        MenuScreen.stackDepth = MenuScreen.STACK_START;
        // Sprite sheets load once and persist across resets; only the navigation arrays are
        // rebuilt.
        if (MenuScreen.menuSprite == null) {
            MenuScreen.menuSprite = ResourceLoader.loadModel("/24", 3, true);
            menuSprite.setPalette(0);
            for (int i = 0; i < menuSprite.frameCount; i++) {
                menuSprite.setFrame(i, 0, -1, -1);
            }
        }
        if (MenuScreen.tileSprite == null) {
            // The HUD font sheet is reused as the tile sheet when it is already loaded, instead of
            // being loaded again from the pack.
            if (HudRenderer.font != null) {
                MenuScreen.tileSprite = HudRenderer.font;
            } else {
                MenuScreen.tileSprite = ResourceLoader.loadModel("/24", 2, true);
            }
        }
        if (MenuScreen.bgSprite == null) {
            MenuScreen.bgSprite = ResourceLoader.loadModel("/24", 5, true);
        }
        // Only the references are removed and the records stay in place, so every record index
        // stays valid. A second call finds nothing to remove, and removed entries never come back.
        removeEntriesOfType(2);
        removeEntriesOfType(22);
        // Mode 13 has no game in this version, and free play lists it directly.
        removeEntriesOfType(67);
        // Keeps at most one link entry in the root list: -1 drops types 19, 20 and 21, 0 keeps
        // type 19, 1 keeps type 21 and 2 keeps type 20. For example, 0 strips records 77 and 76
        // from record 0's children and leaves record 6; any other value keeps all three.
        switch (Options.getLinkEntry()) {
            case -1:
                removeEntriesOfType(19);
                removeEntriesOfType(20);
                removeEntriesOfType(21);
                break;
            case 0:
                removeEntriesOfType(21);
                removeEntriesOfType(20);
                return;
            case 1:
                removeEntriesOfType(19);
                removeEntriesOfType(20);
                return;
            case 2:
                removeEntriesOfType(19);
                removeEntriesOfType(21);
                return;
            default:
                break;
        }
    }

    /**
     * Resets the game, reloads the menu and switches to screen 28.
     */
    static void resetScreen() {
        // Game.reset runs before loadResources, which puts the stack back at depth 0 on record 0.
        Game.reset();
        MenuScreen.loadResources();
        Game.menuOpen = false;
        Game.metaScreen = 28;
    }

    /**
     * Lazily loads the tile sheet with its last flag false and caches it; unlike loadResources, it
     * never falls back to the HUD font.
     */
    static SpriteSheet getTileSprite() {
        if (MenuScreen.tileSprite == null) {
            MenuScreen.tileSprite = ResourceLoader.loadModel("/24", 2, false);
        }
        return MenuScreen.tileSprite;
    }

    /**
     * Uses a cached sheet first, then the HUD font, then a fresh load. The font is returned
     * without being stored, so the next call reads HudRenderer.font again.
     */
    static SpriteSheet getTileSpriteCached() {
        if (MenuScreen.tileSprite == null) {
            if (HudRenderer.font != null) {
                return HudRenderer.font;
            }
            MenuScreen.tileSprite = ResourceLoader.loadModel("/24", 2, true);
        }
        return MenuScreen.tileSprite;
    }

    static SpriteSheet getBackgroundSheet() {
        return bgSprite;
    }

    /**
     * Type byte of the record on top of the stack, read as a signed byte.
     */
    static int getCurrentType() {
        return getCurrentRecord()[0];
    }

    /**
     * Runs one menu frame and updates menu-specific UI.
     */
    static int runFrame() throws Exception {
        // Checking locks first moves the cursor off a child that became locked since the last
        // frame, before that child can be drawn or entered.
        skipDisabledChildren();
        updateFadeTimer();
        updateBlinkTimer();
        if (Game.inputPending) {
            // When input is pending, a selected child whose label id is 6 is stepped past.
            if (getChildKey() == 6) {
                moveToNextChild();
            }
        }
        // Drawing happens before handleInput, so a key pressed this frame shows on the next frame;
        // handleInput forces that frame by setting needsRedraw.
        if (Game.needsRedraw || Game.inputPending) {
            drawMenu();
        }
        handleInput();
        return Game.metaScreen;
    }

    /**
     * Handles menu navigation input.
     */
    private static void handleInput() {
        // A negative key means nothing was pressed.
        int key = Game.getKey();
        if (key >= 0) {
            // Keys 18, 5 and 11 descend only while one more level fits. At depth 9 a push would
            // run past the last slot of the ten-entry stacks.
            if ((key == 18 || key == 5 || key == 11) && MenuScreen.stackDepth < MAX_STACK_DEPTH - 1) {
                enterChild();
            } else if (key == 19 && Hud.getRightLabel() > -1) {
                goBack();
            }
            // Keys 1 or 8 move up and 2 or 14 move down, wrapping at either end.
            if (key == 1 || key == 8) {
                moveToPreviousChild();
            } else if (key == 2 || key == 14) {
                moveToNextChild();
            }
            // Any key requests a redraw and clears the input. A frame without a key clears the
            // redraw flag, so the menu then redraws only when input is pending.
            Game.needsRedraw = true;
            Game.resetInput();
            return;
        }
        Game.needsRedraw = false;
    }

    /**
     * Replaces the whole stack with one level on record targetId, with cursor and scroll at 0, and
     * sets metaScreen to that record's type.
     */
    static void pushEntry(int targetId) {
        Game.metaScreen = getRecords()[targetId][0];
        MenuScreen.stackDepth = MenuScreen.STACK_START;
        MenuScreen.stackIds[MenuScreen.stackDepth] = targetId;
        MenuScreen.stackCursors[MenuScreen.stackDepth] = MenuScreen.STACK_START;
        scrollOffset = MenuScreen.STACK_START;
        skipDisabledChildren();
    }

    /**
     * Searches by record type, not by index: pushEntryById(15) scans to record 38, the first
     * record with type 15, and pushes it.
     */
    static void pushEntryById(int entryId) {
        int targetId = 0;
        while (getRecords()[targetId][0] != entryId && targetId < getRecords().length) {
            targetId++;
        }
        pushEntry(targetId);
    }

    /**
     * Needs stackDepth below 9, which handleInput checks. The skip before the child is read means
     * a locked child is never entered.
     */
    static void enterChild() {
        skipDisabledChildren();
        // metaScreen takes the child's type before the push, and the child's record index becomes
        // the new top.
        Game.metaScreen = getChildType();
        int childRecordIndex = getCurrentChildIndex();
        MenuScreen.stackDepth++;
        MenuScreen.stackIds[MenuScreen.stackDepth] = childRecordIndex;
        // Option screens open on their current setting. These records list children 11 and 12, so
        // a true option selects position 1, which is record 12.
        switch (Game.metaScreen) {
            case 35:
                MenuScreen.stackCursors[MenuScreen.stackDepth] = Player.isSoundOn() ? 1 : 0;
                break;
            case 40:
                MenuScreen.stackCursors[MenuScreen.stackDepth] = Player.getSecondOption() ? 1 : 0;
                break;
            case 41:
                MenuScreen.stackCursors[MenuScreen.stackDepth] = Player.getThirdOption() ? 1 : 0;
                break;
            case 75:
                // Type 75 has a single child, so its cursor starts at 0 like the default.
                MenuScreen.stackCursors[MenuScreen.stackDepth] = MenuScreen.STACK_START;
                // Entering this screen also zeroes the party round counter.
                Counters.partyRound = 0;
                break;
            default:
                MenuScreen.stackCursors[MenuScreen.stackDepth] = MenuScreen.STACK_START;
                break;
        }
        // A new level always starts scrolled to the top; the final skip then moves off a locked
        // first child.
        scrollOffset = MenuScreen.STACK_START;
        skipDisabledChildren();
    }

    /**
     * resetScreen rebuilds the stacks, so this pushes childRecordIndex at depth 1 under record 0
     * with a fresh cursor of 0, and leaves metaScreen at 28.
     */
    static void enterChildWith(int childRecordIndex) {
        skipDisabledChildren();
        MenuScreen.resetScreen();
        MenuScreen.stackDepth++;
        MenuScreen.stackIds[MenuScreen.stackDepth] = childRecordIndex;
        clampScroll();
        scrollOffset = MenuScreen.STACK_START;
        skipDisabledChildren();
    }

    /**
     * Wraps from 0 to the last child, at length minus 6; for the nine-byte record 38 that is
     * position 3. The loop keeps stepping past locked children.
     */
    static void moveToPreviousChild() {
        do {
            MenuScreen.stackCursors[MenuScreen.stackDepth]--;
            if (MenuScreen.stackCursors[MenuScreen.stackDepth] < 0) {
                MenuScreen.stackCursors[MenuScreen.stackDepth] = getCurrentRecord().length - STACK_OFFSET - 1;
            }
        } while (isCurrentSelectionBlocked());
        clampScroll();
    }

    /**
     * Moves down one child, wraps from the last back to 0, and keeps going while the child it
     * lands on is blocked.
     */
    static void moveToNextChild() {
        do {
            MenuScreen.stackCursors[MenuScreen.stackDepth]++;
            if (MenuScreen.stackCursors[MenuScreen.stackDepth] > getCurrentRecord().length - STACK_OFFSET - 1) {
                MenuScreen.stackCursors[MenuScreen.stackDepth] = 0;
            }
        } while (isCurrentSelectionBlocked());
        clampScroll();
    }

    /**
     * Drops every reference to records of targetType from all child lists.
     */
    private static void removeEntriesOfType(int targetType) {
        for (int i = 0; i < getRecords().length; i++) {
            byte[] record = getRecords()[i];
            if (record[0] == targetType) {
                removeChildValue(i);
            }
        }
    }

    /**
     * After a match the array is replaced, so index j now holds the next child; j is stepped back
     * so that the j++ that follows checks it, and adjacent equal ids are all removed.
     */
    private static void removeChildValue(int childId) {
        // Every record's child list is searched from byte 5, so header bytes equal to childId are
        // left alone.
        for (int i = 0; i < getRecords().length; i++) {
            for (int j = STACK_OFFSET; j < getRecords()[i].length; j++) {
                if (getRecords()[i][j] == childId) {
                    byte[] updated = new byte[getRecords()[i].length - 1];
                    try {
                        // Copies the bytes before and after j into a buffer one byte shorter; for
                        // example, removing 9 from {17,50,50,0,2,16,9,10} gives
                        // {17,50,50,0,2,16,10}.
                        Game.arraycopy(getRecords()[i], 0, updated, 0, j);
                        Game.arraycopy(getRecords()[i], j + 1, updated, j, getRecords()[i].length - (j + 1));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The new array replaces the table slot, so the loop condition reads the
                    // shorter length on its next pass.
                    setRecord(updated, i);
                    j--;
                }
            }
        }
    }

    private static byte[] getCurrentChildRecord() {
        return getRecords()[getCurrentChildIndex()];
    }

    /**
     * Record index stored in the current record at byte 5 plus this level's cursor.
     */
    private static int getCurrentChildIndex() {
        return getCurrentRecord()[STACK_OFFSET + MenuScreen.stackCursors[MenuScreen.stackDepth]];
    }

    private static byte[] getCurrentRecord() {
        return getRecords()[getStackEntry()];
    }

    private static int getStackEntry() {
        return MenuScreen.stackIds[MenuScreen.stackDepth];
    }

    /**
     * Label byte of the selected child, masked to 0..255 so negative table bytes read as ids above
     * 127; for example, -113 becomes 143.
     */
    private static int getChildKey() {
        return getCurrentChildRecord()[1] & 255;
    }

    static int getChildType() {
        return getCurrentChildRecord()[0];
    }

    static int getCurrentKey() {
        return getCurrentRecord()[1] & 255;
    }

    private static boolean isChildType(int targetType) {
        if (getChildType() == targetType) {
            return true;
        }
        return false;
    }

    /**
     * True only with at least two children: five header bytes plus one child give zero, so
     * single-child and leaf records report none.
     */
    private static boolean hasChildren() {
        if (getCurrentRecord().length - STACK_OFFSET - 1 > 0) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether the selected child may be chosen. With fewer than two children nothing
     * counts as blocked, so skipDisabledChildren leaves a lone child selected.
     */
    private static boolean isCurrentSelectionBlocked() {
        if (!hasChildren()) {
            return false;
        }
        // The subtraction makes this true for every current type up to 72, including the root type
        // 10 and types 53 to 72, whose records list children 48 to 50.
        boolean multiPreview = getCurrentType() - 53 <= 19;
        int key = getChildKey();
        int p = Minigame.keyCodeToButton(key);
        if (!multiPreview) {
            // Above type 72, the child's label id is mapped to a button and checked against lock
            // slot 0.
            if (p != 0 && Config.isLocked(p, 0)) {
                return true;
            }
        } else {
            // Label ids 63 to 65 select lock slots 0 to 2 for the current record's type. For
            // example, under record 21 (type 53), child 48 has label 63 and checks
            // Config.isLocked(Minigame.rawKeyToIndex(53), 0).
            if (key >= 63 && key <= 65) {
                if (Config.isLocked(Minigame.rawKeyToIndex(getCurrentType()), key - 63)) {
                    return true;
                }
            } else if (key >= 67 && key <= 70 && Config.isExtraLocked(key - 67)) {
                return true;
            }
            if (isChildType(34) && Config.isRestartLocked()) {
                return true;
            }
            if (isChildType(79) && Config.isGroup0Locked()) {
                return true;
            }
            if (isChildType(80) && Config.isGroup1Locked()) {
                return true;
            }
            if (isChildType(81) && Config.isGroup2Locked()) {
                return true;
            }
            if (isChildType(83) && Config.isGroup4Locked()) {
                return true;
            }
            if (isChildType(52) && Config.isGroup0Locked() && Config.isGroup1Locked()) {
                return true;
            }
        }
        // Type 2 children are blocked in every case.
        if (isChildType(2)) {
            return true;
        }
        return false;
    }

    /**
     * Tests the child at list position index, which is the row being drawn rather than the cursor.
     * Its type first goes through Minigame.rawKeyToIndex, and the label and type checks apply only
     * when that returns -1.
     */
    private static boolean isChildBlocked(int index) {
        if (!hasChildren()) {
            return false;
        }
        int childRec = getCurrentRecord()[STACK_OFFSET + index];
        int targetType = getRecords()[childRec][0];
        // The label is read as a signed byte here; for ids 63 to 70 this equals the masked value,
        // since they are below 128.
        int key = getRecords()[childRec][1];
        int p = Minigame.rawKeyToIndex(targetType);
        if (p != -1) {
            if (Config.isLocked(p, 0)) {
                return true;
            }
        } else {
            if (key >= 63 && key <= 65) {
                if (Config.isLocked(Minigame.rawKeyToIndex(getCurrentType()), key - 63)) {
                    return true;
                }
            } else if (key >= 67 && key <= 70 && Config.isExtraLocked(key - 67)) {
                return true;
            }
            if (targetType == 34 && Config.isRestartLocked()) {
                return true;
            }
            if (targetType == 79 && Config.isGroup0Locked()) {
                return true;
            }
            if (targetType == 80 && Config.isGroup1Locked()) {
                return true;
            }
            if (targetType == 81 && Config.isGroup2Locked()) {
                return true;
            }
            if (targetType == 83 && Config.isGroup4Locked()) {
                return true;
            }
            if (targetType == 52 && Config.isGroup0Locked() && Config.isGroup1Locked()) {
                return true;
            }
        }
        if (isChildType(2)) {
            return true;
        }
        return false;
    }

    /**
     * Advances the cursor with wraparound until the selection is allowed, flags a redraw each time
     * it moves, then rescrolls.
     */
    private static void skipDisabledChildren() {
        while (isCurrentSelectionBlocked()) {
            MenuScreen.stackCursors[MenuScreen.stackDepth]++;
            if (MenuScreen.stackCursors[MenuScreen.stackDepth] > getCurrentRecord().length - STACK_OFFSET - 1) {
                MenuScreen.stackCursors[MenuScreen.stackDepth] = STACK_START;
            }
            Game.needsRedraw = true;
        }
        clampScroll();
    }

    /**
     * Keeps the cursor inside the seven visible rows; for example, cursor 9 with offset 0 raises
     * the offset to 3.
     */
    private static void clampScroll() {
        while (MenuScreen.stackCursors[MenuScreen.stackDepth] < scrollOffset) {
            scrollOffset--;
        }
        while (MenuScreen.stackCursors[MenuScreen.stackDepth] >= scrollOffset + VISIBLE_ROWS) {
            scrollOffset++;
        }
        // When the record is longer than seven bytes and the cursor sits on the top row past the
        // start, the list scrolls one more step up to keep a row above it in view. For example,
        // cursor 3 at offset 5 ends at offset 2.
        if (getCurrentRecord().length > VISIBLE_ROWS && MenuScreen.stackCursors[MenuScreen.stackDepth] == scrollOffset && scrollOffset > 0) {
            scrollOffset--;
        }
    }

    /**
     * Steps blinkTimer by one per frame in the current direction and reverses once it passes a
     * bound.
     */
    private static void updateBlinkTimer() {
        if (blinkState) {
            MenuScreen.blinkTimer++;
            if (MenuScreen.blinkTimer > BLINK_MAX) {
                blinkState = !blinkState;
            }
        } else {
            MenuScreen.blinkTimer--;
            if (MenuScreen.blinkTimer < BLINK_MIN) {
                blinkState = !blinkState;
            }
        }
    }

    /**
     * Starting from 0 and falling, the timer reverses at -1, runs up to 61 and then back down to
     * 19 on each later pass.
     */
    private static void updateFadeTimer() {
        if (fadeDirection) {
            MenuScreen.fadeTimer++;
            if (MenuScreen.fadeTimer > FADE_MAX) {
                fadeDirection = !fadeDirection;
            }
        } else {
            MenuScreen.fadeTimer--;
            if (MenuScreen.fadeTimer < FADE_MIN) {
                fadeDirection = !fadeDirection;
            }
        }
    }

    /**
     * Returns to the previous menu or exits the menu when at the root.
     */
    public static void goBack() {
        // Popping needs a parent and a current record whose byte 4 is not -1. Records 0, 8 and 57
        // hold -1 there, so back never pops out of them.
        if (MenuScreen.stackDepth > 0 && getCurrentRecord()[4] != -1) {
            MenuScreen.stackDepth--;
            // metaScreen becomes the parent's type, and the parent's saved cursor is kept.
            Game.metaScreen = getCurrentRecord()[0];
        } else {
            // At the top of an open menu on screen 31 or 99, back closes the menu: the HUD gets -2
            // for 31 and -1 for 99, the screen becomes 47 and a transition of 10 starts.
            if (Game.menuOpen && (Game.metaScreen == 31 || Game.metaScreen == 99)) {
                if (Game.metaScreen != 31) {
                    Hud.show(-1, -1);
                } else {
                    Hud.show(-2, -1);
                }
                Game.metaScreen = 47;
                Game.menuOpen = false;
                Game.transitionActive = true;
                Game.transitionTime = 10;
            } else if (MenuScreen.stackDepth == STACK_START && Game.metaScreen == 15) {
                pushEntry(0);
            }
        }
        // Scroll returns to the top on every call, even when nothing was popped.
        scrollOffset = MenuScreen.STACK_START;
        Game.needsRedraw = true;
    }

    /**
     * Renders the current menu page and its items.
     */
    private static void drawMenu() throws Exception {
        // Minigame.update runs only on input frames of an open menu, and never on screen 34.
        if (Game.inputPending && Game.menuOpen
                && Game.metaScreen != 34) {
            Minigame.update();
        }
        // Rows to lay out: the child count, capped at seven.
        int itemCount = Math.min(getCurrentRecord().length - STACK_OFFSET, VISIBLE_ROWS);
        int rowSpacing = TextRenderer.getFontA().lineHeight + TextRenderer.getFontA().lineGap;
        int listHeight = itemCount * rowSpacing;
        int centerY;
        // The list is centred at a y chosen by screen: 202 for 8 and 27, 234 for 23 and 52, 170
        // for 34, and 224 otherwise.
        if (Game.metaScreen != 8 && Game.metaScreen != 27) {
            if (Game.metaScreen == 23) {
                centerY = PANEL_CENTER_HUD_Y;
            } else if (Game.metaScreen == 52) {
                centerY = PANEL_CENTER_HUD_Y;
            } else if (Game.metaScreen == 34) {
                centerY = PANEL_CENTER_MATRIX_Y;
            } else {
                centerY = PANEL_CENTER_DEFAULT_Y;
            }
        } else {
            centerY = PANEL_CENTER_TOUCH_Y;
        }
        // For example, four rows with a row spacing of 20 give listHeight 80 and top 184 at the
        // default centre.
        int top = centerY - listHeight / 2;
        if (Game.menuOpen && Game.metaScreen != 10) {
            // The panel reaches 14 pixels above the first row and 8 below the last, since its
            // height is listHeight plus 22.
            drawPanel(top - 14, listHeight + 22);
        }
        drawTitle(TEXT_CENTER_X);
        int y = top;
        // Draws from scrollOffset until the list ends or seven rows are done.
        for (int i = scrollOffset; i < getCurrentRecord().length - STACK_OFFSET && i - scrollOffset < VISIBLE_ROWS; i++) {
            byte[] item = getRecords()[getCurrentRecord()[STACK_OFFSET + i]];
            Game.setColor(37112);
            // The selected row gets the highlight frames; other rows draw the plain selector only
            // above 90 percent of the screen height.
            if (MenuScreen.stackCursors[MenuScreen.stackDepth] == i) {
                drawHighlight(SELECTOR_X, y);
            } else if (y < Game.getScreenHeight() * 90 / 100) {
                drawSelector(SELECTOR_X, y);
            }
            // Palette 2 marks blocked and link rows. For the selected row, palette 1 with a shift
            // of 6 pixels right and 1 up overrides both.
            int palette = isChildBlocked(i) ? 2 : 0;
            boolean linkEntry = item[0] == 19 || item[0] == 20 || item[0] == 21;
            if (linkEntry) {
                palette = 2;
            }
            boolean isCurrent = MenuScreen.stackCursors[MenuScreen.stackDepth] == i;
            int drawOffsetX = 0;
            int drawOffsetY = 1;
            if (isCurrent) {
                palette = 1;
                drawOffsetX = 6;
                drawOffsetY = 0;
            }
            String label = Game.getString(item[1] & 255);
            TextRenderer.getFontE().setPalette(palette);
            TextRenderer.getFontE().drawText(Game.graphics, label, TEXT_CENTER_X + drawOffsetX, y + drawOffsetY, 17);
            if (isChildBlocked(i)) {
                // darken blocked entries with a translucent overlay
                int w1 = menuSprite.getFrameWidth(1);
                int h1 = menuSprite.getFrameHeight(1);
                // drawRGB with alpha processing reads each int as ARGB, so the 0x88 top byte lets
                // the row show through. The strip is four pixels narrower than frame 1 and starts
                // at x 28.
                int[] buffer = new int[(w1 - 4) * h1];
                for (int idx = buffer.length - 1; idx >= 0; idx--) {
                    buffer[idx] = 0x88225555;
                }
                Game.graphics.drawRGB(buffer, 0, w1 - 4, 28, y - 2, w1 - 4, h1, true);
            }
            if (linkEntry) {
                // The link icon is decoded from the pack once and cached for later rows and
                // frames.
                if (levelImage == null) {
                    byte[] bytes = (byte[])ResourceLoader.readPackBytes("/28", 1);
                    levelImage = Image.createImage(bytes, 0, bytes.length);
                }
                Game.graphics.drawImage(levelImage, 2, y + 3, 0);
            }
            // A type 17 row also draws string 40 near the bottom of the screen.
            if (item[0] == 17) {
                TextRenderer.getFontA().setPalette(0);
                TextRenderer.getFontA().drawText(Game.graphics, Game.getString(40), ScreenLayout.centerX, 315, 33);
            }
            y += rowSpacing;
        }
        // Scroll arrows appear only when the menu is not open.
        if (!Game.menuOpen) {
            HudRenderer.drawUpArrow(TEXT_CENTER_X, top - rowSpacing / 3 - 6);
            HudRenderer.drawDownArrow(TEXT_CENTER_X, top + listHeight + rowSpacing / 3);
        }
        // The HUD reads the current record's bytes 3 and 4 on each redraw.
        Hud.show(getCurrentRecord()[3], getCurrentRecord()[4]);
        Hud.draw();
    }

    public static void drawSelector(int x, int y) {
        menuSprite.drawFrame(Game.graphics, 0, x, y, 0);
        menuSprite.getFrameWidth(1);
        menuSprite.getFrameHeight(1);
    }

    /**
     * The highlight is frame 0 with frame 1 over it, both 6 pixels right of the plain selector.
     */
    public static void drawHighlight(int x, int y) {
        menuSprite.drawFrame(Game.graphics, 0, x + 6, y, 0);
        menuSprite.drawFrame(Game.graphics, 1, x + 6, y, 0);
    }

    /**
     * Draws in layers: a black fill of the 240 by 320 screen, tile frame 0 at y 64, frame 2 at the
     * origin, then frame 1 at y 64 on top of the others.
     */
    public static void drawBackground() {
        Game.setColor(0);
        Game.fillRect(0, 0, 240, 320);
        tileSprite.drawFrame(Game.graphics, 0, 0, 64, 0);
        drawOverlayFrame();
        tileSprite.drawFrame(Game.graphics, 1, 0, 64, 0);
    }

    private static void drawOverlayFrame() {
        tileSprite.drawFrame(Game.graphics, 2, 0, 0, 0);
    }

    public static void fillOverlay(int color) {
        fillOverlayWith(color, 16);
    }

    /**
     * Reallocates only when the side length changes or the buffer was cleared, and refills only
     * when the first pixel differs from color, which works because each fill covers the whole
     * buffer. A new array is all zeros, so color 0 right after allocation skips the loop and is
     * already in place.
     */
    public static void fillOverlayWith(int color, int size) {
        if (overlayPixels == null || overlaySize != size) {
            overlayPixels = new int[size * size];
            overlaySize = size;
        }
        if (overlayPixels[0] != color) {
            for (int n = 0; n < overlayPixels.length; n++)
                overlayPixels[n] = color;
        }
    }

    /**
     * After this, drawOverlayTiled needs another fill before it is used.
     */
    public static void clearOverlay() {
        overlayPixels = null;
    }

    public static void drawOverlayRect(int x, int y, int width, int height) {
        drawOverlayTiled(x, y, width, height, 16);
    }

    /**
     * Needs overlayPixels filled at tileSize by fillOverlayWith, since each tile reads tileSize
     * squared pixels from it.
     */
    public static void drawOverlayTiled(int x, int y, int width, int height, int tileSize) {
        int clipX = Game.getClipX();
        int clipY = Game.getClipY();
        int clipWidth = Game.getClipWidth();
        int clipHeight = Game.getClipHeight();
        // Narrows the clip to the overlap of the current clip and the rectangle, so tiles at the
        // right and bottom edges are cut off. For example, clip 0,0,240,320 and rectangle
        // 100,50,40,20 give clip 100,50,40,20 and six tiles, at x 100, 116 and 132 and y 50 and
        // 66.
        Game.setClip((x > clipX) ? x : clipX, (y > clipY) ? y : clipY, ((x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - ((x > clipX) ? x : clipX),
                ((y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - ((y > clipY) ? y : clipY));
        int tileX = x;
        while (tileX < width + x) {
            int tileY = y;
            while (tileY < height + y) {
                Game.graphics.drawRGB(overlayPixels, 0, tileSize, tileX, tileY, tileSize, tileSize, true);
                tileY += tileSize;
            }
            tileX += tileSize;
        }
        // The caller's clip is restored.
        Game.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a box centred on x 120 as wide as frame 18: a black fill of the given height, frame 18
     * on the top and bottom edges, side lines that reach half a frame height below the bottom, and
     * frame 19 at mid-height on each side.
     */
    public static void drawPanel(int top, int height) {
        int halfWidth = bgSprite.getFrameWidth(18) >> 1;
        int halfHeight = bgSprite.getFrameHeight(18) >> 1;
        Game.setColor(0);
        Game.fillRect(120 - halfWidth, top, halfWidth << 1, height);
        bgSprite.drawFrame(Game.graphics, 18, 120, top, 0);
        bgSprite.drawFrame(Game.graphics, 18, 120, top + height, 0);
        Game.setColor(3577169);
        Game.drawLine(120 - halfWidth, top, 120 - halfWidth, top + height + halfHeight);
        Game.drawLine(120 + halfWidth, top, 120 + halfWidth, top + height + halfHeight);
        bgSprite.drawFrame(Game.graphics, 19, 120 - halfWidth, top + (height >> 1), 0);
        bgSprite.drawFrame(Game.graphics, 19, 120 + halfWidth + 1, top + (height >> 1), 1);
    }

    /**
     * Skips the root type 10. The title sits at y 46 in an open menu and at 135 otherwise, and its
     * string is placed 9 pixels lower.
     */
    public static void drawTitle(int x) {
        if (getCurrentType() == 10)
            return;
        int n = Game.menuOpen ? 46 : 135;
        Game.setColor(0);
        // Title ids 61 and 210 get frame 16 and wrapped text; for example, record 57 stores -46,
        // which masks to 210.
        int frame = (getCurrentRecord()[2] == 61 || (getCurrentRecord()[2] & 255) == 210) ? 16 : 17;
        bgSprite.drawFrame(Game.graphics, frame, 120, n, 0);
        String str = Game.getString(getCurrentRecord()[2] & 255);
        n = n + 9;
        if (getCurrentRecord()[2] == 61 || (getCurrentRecord()[2] & 255) == 210) {
            TextBox.drawWrappedText(str, TextRenderer.getFontA(), 0, null, 0, -1, x, n, 220, 320, 3);
        } else {
            TextRenderer.drawText(0, str, x, n, 3);
        }
    }
}
