/**
 * Quiz screen driven through runAction. state 0 waits for the progress bar, 2 plays, 1 and 3 pause
 * before reporting a win or a loss, and 4 ends the round. All fields are static, so they persist
 * until release clears them.
 */
public final class StoryScreen implements ScreenLayout {

    private static int state;
    private static int subState;

    /** Index of the current level (0-100). */
    private static int levelIndex;

    private static int timer;

    /** Player's score for correctly answered questions. */
    private static int stage;

    /** Preserves level progress between rematches. */
    private static int lastLevel = -1;

    /** Index of the correct answer in the shuffled options array. */
    private static byte answerIndex;

    /** Currently highlighted option (0-3). */
    private static byte cursor;

    /** True after the player has selected an answer. */
    private static boolean choiceMade;

    private static SpriteSheet background;
    private static Sprite sprite;

    /** Question/answer strings loaded from resources. Layout (per level i, 0-100):
     *  texts[4*i]   = question for level i
     *  texts[4*i+1..4*i+3] = 3 wrong answers for level i
     *  texts[408+i] = correct answer for level i
     */
    private static String[] texts;

    /** Shuffled answer options for the current level. */
    private static String[] options;

    /** Pixel width of each option text (used for horizontal scrolling). */
    static int[] textWidths = new int[4];

    /** Horizontal scroll offset per option (for long text overflow). */
    static int[] scrollOffsets = new int[4];

    // -- Rendering -------------------------------------------------------------

    private static void render() {
        drawBackground();
        switch (state) {
            case 2:
                drawLevelIntro();
                drawOptions();
                break;
        }
    }

    /** Draws the highlight rectangle behind the option the player is hovering. */
    private static void drawHighlight() {
        // Rows are 20 px apart and the panel top is 220 + 20 * cursor. For cursor 2 it spans y
        // 260-280, around the row text drawn from y 266.
        GraphicsUtil.drawTiledPanel(9, 230 + 20 * cursor - 10, 212, 20);
    }

    /**
     * Draws the question text and the character sprite in the upper portion.
     * Once the sprite's animation 1 has finished, switches it back to animation 0.
     */
    private static void drawLevelIntro() {
        GraphicsUtil.drawTiledPanel(10, 42, Minigame.getBackgroundImage().getFrameWidth(3), Minigame.getBackgroundImage().getFrameHeight(3) - 2);

        // Draw the question text wrapped inside the panel
        String question = texts[levelIndex * 4];
        new StringBuffer().append("").append(levelIndex);
        TextBox.drawWrapped(question, TextRenderer.getFontE(), 1, 14, 57, 156, 156, 4, false, true);
        TextBox.setWrap(false);

        // When animation 1 has finished, switch back to animation 0
        if (sprite.animation == 1 && sprite.isAnimationDone()) {
            sprite.setAnimation(0, -1);
        }
        sprite.draw();
    }

    /** Draws all 4 answer options, highlighting the currently hovered one. */
    private static void drawOptions() {
        GraphicsUtil.drawTiledPanel(10, 218, Minigame.getBackgroundImage().getFrameWidth(2) + 4, Minigame.getBackgroundImage().getFrameHeight(2) - 2);

        for (int i = 0; i < 4; i++) {
            // Only the hovered row can scroll. Other rows are clipped to a 199 px wide box, so
            // long text is cut off.
            if (cursor == i) {
                drawHighlight();
                drawOptionText(i);
            } else {
                // Plain text for non-hovered options
                GraphicsUtil.push();
                Game.graphics.setClip(18, 226 + i * 20, 199, 90);
                TextRenderer.getFontE().setPalette(1);
                TextRenderer.getFontE().drawText(Game.graphics, (i + 1) + ". " + options[i], 18, 226 + i * 20, 20);
                GraphicsUtil.pop();
            }
        }
    }

    /** Draws hovered option with horizontal scrolling if text overflows the button. */
    private static void drawOptionText(int i) {
        String text = options[i];

        // Lazy-calculate pixel width (9px per character)
        if (textWidths[i] == 0) {
            textWidths[i] = text.length() * 9;
        }

        Game.graphics.setClip(18, 226, 199, 90);
        int x = 18;
        // Text wider than the 199 px box scrolls. scrollOffsets counts frames and is halved, so
        // the text moves 1 px every two frames. Example: 30 characters is 270 px. The text slides
        // while scroll is 0-70, holds at x = -53 with its end visible while scroll is 71-80, then
        // jumps back to x = 18.
        if (textWidths[i] > 199) {
            int scroll = scrollOffsets[i] >> 1;
            if (textWidths[i] - scroll > 199) {
                scrollOffsets[i]++;
                x = 18 - scroll;
            } else if (textWidths[i] - scroll > 189) {
                scrollOffsets[i]++;
                x = 18 - (textWidths[i] - 199);
            } else {
                scrollOffsets[i] = 0;
                x = 18;
            }
        }

        // The number prefix is drawn under the wider clip first. The clip is then narrowed to
        // start at x 27, so the scrolled answer never paints over "1. ".
        TextRenderer.getFontE().drawText(Game.graphics, (i + 1) + ". ", 18, 226 + i * 20, 20);
        Game.graphics.setClip(27, 226, 189, 90);
        TextRenderer.getFontE().drawText(Game.graphics, text, x + 10, 226 + i * 20, 20);
        // Restores the full 240x320 clip, because this path does not use push/pop like the other
        // rows.
        Game.graphics.setClip(0, 0, 240, 320);
    }

