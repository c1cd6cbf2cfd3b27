/**
 * A text menu driven by update() once per frame through the static state field. State 0 loads the
 * string array for the chapter on top of the menu stack and falls straight into state 1 in the
 * same call. State 1 draws the message that optionGrid picks for the chapter and cursor, and key
 * 19 either leaves through state 2 or, during a minigame round, ends the game and goes back two
 * menus. isDone moves a paused minigame into state 3, which shows the one message for the current
 * mode until key 19 resumes play. All state is static and is cleared in the same way on each exit.
 */
public final class LevelMenu implements ScreenLayout
{
    /**
     * 0 loads strings, 1 shows the menu, 2 closes it and 3 shows the in-round text.
     */
    private static int state;
    private static SpriteSheet screen;
    private static String[] messages;
    private static int chapter = 0;
    private static int cursor = 0;
    /**
     * Holds the key code that isDone checks, not a delay.
     */
    private static int repeatDelay;
    public static boolean finished;
    private static boolean needsReset;
    public static boolean paused;
    /**
     * One row per chapter, and each entry indexes messages. A row's length sets the cursor range,
     * so chapters 3 and 5 have a single option.
     */
    private static final int[][] optionGrid = 
    {
        { 0, 2, 1, 3 },
        { 4, 5, 7, 8 },
        { 9, 10, 11, 12 },
        { 13 },
        { 16, 17, 14, 15 },
        { 18 }
    };

    public LevelMenu()
    {
    }

    static void update()
    {
        int optionIdx = 0;
        SpriteSheet sheet = Game.getSpriteSheet();
        switch (state)
        {
            default:
                break;

            case 0: // '\0'
                // Reads the cursor of the topmost menu-stack level.
                chapter = MenuScreen.stackCursors[-1 + MenuScreen.stackDepth];
                loadStrings();
                Hud.show(-1, 2);
                state = 1;
                needsReset = false;
                // Runs state 1 at once so the menu appears on the same frame.
                update();
                break;

            case 1: // '\001'
                if (Game.isKeyDown(19))
                {
                    state = 2;
                    // Inside a round the menu closes completely and returns before anything is
                    // drawn.
                    if (Minigame.isRoundActive())
                    {
                        Game.endGame();
                        chapter = 0;
                        cursor = 0;
                        state = 0;
                        messages = null;
                        if (screen != null)
                            screen.release();
                        screen = null;
                        TextBox.reset();
                        MenuScreen.goBack();
                        MenuScreen.goBack();
                        return;
                    }
                }
                MenuScreen.getBackgroundSheet().drawFrame(Game.graphics, 4, 0, 0, 0);
                optionIdx = getOptionIndex();
                drawMenuItem(optionIdx);
                sheet.drawFrame(Game.graphics, 1, 0, 0, 0);
                sheet.drawFrame(Game.graphics, 1, 240, 0, 1);
                drawHeader();
                Hud.draw();
                Game.needsRedraw = true;
                break;

            // Draws one last frame, resets every field and goes back one menu, so the next open
            // starts again at state 0.
            case 2: // '\002'
                MenuScreen.drawBackground();
                drawHeader();
                chapter = 0;
                cursor = 0;
                state = 0;
                messages = null;
                if (screen != null)
                    screen.release();
                screen = null;
                TextBox.reset();
                MenuScreen.goBack();
                break;

            case 3: // '\003'
                if (messages == null)
                {
                    // Loads only the current mode's message into messages[0], which
                    // drawMenuItem(0) reads.
                    messages = loadText(Minigame.keyCodeToSlot(Minigame.buttonToKeyCode(Minigame.gameMode)));
                    Hud.show(-1, 2);
                    Minigame.pauseTimer();
                }
                if (Game.needsRedraw)
                {
                    drawMenuItem(0);
                    Hud.show(-1, 2);
                    Hud.draw();
                }
                // Leaving undoes what isDone and state 3 set: it clears finished, unlocks input,
                // re-enables minigame input and resumes the timer.
                if (Game.isKeyDown(19))
                {
                    finished = false;
                    messages = null;
                    Game.inputLocked = false;
                    chapter = 0;
                    cursor = 0;
                    state = 0;
                    if (screen != null)
                        screen.release();
                    screen = null;
                    TextBox.reset();
                    Hud.show(-2, -1);
                    Minigame.setAcceptingInput(true);
                    Minigame.resumeTimer();
                }
                break;
        }
    }

    public static void setPaused(boolean p)
    {
        setPausedFor(p, 7);
    }

    private static void setPausedFor(boolean p, int k)
    {
        repeatDelay = k;
        paused = p;
    }

    public static boolean isDone()
    {
        // When paused and the stored key is down, this switches to state 3. finished then stays
        // true until state 3 exits, so minigame input stays off meanwhile.
        if (Game.isKeyDown(repeatDelay) && paused)
        {
            finished = true;
            state = 3;
        }
        Minigame.setAcceptingInput(!finished);
        return finished;
    }

    private static void drawMenuItem(int optionIdx)
    {
        TextBox.showText(messages[optionIdx], TextRenderer.getFontE(), 1, 120, 82 + 84, 80 + 80, 80 + 80, 3, 2, true, false);
        if (needsReset)
        {
            Sound.stopAll();
            needsReset = false;
        }
        MenuScreen.drawPanel(80, 80 + 80);
        // In a round the cursor is synced from the game instead, and no arrows are drawn.
        if (Minigame.isRoundActive())
        {
            TextBox.pollInput(false);
            return;
        } else
        {
            int input;
            // Input 1 moves down and -1 moves up, clamped to 0 through the row length minus 1.
            if ((input = TextBox.pollInput(true)) == 1)
            {
                if (cursor < -1 + optionGrid[chapter].length)
                    cursor++;
            } else
            if (input == -1)
            {
                if (cursor > 0)
                    cursor--;
            }
        }
        // The arrows show only while there are options above or below the cursor.
        if (!paused)
        {
            if (cursor > 0)
                HudRenderer.drawUpArrow(120, 65);
            if (cursor < -1 + optionGrid[chapter].length)
                HudRenderer.drawDownArrow(120, 256);
        }
    }

    private static void drawHeader()
    {
        if (Minigame.isRoundActive())
        {
            TextRenderer.drawText(3, Game.getString(55), 120, 5, 17);
        } else
        {
            // Chapter titles start at string 158, so chapter 2 uses 162.
            TextRenderer.drawText(3, Game.getString(158 + chapter), 120, 5, 17);
        }
        int option = Minigame.getGroup(chapter)[cursor];
        // The option's name line is skipped for key codes 151 and 156.
        if (Minigame.buttonToKeyCode(option) != 151 && Minigame.buttonToKeyCode(option) != 156)
            TextRenderer.drawText(3, Game.getString(Minigame.buttonToKeyCode(option)), 120, 21, 17);
    }

    private static void loadStrings()
    {
        // The array is always read under the "/EN" locale, and the previous locale is restored
        // afterward.
        Game.setLocale("/EN");
        messages = ResourceLoader.readStringArray(3);
        Game.restoreLocale();
    }

    private static int getOptionIndex()
    {
        if (Minigame.isRoundActive())
            cursor = Minigame.slotOf(Minigame.gameMode, Minigame.currentGroup);
        return optionGrid[chapter][cursor];
    }

    private static String[] loadText(int slot)
    {
        Game.setLocale("/EN");
        String all[] = ResourceLoader.readStringArray(3);
        // Wrapped in a one-element array so drawMenuItem can index it with 0.
        String sub[] = new String[1];
        sub[0] = all[slot];
        Game.restoreLocale();
        return sub;
    }

}
