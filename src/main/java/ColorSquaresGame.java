/**
 * Four sides share a board of four 4x4 quadrants: 0 top-left, 1 top-right, 2 bottom-right, 3
 * bottom-left. A side index doubles as its colour. Each round one colour counts, and a side scores
 * when its selection equals currentColor. The first side to reach ten points decides the game.
 */
public final class ColorSquaresGame implements ScreenLayout {

    private static boolean redraw = false;
    private static boolean won = false;
    private static int pulseOffset = 1;

    private static int timer;

    /** Per-difficulty pairs of round duration and spawn chance. */
    private static int[] sequences;

    /** Sides that reached ten points, in the order they reached it. */
    public static int[] winners = {-1, -1, -1};

    /** Score per side: [0]=player, [1-3]=enemies. */
    private static int[] squareCounts = {0, 0, 0, 0};

    /** Coordinate pairs where the four scores are drawn. */
    private static int[] boardPositions;

    /** Current selection per side: side -> selected color, or -1 if none. */
    private static int[] selections = {-1, -1, -1, -1};

    /** Per-side flags: [0]=was revealed this round, [1]=permanent done flag. */
    private static boolean[][] marked = {{false, false}, {false, false}, {false, false}, {false, false}};

    private static long roundDuration = 1200L;
    private static int spawnChance = 22;

    /** The color that counts this round (0-3). */
    private static int currentColor = 3;

    /* LAYOUT CONSTANTS - board position and cell size */

    /** Board origin Y offset. */
    static int boardY = 54;

    /** Board origin X offset. */
    static int boardX = 9;

    /** Height of each cell in pixels. */
    static int cellHeight = 21;

    /** Width of each cell in pixels. */
    static int cellWidth = 28;

    /**
     * 2D grid of square visibility per side.
     * Dimensions: [4 sides][16 cells] - 4x4 board flattened.
     * Index 0=player, 1=enemy1, 2=enemy2, 3=enemy3.
     */
    private static boolean[][] squares;

    private static int state;
    private static int subState;

    /** Sprite sheet for square rendering. */
    private static SpriteSheet squareSprite;

    /** Separate sprite sheet for the result display. */
    private static SpriteSheet counterSprite;

    /** Animated player sprite. */
    private static Sprite view;

    /** Ticks since last draw (for player selection highlight timing). */
    static int frameCount = 0;

    /** Whether the selected side is drawn on the next call (toggles to blink it). */
    static boolean needsRedraw = true;

    /** Frames between each redraw of the player side (animation speed). */
    static int frameLimit = 4;

    /** Current step of the board-reveal animation (0-64). */
    static int step = 0;

    /** System time when the current round started (for duration tracking). */
    static long lastRoundStart = 0L;

    /** Number of opponent spawn rolls made. */
    static int attempts = 0;

    /**
     * Per-cell flag that drawBoard clears to skip the player's chosen side; it is set back to true
     * after every cell.
     */
    private static boolean drawPending = true;

    // -- Rendering -------------------------------------------------------------

    private static void draw() {
        // update sets Game.needsRedraw every tick, so the full board is normally redrawn each frame,
        // and drawSquares adds the blinking selection on top.
        if (Game.needsRedraw) {
            Minigame.setLayout(0, 6);
            squareSprite.drawFrame(Game.graphics, 0, 0, 16, 0);
            squareSprite.drawFrame(Game.graphics, 1, 0, 20, 0);

            drawBoard();

            if (!GameStatus.inTutorial) {
                TextRenderer.getFontE().setPalette(1);
                TextRenderer.getFontE().drawText(Game.graphics, "Select the area with the more\ncolored squares", 120, 53, 3);
                TextRenderer.getFontE().drawText(Game.graphics, "Player", 44, 306, 3);
                TextRenderer.getFontE().drawText(Game.graphics, "Opponents", 161, 298, 3);
            }
        }

        drawSquares();

        switch (state) {
            case 2:
                drawResult();
                break;
        }
    }