    private static void drawBackground() {
        Game.setColor(0);
        Game.graphics.fillRect(0, 0, 240, 320);
        background.drawFrame(Game.graphics, 1, 0, 0, 0);
    }

    /**
     * Only the won and lost states arm the countdown that update decrements by Game.frameTime
     * before reporting the result.
     */
    private static void setState(int s) {
        state = s;
        switch (s) {
            case 1:
            case 3:
                timer = 1000;
                break;
        }
    }

    // -- Update ----------------------------------------------------------------

    private static void update() {
        switch (state) {
            case 0: // INIT: wait for progress bar
                if (Minigame.progressBar.isAnimationDone()) {
                    setState(2);
                }
                break;
            case 1: // ROUND WON: brief pause, then end
            case 3: // ROUND LOST: brief pause, then end
                timer -= Game.frameTime;
                if (timer < 0) {
                    boolean hasWon = state == 1;
                    Minigame.setWon(hasWon);
                    timer = 6000;
                    Minigame.setTimer(0, false);
                    // State 4 is handled on the next tick, which calls Minigame.endRound and
                    // leaves the screen in state -1.
                    setState(4);
                    return;
                }
                break;
            case 2: // PLAYING
                switch (subState) {
                    case 0: // waiting for player answer
                        if (sprite != null) {
                            sprite.update(Game.frameTime);
                        }
                        // handleInput sets choiceMade for right and wrong answers alike, so each
                        // question takes exactly one answer.
                        if (choiceMade) {
                            subState = 1;
                        }
                        break;

                    case 1: // answer given: wait before the next question
                        if (Minigame.isActionButtonDone()) {
                            // lastLevel records the answered level so that a later enter
                            // continues after it.
                            lastLevel = levelIndex;
                            // Advance to the next level, wrapping back to 0
                            levelIndex++;
                            // There are 101 levels, 0-100, matching the texts layout.
                            if (levelIndex >= 101) {
                                levelIndex = 0;
                            }
                            cursor = 0;
                            loadLevel();
                            subState = 0;
                        }
                        break;
                }

                // Time's up -> round over
                if (state != 3 && state != 1 && Minigame.getTimeLeft() <= 0L && !GameStatus.inTutorial) {
                    Minigame.hideActionButton();
                    setState(1);
                    return;
                }
                break;

            case 4: // END
                Minigame.endRound();
                setState(-1);
                return;
        }
    }

    // -- Input -----------------------------------------------------------------

    private static void handleInput() {
        switch (state) {
            case 2: // PLAYING
                switch (subState) {
                    case 0: { // waiting for player choice
                        int key = Game.getKey();
                        switch (key) {
                            case 11:
                            case 5:
                                // SELECT -> confirm answer
                                if (cursor == answerIndex) {
                                    Minigame.resetActionButton();
                                    stage++;
                                    Minigame.setBonusScore(stage);
                                } else {
                                    Minigame.triggerAction();
                                }
                                choiceMade = true;
                                break;
                            case 14:
                            case 12:
                            case 2:
                                // DOWN
                                cursor++;
                                // cursor wraps within 0-3, one value per option.
                                if (cursor >= 4) {
                                    cursor = 0;
                                    return;
                                }
                                break;

                            case 10:
                            case 8:
                            case 1:
                                // UP
                                cursor--;
                                if (cursor < 0) {
                                    cursor = 3;
                                    return;
                                }
                                break;
                        }
                        break;
                    }
                }
                break;
        }
    }

    // -- Script events ---------------------------------------------------------