    /**
     * Blinks the squares of the side the player selected by drawing them on every other call.
     * While redraw is set they are drawn in the current target color.
     */
    private static void drawSquares() {
        // frameCount only counts while the player has a selection, and setSubState resets it.
        if (frameCount > frameLimit) {
            drawPending = true;
            needsRedraw = true;
        }
        if (selections[0] != -1) {
            int offsetX = 0;
            int offsetY = 0;

            switch (selections[0]) {
                case 1:
                    offsetX = cellWidth * 4;
                    offsetY = 0;
                    break;
                case 2:
                    offsetX = cellWidth * 4;
                    offsetY = cellHeight * 4;
                    break;
                case 3:
                    offsetX = 0;
                    offsetY = cellHeight * 4;
                    break;
            }

            // needsRedraw flips on each call, so the selected side appears only on every other
            // frame and blinks.
            if (needsRedraw) {
                for (int i = 0; i < 16; i++) {
                    if (squares[selections[0]][i]) {
                        // Same cell placement as drawBoard.
                        drawSquare(
                            redraw ? currentColor : selections[0],
                            i % 4 * cellWidth + offsetX + boardX,
                            i / 4 * cellHeight + offsetY + boardY + 20
                        );
                    }
                }
                needsRedraw = false;
            } else {
                needsRedraw = true;
            }
            frameCount++;
        }
    }

    private static void setColor(int c) {
        currentColor = c;
    }

    private static void setSubState(int s) {
        frameCount = 0;
        subState = s;
    }

    private static void update() {
        // The Minigame timer is kept off. Round length is measured against lastRoundStart and
        // roundDuration instead.
        Minigame.stopTimer();
        Game.needsRedraw = true;

        switch (state) {
            case 0: // INIT: wait while paused
                if (GameStatus.paused) {
                    break;
                }
                if (GameStatus.inTutorial) {
                    generateSquares();
                    setState(5);
                } else {
                    setState(2);
                }
                break;

            case 1: // ROUND WON
            case 3: // ROUND LOST
                timer -= Game.frameTime;
                if (timer < 0) {
                    boolean hasWon = state == 1;
                    Minigame.setWon(hasWon);
                    timer = 6000;
                    Minigame.hideActionButton();
                    setState(6);
                    // Minigame's score slots receive sides 0, 3, 2, 1, going round the board
                    // anticlockwise from top-left.
                    int[] scores = Minigame.getScores();
                    scores[0] = squareCounts[0];
                    scores[1] = squareCounts[3];
                    scores[2] = squareCounts[2];
                    scores[3] = squareCounts[1];
                }
                break;

            case 2: // MAIN GAMEPLAY
                view.update(Game.frameTime);
                if (view.isAnimationDone()) {
                    view.setAnimation(0, 1);
                }

                switch (subState) {
                    case 0: // START ROUND
                        // A new round clears choices, deals a fresh board and drops only the
                        // per-round done flags, so sides that already reached ten stay excluded.
                        roundDuration = sequences[Config.level * 2];
                        spawnChance = sequences[Config.level * 2 + 1];
                        clearSelections();
                        // The board was cleared at the end of the reveal; generateSquares only
                        // adds to cells already set.
                        generateSquares();
                        clearFirstFlags();
                        setSubState(1);
                        break;

                    case 1: // PLAYING: track selections, spawn opponents, check win
                        if (!GameStatus.inTutorial) {
                            maybeSpawn();
                        }
                        // Selections are cleared before the scoring loop below, so no points are
                        // given once time is up.
                        if (System.currentTimeMillis() - lastRoundStart > roundDuration) {
                            clearSelections();
                            clearSquares();
                            if (GameStatus.inTutorial) {
                            }
                            setSubState(2);
                        }

                        /* CHECK SELECTIONS: award a point to each side that picked
                           the current color, once per round */
                        for (int i = 0; i < 4; i++) {
                            // isDone stops a side scoring twice in a round, and for good once it
                            // is among the winners.
                            if (!isDone(i) && selections[i] == currentColor) {
                                squareCounts[i]++;
                                if (i == 0) {
                                    Minigame.setBonusScore(squareCounts[0]);
                                    view.setAnimation(2, 1);
                                }
                                if (squareCounts[i] >= 10) {
                                    // won stays true once winners[0] is filled. The game only ends
                                    // after the next reveal animation finishes.
                                    won = checkWinner(i);
                                }
                                /* Mark as done for this round */
                                markDone(i, true, false);
                            }
                        }
                        break;

                    case 2: // REVEAL ANIMATION: fill and then clear the board
                        // With pulseOffset 1 the reveal runs steps 0-65 and ends on the 67th tick.
                        // Only winners[0] decides the result: the player wins only if side 0
                        // reached ten first.
                        if (step > 64 + pulseOffset) {
                            if (won) {
                                if (winners[0] == 0) {
                                    setState(1);
                                } else {
                                    setState(3);
                                }
                                break;
                            }
                            step = 0;
                            clearSquares();
                            drawCurrentColor();
                            lastRoundStart = System.currentTimeMillis();
                            redraw = false;
                            // Until loading finishes or a save exists, subState stays 2 and the
                            // reveal animation repeats.
                            if (Minigame.progressBar.isAnimationDone() || GameStatus.inTutorial) {
                                setSubState(0);
                            }
                        } else {
                            revealSquare(step);
                            step++;
                            // redraw makes drawBoard and drawSquares paint every square in
                            // currentColor during the reveal.
                            redraw = true;
                            drawBoard();
                        }
                        break;
                }
                break;

            case 5: // IN-GAME MODE
                if (GameStatus.inTutorial) {
                    if (GameStatus.readButtons() == 128) {
                        setSubState(1);
                        GameStatus.nextTutorialStep();
                        GameStatus.nextTutorialStep();
                        break;
                    }
                    if (frameCount > frameLimit) {
                        if (selections[0] == 0) {
                            selections[0] = -1;
                            GameStatus.nextTutorialStep();
                        } else if (selections[0] != -1) {
                            selections[0] = -1;
                            GameStatus.onWrong();
                        }
                        break;
                    }
                } else {
                    setState(0);
                }
                break;

            case 6: // END
                Minigame.endRound();
                setState(-1);
                break;
        }

        if (GameStatus.inTutorial && !GameStatus.paused) {
            GameStatus.getMessageBox().scrollTo(0);
        }
    }

    private static void clearWinners() {
        winners[0] = -1;
        winners[1] = -1;
        winners[2] = -1;
    }

    // -- Input -----------------------------------------------------------------

    private static void readInput() {
        int key = Game.getKey();
        if (GameStatus.paused) {
            return;
        }
        // The player may choose once per round and only while subState is 1; clearSelections opens
        // the choice again.
        if (subState == 1 && selections[0] == -1) {
            if (key < 0) {
                return;
            }
            if (key == 7) {
                System.out.println("UNO");
                setSelection(0, 0);
            } else if (key == 9) {
                setSelection(0, 1);
            } else if (key == 13) {
                setSelection(0, 3);
            } else if (key == 15) {
                setSelection(0, 2);
            } else {
                return;
            }
            // Feedback appears at the centre of the 240x320 screen: the action button for the
            // right side, the cue button otherwise.
            if (selections[0] == currentColor) {
                Minigame.triggerHitAt(120, 160);
            } else {
                Minigame.triggerActionAt(120, 160);
            }
            Game.needsRedraw = true;
            return;
        }
    }

    // -- Resource loading ------------------------------------------------------

    private static void loadSprites() {
        // counterSprite is loaded once and kept across resets; only unload drops it.
        if (counterSprite == null) {
            Game.openResource("/24");
            counterSprite = ResourceLoader.loadSpriteData(1, true);
            Game.closeResource();
        }
    }

    // -- Script events ---------------------------------------------------------

    public static void runAction(int action) {
        switch (action) {
            case 0:
                break;

            case 1: // LOAD
                // advanceScript returning false is taken to mean loading has finished, and only
                // then does init run.
                if (!ResourceLoader.advanceScript()) {
                    init();
                    ResourceLoader.resetCache();
                    return;
                }
                return;

            case 2:
                return;

            case 3: // TICK
                update();
                return;

            case 4: // INPUT
                readInput();
                return;

            case 5: // RENDER
                draw();
                return;

            case 6: // DESTROY
                unload();
                return;

            case 7: // RESET
                if (GameStatus.inTutorial) {
                    Sound.stopAll();
                    GameStatus.goToStep(0);
                    Sound.playSfx(0);
                }
                Minigame.hideActionButton();
                Minigame.setBonusScore(0);
                reset();
                break;

            case 9:
                Minigame.hideActionButton();
                return;

            default:
                return;
        }

        // Actions 0 and 7 continue here and queue this screen's resources for loading.
        byte[] stepTypes = {8};
        String[] packNames = {"/9"};
        int[] stepParams = {3};
        loadSprites();
        ResourceLoader.startPack(4);
        ResourceLoader.startScript(stepTypes, packNames, stepParams, 2);
    }