    public static void runAction(int action) {
        switch (action) {
            case 0:
                break;

            case 1: // LOAD
                // advanceScript returning false is taken to mean loading has finished, and only
                // then are the fields initialised.
                if (!ResourceLoader.advanceScript()) {
                    enter();
                    ResourceLoader.resetCache();
                }
                return;

            case 2: // SETUP: round timer and bonus
                // Hard mode gets 60000 timer units instead of 45000.
                if (Config.isHardMode()) {
                    Minigame.setTimer(60000, true);
                } else {
                    Minigame.setTimer(45000, true);
                }
                Minigame.setBonusEnabled(true);
                return;

            case 3: // TICK
                update();
                return;

            case 4: // INPUT
                handleInput();
                return;

            case 5: // RENDER
                render();
                return;

            case 6: // DESTROY
                release();
                return;

            case 7: // RESET
                if (GameStatus.inTutorial) {
                    Sound.stopAll();
                    GameStatus.goToStep(0);
                    Sound.playSfx(0);
                }
                Minigame.hideActionButton();
                Minigame.setBonusScore(0);
                release();
                break;

            default:
                return;
        }

        // Actions 0 and 7 continue here and queue this screen's resources for loading.
        {
            byte[] stepTypes = {8};
            String[] packNames = {"/17"};
            int[] stepParams = {3};
            ResourceLoader.startPack(18);
            ResourceLoader.startScript(stepTypes, packNames, stepParams, 2);
        }
        Minigame.setTimer(0, false);
    }

    // -- Level management ------------------------------------------------------

    /**
     * Generates a new shuffled set of answer options for the current level.
     * options[0..2] = decoy answers, options[3] = correct answer.
     * Then shuffles them so the correct one lands at a random position.
     */
    private static void loadLevel() {
        // Copy the three wrong answers for the current level
        for (int i = 0; i < 3; i++) {
            // Wrong answers for level i sit at 4*i+1 to 4*i+3, and correct answers start at 408.
            // For level 100 the reads are 401-403 and 508, so texts needs at least 509 entries.
            options[i] = texts[levelIndex * 4 + 1 + i];
        }

        // The correct answer is stored at 408 + level
        options[3] = texts[408 + levelIndex];

        // The correct answer is at index 3 before shuffling
        answerIndex = 3;

        // answerIndex must be 3 before the shuffle, because shuffleOptions moves it along swap by
        // swap.
        shuffleOptions(options);

        // Reset scroll state for all options
        scrollOffsets[3] = 0;
        scrollOffsets[2] = 0;
        scrollOffsets[1] = 0;
        scrollOffsets[0] = 0;
        textWidths[3] = 0;
        textWidths[2] = 0;
        textWidths[1] = 0;
        textWidths[0] = 0;

        choiceMade = false;
    }

    /**
     * Randomly swaps array elements to shuffle the options.
     * Tracks where the correct answer (previously at index 3) ends up.
     */
    private static void shuffleOptions(String[] arr) {
        for (int i = 0; i < arr.length; i++) {
            String temp = arr[i];
            GraphicsUtil.randomRange(0, 10);
            int r = Game.hashStep(GraphicsUtil.randomRange(0, 10));
            // arr.length - 1 << 8 parses as (arr.length - 1) << 8. 2560 equals 10 << 8, so the
            // value is divided by 10 and multiplied by 3 in 8-bit fixed point before being rounded
            // to an index.
            r = Game.fixedMul(Game.fixedDiv(r, 2560), arr.length - 1 << 8);

            // Map swap index into valid range
            int swapIdx = Game.fixedToInt(Game.fixedRound(r));

            // Track where the correct answer moved
            if (i == answerIndex) {
                answerIndex = (byte) swapIdx;
            } else if (swapIdx == answerIndex) {
                answerIndex = (byte) i; // current i held the correct answer
            }

            arr[i] = arr[swapIdx];
            arr[swapIdx] = temp;
        }
    }

    // -- Lifecycle -------------------------------------------------------------

    /** Frees resources when leaving the screen. */
    private static void release() {
        background = null;
        texts = null;
        options = null;
        sprite = null;
        // Only subState is reset here; enter sets state.
        subState = 0;
    }

    /**
     * Initializes state and resources.
     * Continues from lastLevel if replaying, or starts at a random level.
     */
    private static void enter() {
        if (Game.cachedImage != null) {
            Game.cachedImage = null;
        }

        // release does not clear lastLevel, so after a level has been finished, re-entering
        // continues from the following level instead of a random one.
        if (lastLevel == -1) {
            levelIndex = GraphicsUtil.randomRange(0, 101);
        } else {
            levelIndex = (lastLevel + 1) % 101;
        }
        stage = 0;
        cursor = 0;

        // Load assets
        background = (SpriteSheet) ResourceLoader.findCached("/17", 1);
        texts = (String[]) ResourceLoader.findCached("/17", 2);
        options = new String[4];

        // Character sprite
        sprite = new Sprite();
        sprite.setSheet(Minigame.getPlayerSprite().sheet);
        // Starts animation 1, which drawLevelIntro replaces with animation 0 once it ends.
        sprite.setAnimation(1, 1);
        sprite.setPosition(200, 160);

        loadLevel();
        // Assigned directly rather than through setState, since state 0 needs no timer.
        state = 0; // INIT
        subState = 0;
    }
}