    // -- Lifecycle -------------------------------------------------------------

    private static void unload() {
        // After this the arrays are null, so reset does nothing until init allocates them again.
        winners = null;
        squareCounts = null;
        selections = null;
        marked = null;
        squares = null;
        counterSprite = null;
        view = null;
        squareSprite = null;
    }

    private static void init() {
        // New arrays hold 0, which would read as side 0 having won and side 0 being selected. The
        // reset call below sets winners and selections to -1, so it must follow.
        squares = new boolean[4][16];
        winners = new int[3];
        squareCounts = new int[4];
        selections = new int[4];
        marked = new boolean[4][4];

        if (Game.cachedImage != null) {
            Game.cachedImage = null;
        }

        clearSquares();

        squareSprite = (SpriteSheet) ResourceLoader.findCached("/9", 1);

        view = new Sprite();
        view.setSheet(squareSprite);
        view.setAnimation(0, 1);
        view.setPosition(24, 296);

        Minigame.setBonusEnabled(true);
        Minigame.setBonusScore(0);

        sequences = (int[]) ResourceLoader.findCached("/9", 2);
        boardPositions = squareSprite.getOffsets(0);

        reset();

        // With a save the first round starts at once, timed from now. Otherwise the reveal animation
        // loops until loading is done.
        if (GameStatus.inTutorial) {
            setSubState(0);
            lastRoundStart = System.currentTimeMillis();
        } else {
            setSubState(2);
        }
        setState(0);
    }

    private static void setState(int s) {
        state = s;
    }

    // -- Game logic ------------------------------------------------------------

    /**
     * Advances the board animation by one step.
     * Steps 0-15 fill sides 0 and 2, steps 16-31 fill sides 1 and 3,
     * then sides 0 and 2 are cleared, then sides 1 and 3 (shifted by pulseOffset).
     */
    private static void revealSquare(int step) {
        if (step < 16) {
            squares[0][step] = true;
            squares[2][step] = true;
            return;
        }
        if (step < 32) {
            squares[1][step - 16] = true;
            squares[3][step - 16] = true;
            return;
        }
        // With pulseOffset 1, step 32 changes nothing, steps 33-48 clear cells 0-15 of sides 0 and
        // 2, and steps 49-64 clear those of sides 1 and 3.
        if (step < 48 + pulseOffset && step >= 32 + pulseOffset) {
            squares[0][step - 32 - pulseOffset] = false;
            squares[2][step - 32 - pulseOffset] = false;
            return;
        }
        if (step < 64 + pulseOffset && step >= 32 + pulseOffset) {
            squares[1][step - 48 - pulseOffset] = false;
            squares[3][step - 48 - pulseOffset] = false;
        }
    }

    /**
     * Generates a new random board state.
     * Picks a random target color (forced to 0 in multiplayer).
     * Places a random number of squares for the target color,
     * then gives every other side fewer squares.
     */
    private static void generateSquares() {
        // The side matching the chosen colour gets the most squares, and every other side ends
        // with fewer.
        int color = GraphicsUtil.randomRange(0, 4);
        if (GameStatus.inTutorial) {
            color = 0;
        }
        System.out.println("c :" + color);
        currentColor = color;

        // Random count of squares for the target side (4-7)
        int n = GraphicsUtil.randomRange(4, 8);
        System.out.println("n :" + n);
        setColor(color);

        // Fill the target side with random cell picks
        while (countMarked(color) < n) {
            for (int i = 0; i < squares[color].length; i++) {
                if (1 == GraphicsUtil.randomRange(0, 2) && !squares[color][i]) {
                    squares[color][i] = true;
                }
            }
        }

        // Fill the other sides with fewer squares
        for (int i = 0; i < 4; i++) {
            // Each pass adds at most one square, so other sides stop at exactly n - extra. extra
            // is at least 1, so they hold at most n - 1, below the target side's n or more.
            int extra = GraphicsUtil.randomRange(1, n - 2);
            if (i != color) {
                while (countMarked(i) < n - extra) {
                    for (int j = 0; j < squares[i].length; j++) {
                        if (1 == GraphicsUtil.randomRange(0, 2)) {
                            if (!squares[i][j]) {
                                squares[i][j] = true;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /** Counts how many cells are marked (true) for the given side. */
    private static int countMarked(int side) {
        int count = 0;
        for (int i = 0; i < squares[side].length; i++) {
            if (squares[side][i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Spawns a new opponent selection (single-player only).
     * With a chance of spawnChance percent, a random opponent side
     * selects the current target color.
     */
    private static void maybeSpawn() {
        attempts++;
        int roll;
        // Each single-player tick rolls once. A hit makes one random opponent pick the right
        // colour, so opponents never pick wrong. A side that already scored this round gains
        // nothing from repeat picks.
        if ((roll = GraphicsUtil.randomRange(0, 100)) < spawnChance) {
            setSelection(
                GraphicsUtil.randomRange(1, 4),
                currentColor
            );
        }
    }

    /** Sets the color selected by the given side. */
    private static void setSelection(int role, int frameId) {
        selections[role] = frameId;
    }

    private static void clearSelections() {
        for (int i = 0; i < 4; i++) {
            selections[i] = -1;
        }
    }

    /** Full round reset. */
    private static void reset() {
        // Returns early after unload, because the arrays are only valid between init and unload.
        if (squareCounts == null || selections == null
                || winners == null || squares == null || marked == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            squareCounts[i] = 0;
        }
        clearSelections();
        clearWinners();
        clearSquares();
        clearSecondFlags();
        clearFirstFlags();
        won = false;
        redraw = false;
    }

    private static void clearSquares() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 16; j++) {
                squares[i][j] = false;
            }
        }
    }

    /**
     * Draws a single square at screen position (x, y).
     * Color index selects frame: 0->1, 1->3, 2->4, 3->2.
     */
    private static void drawSquare(int color, int x, int y) {
        int frame;
        int originalColor = color;
        int pad = 0;
        switch (color) {
            case 0:
                frame = 1;
                break;
            case 1:
                frame = 3;
                break;
            case 2:
                frame = 4;
                break;
            default:
                frame = 2;
                break;
        }
        squareSprite.drawFrame(Game.graphics, frame, x, y, 0);
    }

    /**
     * Draws the player sprite and the score of each of the four sides.
     */
    private static void drawResult() {
        view.draw();

        counterSprite.setPalette(2);

        counterSprite.drawFrame(Game.graphics, 23, boardPositions[0] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[1] + (counterSprite.getFrameHeight(23) >> 1) + 1, 0);
        counterSprite.drawFrame(Game.graphics, 23, boardPositions[2] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[3] + (counterSprite.getFrameHeight(23) >> 1) + 1, 0);
        counterSprite.drawFrame(Game.graphics, 23, boardPositions[4] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[5] + (counterSprite.getFrameHeight(23) >> 1) + 1, 0);
        counterSprite.drawFrame(Game.graphics, 23, boardPositions[6] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[7] + (counterSprite.getFrameHeight(23) >> 1) + 1, 0);
        counterSprite.drawFrame(Game.graphics, 23, boardPositions[0] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[1] + (counterSprite.getFrameHeight(23) >> 1) + 1, 0);
        counterSprite.drawFrame(Game.graphics, 23, boardPositions[2] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[3] + (counterSprite.getFrameHeight(23) >> 1) + 1, 0);
        counterSprite.drawFrame(Game.graphics, 23, boardPositions[4] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[5] + (counterSprite.getFrameHeight(23) >> 1) + 1, 0);
        counterSprite.drawFrame(Game.graphics, 23, boardPositions[6] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[7] + (counterSprite.getFrameHeight(23) >> 1) + 1, 0);

        try {
            // Each score is drawn at its side's anchor from boardPositions (x, y pairs for sides
            // 0-3), moved left by half the width of frame 23 and down by half its height plus one.
            HudRenderer.drawNumber(squareCounts[0], boardPositions[0] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[1] + (counterSprite.getFrameHeight(23) >> 1) + 1);
            HudRenderer.drawNumber(squareCounts[1], boardPositions[2] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[3] + (counterSprite.getFrameHeight(23) >> 1) + 1);
            HudRenderer.drawNumber(squareCounts[2], boardPositions[4] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[5] + (counterSprite.getFrameHeight(23) >> 1) + 1);
            HudRenderer.drawNumber(squareCounts[3], boardPositions[6] - (counterSprite.getFrameWidth(23) >> 1), boardPositions[7] + (counterSprite.getFrameHeight(23) >> 1) + 1);
        } catch (Exception e) {
            Exception ex = e;
            ex.printStackTrace();
        }
    }

    /**
     * Renders the 4x4 board from all side squares.
     * The side the player selected is skipped here; drawSquares blinks it instead.
     */
    private static void drawBoard() {
        int offsetX = 0;
        int offsetY = 0;

        for (int side = 0; side < 4; side++) {
            switch (side) {
                case 1: // Top-right (enemy 1)
                    offsetX = cellWidth * 4;
                    offsetY = 0;
                    break;
                case 2: // Bottom-right (enemy 2)
                    offsetX = cellWidth * 4;
                    offsetY = cellHeight * 4;
                    break;
                case 3: // Bottom-left (enemy 3)
                    offsetX = 0;
                    offsetY = cellHeight * 4;
                    break;
            }

            for (int i = 0; i < 16; i++) {
                if (squares[side][i]) {
                    // Cells of the player's chosen side are skipped here so that drawSquares can
                    // blink them.
                    if (side == selections[0]) {
                        drawPending = false;
                    }
                    if (drawPending) {
                        // Cell i sits in column i % 4 and row i / 4 of its quadrant. Quadrants are
                        // 4 * 28 = 112 px wide and 4 * 21 = 84 px tall. Cell 5 of side 2 lands at
                        // x 28 + 112 + 9 = 149 and y 21 + 84 + 54 + 20 = 179.
                        drawSquare(
                            redraw ? currentColor : side,
                            i % 4 * cellWidth + offsetX + boardX,
                            i / 4 * cellHeight + offsetY + boardY + 20
                        );
                    }
                    drawPending = true;
                }
            }
        }
    }

    /** Draws a single square in the current target color at the origin. */
    private static void drawCurrentColor() {
        drawSquare(currentColor, 0, 0);
    }

    /** Checks if side has been marked as done for this round. */
    private static boolean isDone(int side) {
        // Either the per-round flag or the permanent flag counts as done.
        if (!marked[side][0] && !marked[side][1]) {
            return false;
        }
        return true;
    }

    /**
     * Marks side as done.
     * @param done  if true, mark as done for this round.
     * @param multiplayer  if true, also set the permanent done flag.
     */
    private static void markDone(int side, boolean done, boolean multiplayer) {
        marked[side][0] = done;
        if (multiplayer) {
            marked[side][1] = true;
        }
    }

    /**
     * Records side as a winner once it has ten points, filling the first free
     * slot of winners.
     *
     * @return  true once any side has won.
     */
    private static boolean checkWinner(int side) {
        // Up to three winners are recorded in the order they reach ten, and a side already listed
        // is not added again.
        if (side == winners[0] || side == winners[1] || side == winners[2]) {
            // Already marked as a winner - don't double count
        } else if (squareCounts[side] >= 10) {
            if (winners[0] == -1) {
                winners[0] = side;
                markDone(side, true, true);
            } else if (winners[1] == -1) {
                winners[1] = side;
                markDone(side, true, true);
            } else if (winners[2] == -1) {
                winners[2] = side;
                markDone(side, true, true);
            }
        }
        // Returns true as soon as any side has won, not only the side passed in.
        if (winners[0] != -1) {
            return true;
        }
        return false;
    }

    private static void clearFirstFlags() {
        // Clears the per-round flags only; the permanent flags set by checkWinner are cleared only
        // by reset.
        marked[0][0] = false;
        marked[1][0] = false;
        marked[2][0] = false;
        marked[3][0] = false;
    }

    private static void clearSecondFlags() {
        marked[0][1] = false;
        marked[1][1] = false;
        marked[2][1] = false;
        marked[3][1] = false;
    }
}
