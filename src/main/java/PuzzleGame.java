/**
 * Runs a picture puzzle minigame: a tile sheet's picture is cut into 9 or 16 pieces on a square
 * grid, the pieces are randomly reshaped and reordered, the whole picture is shown for a memorize
 * phase, and then the player places the pieces with a cursor until every one sits at its source
 * cell unrotated. The host drives everything through onCommand, which starts the resource script,
 * runs startGame once loading ends, and then calls update, handleInput and renderState each frame.
 * Setup runs in a fixed order: buildBoard fills pieceMap, scanBoard moves cells between
 * neighbouring pieces, and loadPieces turns each piece's bounding box into a pieceData row and a
 * pieceTiles matrix. All state lives in static fields shared by every method, with occupancy
 * tracking which board cells placed pieces cover. The integer state moves 0 → 4 → 2 → 6 → 1 → 5 →
 * -1.
 */
public final class PuzzleGame implements ScreenLayout {

    /**
     * Flow state read by update, handleInput and renderState; the values used are 0, 1, 2, 3, 4,
     * 5, 6 and -1, and the inline notes call 2 playing, 4 memorize start and -1 finished.
     */
    private static int state;
    /**
     * Set by startGame to 9 on levels 0 and 1 and to 16 otherwise; buildBoard, tryMerge and every
     * per-piece loop depend on it.
     */
    private static int pieceCount = 16;
    /**
     * Countdown for states 1, 3 and 6, set by setState and reduced by Game.frameTime in update.
     */
    private static int moveTimer;
    /**
     * tileSheet holds the picture (frame 0) and the tile modules, frameSheet supplies frames 1 to
     * 3, and cursorSheet backs the two HUD sprites.
     */
    private static SpriteSheet tileSheet, frameSheet, cursorSheet;
    /**
     * Two HUD sprites whose animations animateCursor picks from the current mode.
     */
    private static Sprite[] pieceSprites;
    /**
     * Sprite placed at a fixed offset from the player position on every update.
     */
    private static Sprite cursorSprite;
    /**
     * Indexed [column][row]; movePiece writes 1 under each tile of a placed piece and 0 when it is
     * lifted.
     */
    private static int[][] occupancy; //células ocupadas do tabuleiro
    /**
     * Cells per board side, the width of tileSheet frame 0 divided by tileSize.
     */
    private static int boardDim;
    /**
     * Index of the piece shown in the HUD, carried or just picked; cycled by nextPiece and
     * previousPiece.
     */
    private static int selected = 0;
    /**
     * Number of placed pieces; movePiece adds 1 on each placement and subtracts 1 on each pickup.
     */
    private static int placedCount = 0;
    private static int tileSize;
    /**
     * idle and holding together make three modes: idle browses pieces in the HUD, not idle with
     * holding picks up a placed piece, and not idle without holding carries the selected piece at
     * the cursor.
     */
    private static boolean idle = true;
    private static boolean holding = false;
    /**
     * Resource index of the picture passed to findCached for pack "/11", one of the SHUFFLE_PIECES
     * constants.
     */
    private static int shuffleIndex = 0;
    /**
     * Cell count per piece, first filled by countPieceSizes and then kept in step by each merge in
     * tryMergeRow and tryMergeColumn.
     */
    private static int[] pieceSizes;
    /**
     * Piece id of each board cell, indexed [column][row], which gives the solved layout.
     */
    private static int[][] pieceMap;
    /**
     * Ten entries per piece, addressed by the PIECE_* constants.
     */
    private static int[][] pieceData; //informações de cada peça
    /**
     * Per piece, a [column][row] matrix of tile module indices, with -1 for cells of the bounding
     * box that belong to other pieces.
     */
    private static int[][][] pieceTiles;  //tiles de cada peça
    /**
     * Alternates each time the idle-and-holding animation pair restarts, so the HUD sprites switch
     * between two animations.
     */
    private static boolean blinkPhase = true;
    static int shuffleCount = 15; //quantas trocas de peças swapPieces fará

    /**
     * Two picture variants per level; startGame picks one from the clock's parity and passes it to
     * findCached as the sheet index.
     */
    private static final int SHUFFLE_PIECES0C0 = 1,
            SHUFFLE_PIECES0C1 = 2,
            SHUFFLE_PIECES1C0 = 3,
            SHUFFLE_PIECES1C1 = 4,
            SHUFFLE_PIECES2C0 = 5,
            SHUFFLE_PIECES2C1 = 6;

    private static void renderState() {
        // update sets needsRedraw on every tick, so each frame after an update repaints.
        if (!Game.needsRedraw) {
            return;
        }
        int piece;
        switch (state) {
            case 2://ST_PLAYING:
                // The grid goes first, then the locked pieces and the HUD, and frame 3 is drawn
                // afterward at the board origin (40, 51), so the frame overlays the pieces.
                drawGrid();
                drawPieces();
                drawHud();

                animateSprites();
                frameSheet.drawFrame(Game.graphics, 3, 40, 51, 0);
                // Idle mode adds nothing over the board because the selection is shown in the HUD
                // by drawHud.
                if (idle) {
                    updatePlayerAnimation();
                } else if (holding) {
                    updatePlayerAnimation();
                    // In pick mode the placed piece under the cursor gets a highlight fill and is
                    // drawn again on top of it, so it stands out from its neighbours.
                    if ((piece = findPieceAtCursor(false)) != -1) {
                        drawSelection(piece, true);
                        drawPiece(piece);
                    }
                } else {
                    updatePlayerAnimation();
                    // The carried piece is drawn at the raw player position with a highlight
                    // behind each tile, so it follows the cursor even off the board.
                    drawCursor(selected, Minigame.getPosX(), Minigame.getPosY());
                    drawPieceAt(selected, Minigame.getPosX(), Minigame.getPosY(), true);
                }
                break;

            case 4://ST_MEMORIZE_START:
            case 6:
                // Memorize (4) and solved (6) show the complete picture, frame 0 of tileSheet, at
                // the board origin; only state 4 adds the caption.
                GraphicsUtil.fillScreen(Game.graphics, 0);
                frameSheet.drawFrame(Game.graphics, 3, 40, 51, 0);
                tileSheet.drawFrame(Game.graphics, 0, 40, 51, 0);
                if (state == 4) {
                    TextRenderer.getFontE().drawText(Game.graphics, "MEMORIZE!", 120, 255, 17);
                }
                break;

            case 5:
                GraphicsUtil.fillScreen(Game.graphics, 0);
                break;
        }
    }


    private static void animateSprites() {
        pieceSprites[0].draw();//draws the two animated sprites
        pieceSprites[1].draw();
    }

    private static void setState(int state) {
        PuzzleGame.state = state;
        switch (state) {
            // Entering states 1, 3 or 6 restarts the 1000-unit countdown that update consumes and
            // stops the minigame timer.
            case 1:
            case 3:
            case 6:
                moveTimer = 1000;
                Minigame.stopTimer();
                break;
        }
    }

    private static void update() {
        Game.needsRedraw = true;
        // This runs on every tick, so the minigame timer can keep counting only while memorizing.
        if (state != 4) {//ST_MEMORIZE_START)
            Minigame.stopTimer();
        }
        // While paused, the frame is still redrawn but no game logic runs.
        if (GameStatus.paused) {
            return;
        }
        cursorSprite.setPosition(Minigame.getPosX() + 10, Minigame.getPosY() - 9);
        cursorSprite.update(Game.frameTime);
        switch (state) {
            case 0:
                // State 0 sets a 10000-unit timer and moves straight to the memorize phase.
                HudRenderer.setElapsedMode(true);
                Minigame.setTimer(10000, true);
                setState(4);//ST_MEMORIZE_START);
                break;

            case 1:
            case 3:
                // After the countdown expires the round is marked won, four fixed scores are
                // written into the shared scores array, and state 5 follows.
                moveTimer -= Game.frameTime;
                if (moveTimer < 0) {
                    moveTimer = 6000;
                    Minigame.hideActionButton();
                    Minigame.setWon(true);
                    final int[] scores = Minigame.getScores();
                    scores[0] = (5);
                    scores[1] = (4);
                    scores[2] = (3);
                    scores[3] = (2);
                    setState(5);
                }
                break;

            case 2://ST_PLAYING:
                if (!GameStatus.inTutorial) {
                    Hud.show(-2, -1);
                }
                if (Minigame.progressBar.isAnimationDone() && state == 4) {
                    Minigame.startTimer();
                }
                // The HUD sprites advance here, so they only animate during play.
                animateCursor();

                // In pick mode the player sprite is flipped; while carrying a piece it is not.
                if (!idle) {
                    if (holding) {
                        Minigame.setFlipped(true);
                    } else {
                        Minigame.setFlipped(false);
                    }
                }
                // The cursor snaps to the top-left of the cell under it on each tick while it is
                // inside the board box.
                placeCursor();
                // In the tutorial, the first successful placement advances a step.
                if (GameStatus.inTutorial && placedCount == 1) {
                    GameStatus.nextTutorialStep();
                }
                break;

            case 4://ST_MEMORIZE_START:
                Hud.show(-2, 5);
                // The memorize phase ends once the timer reaches zero; the tutorial also stops the
                // timer and advances a step.
                if (Minigame.getTimeLeft() <= 0) {
                    setState(2);//ST_PLAYING);
                    if (GameStatus.inTutorial) {
                        Minigame.stopTimer();
                        GameStatus.nextTutorialStep();
                    }
                    HudRenderer.setElapsedMode(false);
                }
                break;

            case 5:
                // Ends the round once and moves to -1, which no case handles, so later ticks only
                // move the cursor sprite.
                Minigame.endRound();
                setState(-1);//ST_FINISHED);
                break;

            case 6:
                // After the solved picture has been shown for one countdown, the flow moves on to
                // the win state 1.
                moveTimer -= Game.frameTime;
                if (moveTimer < 0) {
                    setState(1);
                }
                break;
        }
    }


    private static void handleInput() {
        // The first key reading (getHeldKey) moves the player freely only outside the board box
        // and only when not idle; on the board, movement waits for the second reading, which steps
        // one cell.
        int btn = Game.getHeldKey();
        if (!GameStatus.paused
                && state == 2) {
            if (btn == 7) {
                if (!idle && !isActionPressed()) {
                    moveCursor(MP_UP_LEFT);
                }
            } else if (btn == 9) {
                if (!idle && !isActionPressed()) {
                    moveCursor(MP_UP_RIGHT);
                }
            } else if (btn == 13) {
                if (!idle && !isActionPressed()) {
                    moveCursor(MP_DOWN_LEFT);
                }
            } else if (btn == 15) {
                if (!idle && !isActionPressed()) {
                    moveCursor(MP_DOWN_RIGHT);
                }
            } else if (btn == 1
                    || btn == 8) {
                if (!idle && !isActionPressed()) {
                    moveCursor(MP_UP);
                }
            } else if (btn == 2
                    || btn == 14) {
                if (!idle && !isActionPressed()) {
                    moveCursor(MP_DOWN);
                }
            } else if (btn == 3
                    || btn == 10) {
                if (!idle && !isActionPressed()) {
                    moveCursor(MP_LEFT);
                }
            } else if (btn == 4
                    || btn == 12) {
                if (!idle && !isActionPressed()) {
                    moveCursor(MP_RIGHT);
                }
            }
        }
        // The second key reading (getKey) handles actions, piece browsing, skipping the memorize
        // phase and one-cell steps on the board.
        btn = Game.getKey();
        if (!GameStatus.paused) {
            switch (btn) {
                case 11:
                case 5:
                    // Inside boxLimits the action key switches modes: from pick mode it returns to
                    // idle while pieces remain unplaced, and from carrying it enters pick mode.
                    if (isSelectPressed() && !idle) {
                        if (holding) {
                            if (placedCount < pieceCount){
                                holding = false;
                                idle = true;
                                break;
                            }
                        } else {
                            holding = true;
                        }
                    } else if (idle) {
                        Sound.play(0, 43, 1);
                        if (holding) {
                            holding = !holding;
                        } else {
                            selected = pieceData[selected][PIECE_LOCKED] == 0 ? selected : nextPiece();
                            idle = false;
                            holding = false;
                        }
                    } else if (holding) {
                        // Picks up the placed piece under the cursor: findPieceAtCursor(true)
                        // makes it the selection, and movePiece(true) clears its cells and unlocks
                        // it.
                        if (findPieceAtCursor(true) != -1) {
                            if (movePiece(true)) {
                                Sound.play(0, 43, 1);
                                holding = false;
                            }
                        }
                    } else {
                        // Drops the carried piece at the cursor cell only if it fits inside the
                        // board and no tile lands on a covered cell, then returns to pick mode.
                        if (canPlace()) {
                            if (movePiece(false)) {
                                Sound.play(0, 42, 1);
                                holding = true;
                            }
                        }
                        // Checked after each drop attempt; the return skips the on-board moves
                        // below once the puzzle is solved.
                        if (isSolved()) {
                            setState(6);
                            return;
                        }
                    }
                    break;

                case 3:
                case 10:
                    // When idle, codes 3 and 10 step to the next unlocked piece; on the board they
                    // move one cell left.
                    if (idle) {
                        selected = nextPiece();
                    } else if (isActionPressed()) {
                        moveCursor(MP_LEFT);
                    }
                    break;

                case 4:
                case 12:
                    // When idle, codes 4 and 12 step to the previous unlocked piece; on the board
                    // they move one cell right.
                    if (idle) {
                        selected = previousPiece();
                    } else if (isActionPressed()) {
                        moveCursor(MP_RIGHT);
                    }
                    break;

                case 16:
                    // Either branch ends with idle false and holding true, so this key always
                    // leaves idle into pick mode.
                    if (idle) {
                        if (holding) {
                            idle = !idle;
                        } else {
                            holding = !holding;
                            idle = !idle;
                        }
                    }
                    break;

                case 19:
                    if (GameStatus.inTutorial) {
                        Sound.play(0, 12, 1);
                    }
                    // Skips the memorize phase straight to play.
                    if (state == 4) {
                        if (GameStatus.inTutorial) {
                            GameStatus.nextTutorialStep();
                        }
                        HudRenderer.setElapsedMode(false);
                        setState(2);//ST_PLAYING);
                    }
                    break;
            }
        }
        if (!GameStatus.paused) {
            // One-cell moves on the board; moveCursor steps by tileSize because the cursor is
            // inside the board box.
            if (state == 2) {
                if (btn == 7) {
                    if (isActionPressed()) {
                        moveCursor(MP_UP_LEFT);
                    }
                } else if (btn == 9) {
                    if (isActionPressed()) {
                        moveCursor(MP_UP_RIGHT);
                    }
                } else if (btn == 13) {
                    if (isActionPressed()) {
                        moveCursor(MP_DOWN_LEFT);
                    }
                } else if (btn == 15) {
                    if (isActionPressed()) {
                        moveCursor(MP_DOWN_RIGHT);
                    }
                } else if (btn == 1
                        || btn == 8) {
                    if (isActionPressed()) {
                        moveCursor(MP_UP);
                    }
                } else if (btn == 2
                        || btn == 14) {
                    if (!idle) {
                        if (isActionPressed()) {
                            moveCursor(MP_DOWN);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lifecycle entry point: commands 0 and 7 leave the switch to start the resource script below,
     * while every other command returns without loading.
     */
    public static void onCommand(int i) {
        switch (i) {
            case 0: // load data
                break;

            case 1: // init resources
                // advanceScript is called on each command 1; when it reports the script has ended,
                // startGame reads its sheets through findCached, which is why it runs before
                // resetCache.
                if (!ResourceLoader.advanceScript()) {
                    startGame();
                    ResourceLoader.resetCache();
                }
                return;

            case 2: // init game
                // startGame already sets state 0, so outside the tutorial this command changes
                // nothing.
                if (GameStatus.inTutorial) {
                    setState(0);
                }
                return;

            case 3: // update logic
                update();
                return;

            case 4: // handle input
                handleInput();
                return;

            case 5: // paint
                renderState();
                return;

            case 6: // release resources
                releaseAssets();
                return;

            case 7: // clean up, then load the data again
                // Resets the tutorial to step 0 before a reload.
                if (GameStatus.inTutorial) {
                    Sound.stopAll();
                    GameStatus.goToStep(0);
                    Sound.playSfx(0);
                }
                Minigame.hideActionButton();
                Minigame.setBonusScore(0);
                releaseAssets();

                // releaseAssets nulls cursorSprite, which update uses on every tick, so it is
                // rebuilt at once.
                cursorSprite = new Sprite();
                cursorSprite.setSheet(Minigame.getPlayerSprite().sheet);
                cursorSprite.setAnimation(4, -1);
                break;

            default:
                return;
        }
        // The three arrays are parallel, one entry per script step, and the count 2 matches their
        // length; the pack names match those later read through findCached in startGame.
        byte[] stepTypes = {8, 8};
        String[] packNames = {"/11", "/9"};
        int[] stepParams = {9, 1};
        ResourceLoader.startPack(14);
        ResourceLoader.startScript(stepTypes, packNames, stepParams, 2);
        Minigame.setTimer(0, false);
    }

    /**
     * Drops every board, piece and sprite reference; state, counters and flags keep their values
     * until startGame resets them.
     */
    private static void releaseAssets() {
        occupancy = null;
        pieceSizes = null;
        pieceMap = null;
        pieceData = null;
        pieceTiles = null;
        tileSheet = null;
        cursorSheet = null;
        frameSheet = null;

        cursorSprite = null;
        pieceSprites = null;
        return;
    }

    private static void startGame() {
        Minigame.setAnimating(true);

        Minigame.setMoveStep(5);
        // Centres the player on screen; >> 1 halves the width and height.
        Minigame.setPlayerPosition(Game.getScreenWidth() >> 1, Game.getScreenHeight() >> 1);
        placedCount = 0;
        idle = false;
        holding = true;
        // Levels 0 and 1 use the 9-piece layout, and any other level uses 16.
        if (Config.level == 0 || Config.level == 1) {
            pieceCount = 9;
        } else {
            pieceCount = 16;
        }

        if (Game.cachedImage != null) {
            Game.cachedImage = null;
        }
        cursorSheet = (SpriteSheet) ResourceLoader.findCached("/11", 7);
        // currentTimeMillis is non-negative here, so seed is 0 or 1 and picks one of the level's
        // two picture variants; a level outside 0 to 2 keeps the previous shuffleIndex.
        long seed = System.currentTimeMillis() % 2;
        switch (Config.level) {
            case 0:
                shuffleIndex = seed == 0 ? SHUFFLE_PIECES0C0 : SHUFFLE_PIECES0C1;
                break;

            case 1:
                shuffleIndex = seed == 0 ? SHUFFLE_PIECES1C0 : SHUFFLE_PIECES1C1;
                break;

            case 2:
                shuffleIndex = seed == 0 ? SHUFFLE_PIECES2C0 : SHUFFLE_PIECES2C1;
                break;
        }
        frameSheet = (SpriteSheet) ResourceLoader.findCached("/9", 1);
        tileSheet = (SpriteSheet) ResourceLoader.findCached("/11", shuffleIndex);
        pieceSprites = new Sprite[2];
        pieceSprites[0] = new Sprite();
        pieceSprites[1] = new Sprite();
        pieceSprites[0].setSheet(cursorSheet);
        pieceSprites[1].setSheet(cursorSheet);
        pieceSprites[0].setPosition(19, 248 + 6);
        pieceSprites[1].setPosition(165, 248 + 6);
        pieceSprites[0].setAnimation(0, 1);
        pieceSprites[1].setAnimation(4, 1);
        // boardDim comes from the picture's pixel width, for example a 192-pixel frame with
        // 24-pixel modules gives 8 cells per side.
        tileSize = tileSheet.getModuleSize(0);
        boardDim = tileSheet.getFrameWidth(0) / tileSize;
        // The order matters: scanBoard needs pieceMap and pieceSizes from buildBoard, loadPieces
        // reads the merged pieceMap, and the shuffles and nextPiece need pieceData.
        buildBoard();
        scanBoard();
        clearOccupancy();
        loadPieces();
        shufflePieces();
        swapPieces();
        // nextPiece starts from the previous round's selection plus one and wraps to 0 when that
        // passes pieceCount.
        selected = nextPiece();
        state = 0;
        Game.needsRedraw = true;
        cursorSprite = new Sprite();
        cursorSprite.setSheet(Minigame.getPlayerSprite().sheet);
        cursorSprite.setAnimation(4, -1);
    }
    /**
     * Column indices into each pieceData row: current size, original size, board cell, solved
     * cell, flip flags, and LOCKED set to 1 while placed.
     */
    private static final int
            PIECE_WIDTH = 0,
            PIECE_HEIGHT = 1,
            PIECE_FROM = 2,
            PIECE_TO = 3,
            PIECE_X = 4,
            PIECE_Y = 5,
            PIECE_SRC_X = 6,
            PIECE_SRC_Y = 7,
            PIECE_FLIP_FLAGS = 8,
            PIECE_LOCKED = 9;

    // direction bit flags: 1 right, 2 left, 4 up, 8 down
    private static final int MP_RIGHT = 1, MP_LEFT = 2, MP_UP = 4, MP_DOWN = 8, MP_UP_LEFT = 6, MP_UP_RIGHT = 5, MP_DOWN_LEFT = 10, MP_DOWN_RIGHT = 9;

    /**
     * Advances both HUD sprites and, once both animations have finished, chooses the next pair
     * from the mode.
     */
    private static void animateCursor() {
        // releaseAssets can null these between commands, so the sprites are checked first.
        if (pieceSprites == null) {
            return;
        }
        if (pieceSprites[0] == null
                || pieceSprites[1] == null) {
            return;
        }
        pieceSprites[0].update(Game.frameTime);
        pieceSprites[1].update(Game.frameTime);
        if (!pieceSprites[0].isAnimationDone()
                || !pieceSprites[1].isAnimationDone()) {
            return;
        }
        // Pick and carry modes share one pair; idle with holding alternates two pairs on
        // blinkPhase; idle without holding uses a third pair.
        if (!idle) {
            pieceSprites[0].setAnimation(0, 1);
            pieceSprites[1].setAnimation(4, 1);
        } else if (holding) {
            if (blinkPhase) {
                pieceSprites[0].setAnimation(2, 1);
                pieceSprites[1].setAnimation(6, 1);
            } else {
                pieceSprites[0].setAnimation(0, 1);
                pieceSprites[1].setAnimation(4, 1);
            }
            blinkPhase = !blinkPhase;
        } else {
            pieceSprites[0].setAnimation(3, 1);
            pieceSprites[1].setAnimation(7, 1);
        }
    }

    /**
     * Direction is a bit set, so diagonals apply two moves, for example MP_UP_LEFT = 6 = MP_UP |
     * MP_LEFT.
     */
    private static void moveCursor(int direction) {
        if (isActionPressed()) {
            System.out.println("OVER BOARD");

            // On the board each bit moves the player one tile, and upward moves happen only while
            // y is below the board top at 51.
            int boxLimitTop = 51;
            if ((direction & MP_UP) != 0 && Minigame.getPosY()>boxLimitTop) {
                Minigame.setPlayerPosition(Minigame.getPosX(), Minigame.getPosY() - tileSize);
            }
            if ((direction & MP_DOWN) != 0) {
                Minigame.setPlayerPosition(Minigame.getPosX(), Minigame.getPosY() + tileSize);
            }
            if ((direction & MP_LEFT) != 0) {
                Minigame.setPlayerPosition(Minigame.getPosX() - tileSize, Minigame.getPosY());
            }
            if ((direction & MP_RIGHT) != 0) {
                Minigame.setPlayerPosition(Minigame.getPosX() + tileSize, Minigame.getPosY());
            }
        } else {
            System.out.println("NOT OVER BOARD");

            // Off the board, movement goes through Minigame.movePlayer and the result is clamped
            // to x 0..225 and y 20..300, for example x = -3 becomes 0.
            Minigame.movePlayer(direction);
            int x = Minigame.getPosX(), y = Minigame.getPosY();
            if (x < 0) {
                x = 0;
            }
            if (y < 20) {
                y = 20;
            }
            if (x > 225) {
                x = 225;
            }
            if (y > 300) {
                y = 300;
            }
            Minigame.setPlayerPosition(x, y);
        }
    }

    /**
     * Returns -1 off the board box; otherwise it shifts x by +12 and the board origin 40, divides
     * by tileSize and clamps to 0..boardDim-1; with tileSize 24, x = 100 gives 72 / 24 = column 3.
     */
    private static int cursorColumn() {
        if (!isActionPressed()) {
            return -1;
        }

        int x = Minigame.getPosX();
        x = (x + 12) - 40;

        int col = x / tileSize;

        if (col < 0) {
            col = 0;
        }
        if (col >= boardDim) {
            col = boardDim - 1;
        }
        return col;
    }

    /**
     * Works like cursorColumn but vertically, using the board top 51; with tileSize 24, y = 99
     * gives 60 / 24 = row 2.
     */
    private static int cursorRow() {
        if (!isActionPressed()) {
            return -1;
        }

        int y = Minigame.getPosY();
        y = (y + 12) - 51;

        int row = y / tileSize;

        if (row < 0) {
            row = 0;
        }
        if (row >= boardDim) {
            row = boardDim - 1;
        }
        return row;
    }

    /**
     * True only when the selected piece, anchored at the cursor cell, stays inside the board and
     * none of its non-empty tiles lands on an occupied cell.
     */
    private static boolean canPlace() {
        if (cursorColumn() < 0 || cursorRow() < 0) {
            return false;
        }
        // Bounds check: with boardDim 8, a piece 3 wide at column 6 would reach 9 and is refused.
        if (cursorColumn() + pieceData[selected][PIECE_WIDTH] > boardDim) {
            return false;
        }
        if (cursorRow() + pieceData[selected][PIECE_HEIGHT] > boardDim) {
            return false;
        }
        // Cells that are -1 in pieceTiles belong to other pieces, so they may overlap occupied
        // cells.
        for (int i = 0; i < pieceData[selected][PIECE_WIDTH]; ++i) {
            for (int j = 0; j < pieceData[selected][PIECE_HEIGHT]; ++j) {
                if (occupancy[i + cursorColumn()][j + cursorRow()] != 1
                        || pieceTiles[selected][i][j] == -1) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Recreates the map sized boardDim × boardDim with every cell free.
     */
    private static void clearOccupancy() {
        occupancy = new int[boardDim][boardDim];
        for (int i = 0; i < occupancy.length; ++i) {
            for (int j = 0; j < occupancy.length; ++j) {
                occupancy[i][j] = 0;
            }
        }
    }

    /**
     * w and h are the exclusive right and bottom bounds from pieceRight and pieceBottom, so a
     * piece over columns 2..3 (x0 2, w 4) is 2 wide.
     */
    private static void setupPiece(int i, int x0, int y0, int w, int h) {
        // FROM and TO store the original width and height. WIDTH and HEIGHT change when rotatePiece
        // rotates the piece.
        pieceData[i][PIECE_WIDTH] = w - x0;
        pieceData[i][PIECE_HEIGHT] = h - y0;
        pieceData[i][PIECE_FROM] = w - x0;
        pieceData[i][PIECE_TO] = h - y0;
        // Every piece starts with board cell (3, 3); movePiece overwrites it on placement.
        pieceData[i][PIECE_X] = 3;
        pieceData[i][PIECE_Y] = 3;
        pieceData[i][PIECE_SRC_X] = x0;
        pieceData[i][PIECE_SRC_Y] = y0;
        pieceData[i][PIECE_LOCKED] = 0;
        pieceData[i][PIECE_FLIP_FLAGS] = NO_FLIP;
        // Each tile is the sheet module index of its source cell, found through cellIndex, or -1
        // where the bounding box covers another piece's cell.
        pieceTiles[i] = new int[pieceData[i][PIECE_WIDTH]][pieceData[i][PIECE_HEIGHT]];
        for (int y = 0; y < pieceData[i][PIECE_HEIGHT]; ++y) {
            for (int x = 0; x < pieceData[i][PIECE_WIDTH]; ++x) {
                pieceTiles[i][x][y] = (pieceMap[x0 + x][y0 + y] != i) ? -1 : cellIndex(pieceData[i][PIECE_SRC_X] + x, pieceData[i][PIECE_SRC_Y] + y);
            }
        }
    }

    private static void loadPieces() {
        pieceTiles = new int[pieceCount][][];
        // Ten entries per row match the PIECE_* indices 0 to 9.
        pieceData = new int[pieceCount][10];
        for (int i = 0; i < pieceCount; ++i) {
            int x0 = pieceLeft(i);
            int x1 = pieceRight(i);
            int y0 = pieceTop(i);
            int y1 = pieceBottom(i);
            System.out.println("piece: "+i);
            System.out.println("x0:  "+x0);
            System.out.println("x1:  "+x1);
            System.out.println("y0:  "+y0);
            System.out.println("y1:  "+y1);
            System.out.println("");
            setupPiece(i, x0, y0, x1, y1);
        }
    }

    /**
     * Smallest first index holding the piece, or -1 if no cell has that id.
     */
    private static int pieceLeft(int piece) {
        int min = -1;
        for (int x = pieceMap.length - 1; x >= 0; --x) {
            for (int y = 0; y < pieceMap[x].length; ++y) {
                if (pieceMap[x][y] == piece && (x < min || min == -1)) {
                    min = x;
                }
            }
        }
        return min;

    }

    /**
     * Smallest second index holding the piece, or -1 if no cell has that id.
     */
    private static int pieceTop(int piece) {
        int min = -1;
        for (int x = 0; x < pieceMap.length; ++x) {
            for (int y = pieceMap[x].length - 1; y >= 0; --y) {
                if (pieceMap[x][y] == piece && (y < min || min == -1)) {
                    min = y;
                }
            }
        }
        return min;
    }

    /**
     * One past the largest first index holding the piece, making it an exclusive bound, or -1 if
     * no cell has that id.
     */
    private static int pieceRight(int piece) {
        int max = -1;
        for (int x = 0; x < pieceMap.length; ++x) {
            for (int y = 0; y < pieceMap[x].length; ++y) {
                if (pieceMap[x][y] == piece && (x + 1 > max)) {
                    max = x + 1;
                }
            }
        }
        return max;
    }

    /**
     * One past the largest second index holding the piece, making it an exclusive bound, or -1 if
     * no cell has that id.
     */
    private static int pieceBottom(int piece) {
        int max = -1;
        for (int x = 0; x < pieceMap.length; ++x) {
            for (int y = 0; y < pieceMap[x].length; ++y) {
                if (pieceMap[x][y] == piece && (y + 1 > max)) {
                    max = y + 1;
                }
            }
        }
        return max;
    }

    /**
     * Row-major module index: with boardDim 8, cell (2, 1) is module 10.
     */
    private static int cellIndex(int x, int y) {
        return boardDim * y + x;
    }

    /**
     * Draws a placed piece using the sheet's own module coordinates for the board cells it covers,
     * offset by the board origin (40, 51), and applies the piece's flip flags.
     */
    private static void drawPiece(int piece) {
        for (int y = 0; y < pieceData[piece][PIECE_HEIGHT]; ++y) {
            for (int x = 0; x < pieceData[piece][PIECE_WIDTH]; ++x) {
                if (pieceTiles[piece][x][y] != -1) {
                    tileSheet.drawModule(Game.graphics, pieceTiles[piece][x][y],
                            40 + tileSheet.getModuleX(0, cellIndex(pieceData[piece][PIECE_X] + x, pieceData[piece][PIECE_Y] + y)),
                            51 + tileSheet.getModuleY(0, cellIndex(pieceData[piece][PIECE_X] + x, pieceData[piece][PIECE_Y] + y)),
                            pieceData[piece][PIECE_FLIP_FLAGS]);
                }
            }
        }
    }

    /**
     * The outer loop runs over rows and the inner over columns despite the names, so tile [y2][x2]
     * is drawn at column y2, row x2, tileSize apart from (x, y); with_flags false draws with flags
     * 0.
     */
    private static void drawPieceAt(int piece, int x, int y, boolean with_flags) {
        for (int x2 = 0; x2 < pieceData[piece][PIECE_HEIGHT]; ++x2) {
            for (int y2 = 0; y2 < pieceData[piece][PIECE_WIDTH]; ++y2) {
                if (pieceTiles[piece][y2][x2] != -1) {
                    tileSheet.drawModule(Game.graphics, pieceTiles[piece][y2][x2],
                            x + tileSize * y2,
                            y + tileSize * x2,
                            with_flags ? pieceData[piece][PIECE_FLIP_FLAGS] : 0);
                }
            }
        }
    }

    private static void shufflePieces() {
        // Only difficulty 1 starts pieces rotated. Even then, rotatePiece returns at once because
        // holding is true during setup.
        if (Config.level == 0 || Config.level == 2) {
            return;
        }

        for (int i = 0; i < pieceCount; ++i) {
            // how many times to rotate the piece
            int t = GraphicsUtil.randomRange(0, 5);
            for (int a = 0; a < t; ++a) {
                rotatePiece(i);
            }
        }

    }

    /**
     * Exchanges random pairs of pieces shuffleCount times, which changes the order nextPiece
     * visits them.
     */
    private static void swapPieces() {
        for (int i = 0; i < shuffleCount; ++i) {
            // get pieces to swap
            int pieceA = GraphicsUtil.randomRange(0, pieceCount);
            int pieceB = GraphicsUtil.randomRange(0, pieceCount);

            // swap pieces data
            {
                // Values are copied through temp into the existing row arrays, so pieceData's rows
                // keep their identity and the solved cell moves with the rest of the fields.
                int[] temp = new int[pieceData[pieceA].length];
                System.arraycopy(pieceData[pieceA], 0, temp, 0, pieceData[pieceA].length);
                System.arraycopy(pieceData[pieceB], 0, pieceData[pieceA], 0, pieceData[pieceB].length);
                System.arraycopy(temp, 0, pieceData[pieceB], 0, temp.length);
            }


            // swap pieces tiles
            {
                // The tile matrices move along with the data rows, so the fields at an index stay
                // matched to that index's tiles.
                int[][] temp = new int[pieceTiles[pieceA].length][pieceTiles[pieceA][0].length];
                System.arraycopy(pieceTiles[pieceA], 0, temp, 0, pieceTiles[pieceA].length);
                pieceTiles[pieceA] = new int[pieceTiles.length][pieceTiles[0].length];
                System.arraycopy(pieceTiles[pieceB], 0, pieceTiles[pieceA], 0, pieceTiles[pieceB].length);
                pieceTiles[pieceB] = new int[temp.length][temp[0].length];
                System.arraycopy(temp, 0, pieceTiles[pieceB], 0, temp.length);
            }

        }
        // Asks the JVM to collect the temporary arrays built above.
        System.gc();
    }

    /**
     * Rotates a piece one step through NO_FLIP, TRANSPOSE_FLIP, HORIZONTAL_VERTICAL_FLIP,
     * TRANSPOSE_ROT270 and back; it does nothing in pick mode or when the turned piece would not
     * fit.
     */
    private static void rotatePiece(int piece) {
        if (holding) {
            return;
        }
        // what kind of rotation is allowed/possible
        switch (pieceData[piece][PIECE_FLIP_FLAGS]) {
            case NO_FLIP:
                // After a turn the width becomes the height, so the check is Y + WIDTH; with
                // boardDim 8, Y 6 and WIDTH 3 the turn is refused.
                if (pieceData[piece][PIECE_Y] + pieceData[piece][PIECE_WIDTH] > boardDim) {
                    return;
                }
                pieceData[piece][PIECE_FLIP_FLAGS] = TRANSPOSE_FLIP;
                break;

            case HORIZONTAL_VERTICAL_FLIP:
                if (pieceData[piece][PIECE_Y] + pieceData[piece][PIECE_WIDTH] > boardDim) {
                    return;
                }
                pieceData[piece][PIECE_FLIP_FLAGS] = TRANSPOSE_ROT270;
                break;

            case TRANSPOSE_FLIP:
                if (pieceData[piece][PIECE_X] + pieceData[piece][PIECE_HEIGHT] > boardDim) {
                    return;
                }
                pieceData[piece][PIECE_FLIP_FLAGS] = HORIZONTAL_VERTICAL_FLIP;
                break;

            case TRANSPOSE_ROT270:
                if (pieceData[piece][PIECE_X] + pieceData[piece][PIECE_HEIGHT] > boardDim) {
                    return;
                }
                pieceData[piece][PIECE_FLIP_FLAGS] = NO_FLIP;
                break;
        }

        // switch piece internal representation ( tiles order )
        int w = pieceData[piece][PIECE_WIDTH], h = pieceData[piece][PIECE_HEIGHT];
        // New entry [h-1-x2][y] takes old [y][x2], for example with h 3 the old tile [1][0] moves
        // to [2][1]; width and height then swap.
        int[][] changed = new int[h][w];
        for (int x = h, x2 = 0; x2 < h; --x, ++x2) {
            for (int y = 0; y < w; ++y) {
                changed[x - 1][y] = pieceTiles[piece][y][x2];
            }
        }
        pieceTiles[piece] = changed;
        pieceData[piece][PIECE_HEIGHT] = w;
        pieceData[piece][PIECE_WIDTH] = h;
    }

    /**
     * Walks forward with wraparound past locked pieces; if the walk returns to selected it stops
     * there even when selected is locked.
     */
    private static int nextPiece() {
        int next = selected + 1;
        if (next >= pieceCount) {
            next = 0;
        }
        while (pieceData[next][PIECE_LOCKED] == 1) {
            next++;
            if (next >= pieceCount) {
                next = 0;
            }
            if (next == selected) {
                break;
            }
        }
        return next;
    }

    /**
     * Mirrors nextPiece, walking backward from selected - 1 and wrapping to pieceCount - 1.
     */
    private static int previousPiece() {
        int prev = selected - 1;
        if (prev < 0) {
            prev = pieceCount - 1;
        }
        while (pieceData[prev][PIECE_LOCKED] == 1) {
            prev--;
            if (prev < 0) {
                prev = pieceCount - 1;
            }
            if (prev == selected) {
                break;
            }
        }
        return prev;
    }

    /**
     * Draws the HUD panel (frame 2) centred on 240 pixels, with the selected or next unlocked
     * piece centred inside it while pieces remain.
     */
    private static void drawHud() {
        int W = frameSheet.getFrameWidth(2);
        // Subtraction binds tighter than >>, so this is (240 - W) / 2, for example W 100 gives x
        // 70.
        int x = 240 - W >> 1;
        int y = 225;

        Game.setColor(0);
        Game.fillRect(x + 2, y + 2, W - 4, frameSheet.getFrameHeight(2) - 4);
        frameSheet.drawFrame(Game.graphics, 2, x, y, 0);
        if (idle || placedCount == 0 && holding || !idle && (holding)) {
            if (placedCount < pieceCount) {
                int piece = pieceData[selected][PIECE_LOCKED] == 0 ? selected : nextPiece();
                drawSelection(piece, false);
                // The piece is centred on x 120 and y 267 by taking half its pixel size off each.
                drawPieceAt(piece, 120 - tileSize * pieceData[piece][PIECE_WIDTH] / 2, 242+25 - tileSize * pieceData[piece][PIECE_HEIGHT] / 2, true);
            }
        }
    }

    /**
     * Draws the grey piece outlines the player aims for, starting at board origin (40, 51).
     */
    private static void drawGrid() {

        Game.setStrokeStyle(1);
        Game.setColor(0xAAAAAA);

        for (int i = 0; i < pieceCount; ++i) {
            // Levels 0 and 1 outline each piece's solved bounding box using its original size;
            // other levels draw a line wherever neighbouring cells hold different ids.
            if (Config.level == 0 || Config.level == 1) {
                Game.drawRect(40 + tileSize * pieceData[i][PIECE_SRC_X], 51 + tileSize * pieceData[i][PIECE_SRC_Y], pieceData[i][PIECE_FROM] * tileSize, pieceData[i][PIECE_TO] * tileSize);
            } else {
                for (int x = 0; x < pieceMap.length; ++x) {
                    for (int y = 0; y < pieceMap[x].length; ++y) {
                        if (y + 1 < pieceMap[x].length) {
                            if (pieceMap[x][y] != pieceMap[x][y + 1]) {
                                Game.drawLine(x * tileSize + 40,
                                        (y + 1) * tileSize + 51,
                                        (x + 1) * tileSize + 40,
                                        (y + 1) * tileSize + 51);
                            }
                        }
                        if (x + 1 < pieceMap.length) {
                            if (pieceMap[x][y] != pieceMap[x + 1][y]) {
                                Game.drawLine((x + 1) * tileSize + 40,
                                        y * tileSize + 51,
                                        (x + 1) * tileSize + 40,
                                        (y + 1) * tileSize + 51);
                            }
                        }
                    }
                }
            }
        }
        Game.setStrokeStyle(0);
    }

    /**
     * Only locked (placed) pieces are drawn on the board.
     */
    private static void drawPieces() {
        for (int i = 0; i < pieceCount; ++i) {
            if (pieceData[i][PIECE_LOCKED] != 1) {
                continue;
            }
            drawPiece(i);
        }
    }
    /**
     * Flip values passed to drawModule; rotatePiece cycles through these four.
     */
    private static final int
            NO_FLIP = 0x00,
            HORIZONTAL_VERTICAL_FLIP = 0x03,
            TRANSPOSE_FLIP = 0x04,
            TRANSPOSE_ROT270 = 0x07;

    /**
     * Creates a matrix with the piece ids
     */
    private static void buildBoard() {
        // pieceSizes is allocated here, zero-filled, so countPieceSizes can add to it.
        pieceMap = new int[boardDim][boardDim];
        pieceSizes = new int[pieceCount];
        if (pieceCount == 16){
        // position pieces in predetermined coordinates
            if ( boardDim%2 != 0 ){
                System.out.println("WARNING: NO ALGORITHM FOR ODD DIMENSIONS YET!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                return;
            }
            // Writing to [y][x] makes the id 4 × (second index / 2) + first index / 2, which gives
            // 2 × 2 blocks; with 8 cells per side, pieceMap[5][2] gets 4 + 2 = 6.
            for (int x = 0; x < boardDim; ++x) {
                for (int y = 0; y < boardDim; ++y) {
                    int baseY = y%2 == 0 ? y/2 : (y-1)/2;
                    int baseX = x%2 == 0 ? x+x+1 : x+x-1;
                    pieceMap[y][x] = baseY+(baseX)-1;
                    
                }
            }
            countPieceSizes();
        } else if (pieceCount == 9) {
            // position pieces in predetermined coordinates
            for (int x = 0; x < boardDim; ++x) {
                for (int y = 0; y < boardDim; ++y) {
                    if (x < 3
                            && y < 3) {
                        pieceMap[x][y] = 0;
                    } else if (x < 5
                            && y < 3) {
                        pieceMap[x][y] = 1;
                    } else if (x < boardDim
                            && y < 3) {
                        pieceMap[x][y] = 2;
                    } else if (x < 3
                            && y < 5) {
                        pieceMap[x][y] = 3;
                    } else if (x < 5
                            && y < 5) {
                        pieceMap[x][y] = 4;
                    } else if (x < boardDim
                            && y < 5) {
                        pieceMap[x][y] = 5;
                    } else if (x < 3
                            && y < boardDim) {
                        pieceMap[x][y] = 6;
                    } else if (x < 5
                            && y < boardDim) {
                        pieceMap[x][y] = 7;
                    } else if (x < boardDim
                            && y < boardDim) {
                        pieceMap[x][y] = 8;
                    }
                }
            }
        }
    }

    /**
     * Counts the cells of each piece, leaving out the last row and column.
     */
    private static void countPieceSizes() {
        // Adds to the zeroed array from buildBoard, which keeps each count tied to one board
        // build.
        for (int i = 0; i < pieceCount; ++i) {

            for (int x = 0; x < boardDim - 1; ++x) {
                for (int y = 0; y < boardDim - 1; ++y) {
                    if (pieceMap[x][y] == i) {
                        pieceSizes[i]++;
                    }
                }
            }
        }
    }

    /**
     * Two passes per column index x: one along the second index and one with swapped indices along
     * the first, each offering a boundary to tryMerge.
     */
    private static void scanBoard() {

        // randomly merge neighbouring cells into other pieces
        for (int x = 0, n = 0; x < boardDim - 1; x++) {
            for (int y = 0; y < boardDim - 1; y++) {

                int current_piece = pieceMap[x][y];
                System.out.println("current_piece: "+current_piece);
                System.out.println("next piece: "+pieceMap[x][y + 1]);

                // check if the current piece can be merged with any available neighbours
                if (pieceMap[x + 1][y] - pieceMap[x][y] == 1) {
                    tryMerge(x, y, true);
                    y += 1;
                }
            }

            // check if the current piece can be merged with any available neighbours (vertical)
            if (x < boardDim - 1) {
                // Indices are swapped here, so the walk runs along the first index at second index
                // x, and any change of id between neighbours is offered.
                for (int y = 0; y < boardDim - 1; y++) {
                    int current_piece = pieceMap[y][x],
                            next_piece = pieceMap[y + 1][x];
                    if (current_piece != next_piece) {
                        tryMerge(y, x, false);
                        y += 1;
                    }
                }
            }
        }
    }

    /**
     * The 9-piece layout uses the size floor 9 in tryMergeColumn, and the 16-piece layout uses 4
     * in tryMergeRow; other counts merge nothing.
     */
    private static void tryMerge(int x, int y, boolean rowwise) {
        switch (pieceCount) {
            case 9:
                tryMergeColumn(x, y, rowwise);
                break;

            case 16:
                tryMergeRow(x, y, rowwise);
                break;
        }
    }

    /**
     * Randomly moves one boundary cell between two pieces; the piece losing a cell must count at
     * least 4, so a full 2 × 2 block counted at 4 can give one cell and then gives no more unless
     * it gains one.
     */
    private static void tryMergeRow(int x, int y, boolean rowwise) {
        if (rowwise) { // merge with the cell at y + 1
            
            // Values without a case, such as 1 here, leave the map unchanged.
            int action = GraphicsUtil.randomRange(0, 5);

            switch (action) {
                case 0:
                    return;
                case 2:
                case 3:
                    // the cell joins the next piece
                    if (pieceSizes[pieceMap[x][y]] >= 4 && canMerge(x, y, rowwise, false)) {
                        System.out.println("temp_piece_size[n]: " + pieceSizes[y] + "n: " + y);
                        pieceSizes[pieceMap[x][y + 1]]++;
                        pieceSizes[pieceMap[x][y]]--;
                        pieceMap[x][y] = pieceMap[x][y + 1];
                        return;
                    }
                    break;
                case 4:
                case 5:
                    // the next cell joins this piece
                    if (pieceSizes[pieceMap[x][y + 1]] >= 4 && canMerge(x, y + 1, rowwise, true)) {
                        pieceSizes[pieceMap[x][y]]++;
                        pieceSizes[pieceMap[x][y + 1]]--;
                        pieceMap[x][y + 1] = pieceMap[x][y];
                    }
                    break;
            }
        } else {

            // Same scheme along the first index: cases 1 and 2 give this cell to the piece at x +
            // 1, cases 3 and 4 take that cell, and values without a case do nothing.
            int action = GraphicsUtil.randomRange(0, 5);
            switch (action) {
                case 0:
                    return;
                case 1:
                case 2:
                    // the cell joins the piece at x + 1
                    if (pieceSizes[pieceMap[x][y]] >= 4 && canMerge(x, y, rowwise, true)) {
                        System.out.println("temp_piece_size[n]: " + pieceSizes[y] + "n: " + y);
                        pieceSizes[pieceMap[x + 1][y]]++;
                        pieceSizes[pieceMap[x][y]]--;
                        pieceMap[x][y] = pieceMap[x + 1][y];
                        return;
                    }
                    break;
                case 3:
                case 4:
                    // the cell at x + 1 joins this piece
                    if (pieceSizes[pieceMap[x + 1][y]] >= 4 && canMerge(x + 1, y, rowwise, false)) {
                        pieceSizes[pieceMap[x][y]]++;
                        pieceSizes[pieceMap[x + 1][y]]--;
                        pieceMap[x + 1][y] = pieceMap[x][y];
                    }
                    break;
            }
        }

    }

    /**
     * Same moves as tryMergeRow, but the piece losing a cell must count at least 9, so in the
     * 9-piece layout only pieces counted at 9 or more can shrink.
     */
    private static void tryMergeColumn(int x, int y, boolean rowwise) {
        if (rowwise) { // merge with the cell at y + 1
            int action = GraphicsUtil.randomRange(0, 5);

            switch (action) {
                case 0:
                    return;
                case 2:
                case 3:
                    // the cell joins the next piece
                    if (pieceSizes[pieceMap[x][y]] >= 9 && canMerge(x, y, rowwise, false)) {
                        System.out.println("temp_piece_size[n]: " + pieceSizes[y] + "n: " + y);
                        pieceSizes[pieceMap[x][y + 1]]++;
                        pieceSizes[pieceMap[x][y]]--;
                        pieceMap[x][y] = pieceMap[x][y + 1];
                        return;
                    }
                    break;
                case 4:
                case 5:
                    // the next cell joins this piece
                    if (pieceSizes[pieceMap[x][y + 1]] >= 9 && canMerge(x, y + 1, rowwise, true)) {
                        pieceSizes[pieceMap[x][y]]++;
                        pieceSizes[pieceMap[x][y + 1]]--;
                        pieceMap[x][y + 1] = pieceMap[x][y];
                    }
                    break;
            }
        } else {
            int action = GraphicsUtil.randomRange(0, 5);
            switch (action) {
                case 0:
                    return;
                case 1:
                case 2:
                    // the cell joins the piece at x + 1
                    if (pieceSizes[pieceMap[x][y]] >= 9 && canMerge(x, y, rowwise, true)) {
                        System.out.println("temp_piece_size[n]: " + pieceSizes[y] + "n: " + y);
                        pieceSizes[pieceMap[x + 1][y]]++;
                        pieceSizes[pieceMap[x][y]]--;
                        pieceMap[x][y] = pieceMap[x + 1][y];
                        return;
                    }
                    break;
                case 3:
                case 4:
                    // the cell at x + 1 joins this piece
                    if (pieceSizes[pieceMap[x + 1][y]] >= 9 && canMerge(x + 1, y, rowwise, false)) {
                        pieceSizes[pieceMap[x][y]]++;
                        pieceSizes[pieceMap[x + 1][y]]--;
                        pieceMap[x + 1][y] = pieceMap[x][y];
                    }
                    break;
            }
        }

    }

    /**
     * Decides whether the cell at (x, y) may change piece by checking that it matches the piece of
     * specific neighbours; any neighbour outside the map counts as allowed.
     */
    private static boolean canMerge(int x, int y, boolean rowwise, boolean side) {
        // Row merges check two neighbours: y's parity selects x + 1 or x - 1 (even y checks the
        // diagonal and the cell at y ± 1, odd y checks the diagonal and the cell at x - 1), and
        // side selects y + 1 or y - 1.
        if (rowwise) {
            if (y % 2 == 0) {
                if (side) {
                    if (x + 1 >= pieceMap.length
                            || y + 1 >= pieceMap[x].length) {
                        return true;
                    }
                    if (pieceMap[x][y] != pieceMap[x + 1][y + 1]
                            || pieceMap[x][y] != pieceMap[x][y + 1]) {
                        return false;
                    }
                } else {
                    if (x + 1 >= pieceMap.length
                            || y - 1 < 0) {
                        return true;
                    }
                    if (pieceMap[x][y] != pieceMap[x + 1][y - 1]
                            || pieceMap[x][y] != pieceMap[x][y - 1]) {
                        return false;
                    }
                }
            } else {
                if (side) {
                    if (x - 1 < 0) {
                        return true;
                    }
                    if (y + 1 >= pieceMap[x].length) {
                        return true;
                    }
                    if (pieceMap[x][y] != pieceMap[x - 1][y + 1]
                            || pieceMap[x][y] != pieceMap[x - 1][y]) {
                        return false;
                    }

                } else {
                    if (x - 1 < 0) {
                        return true;
                    }
                    if (y - 1 < 0) {
                        return true;
                    }
                    if (pieceMap[x][y] != pieceMap[x - 1][y - 1]
                            || pieceMap[x][y] != pieceMap[x - 1][y]) {
                        return false;
                    }
                }
            }
        } else if (x % 2 == 0) {
            if (side) {
                if (x + 1 >= pieceMap.length
                        || y + 1 >= pieceMap[x].length) {
                    return true;
                }
                if (pieceMap[x][y] != pieceMap[x + 1][y + 1]) {
                    return false;
                }
            } else {
                if (x + 1 >= pieceMap.length
                        || y - 1 < 0) {
                    return true;
                }
                if (pieceMap[x][y] != pieceMap[x + 1][y - 1]) {
                    return false;
                }
            }
        } else {
            if (side) {
                if (x - 1 < 0) {
                    return true;
                }
                if (y + 1 >= pieceMap[x].length) {
                    return true;
                }
                if (pieceMap[x][y] != pieceMap[x - 1][y + 1]) {
                    return false;
                }

            } else {
                if (x - 1 < 0) {
                    return true;
                }
                if (y - 1 < 0) {
                    return true;
                }
                if (pieceMap[x][y] != pieceMap[x - 1][y - 1]) {
                    return false;
                }
            }

        }

        return true;
    }

    private static void updatePlayerAnimation() {
        Minigame.updatePlayerAnimation();
    }

    /**
     * Fills a square 4 pixels larger than each tile behind a piece, on the board at its cell when
     * rel_selection is true, otherwise centred in the HUD.
     */
    private static void drawSelection(int selected, boolean rel_selection) {
        // Orange while a piece is carried, white in every other mode.
        int color = (!holding) && (!idle) ? 0xFFF89000 : 0xFFFFFF;
        for (int x = 0; x < pieceData[selected][PIECE_WIDTH]; ++x) {
            for (int y = 0; y < pieceData[selected][PIECE_HEIGHT]; ++y) {
                if (pieceTiles[selected][x][y] == -1) {
                    continue;
                }
                if (rel_selection) {
                    Game.setColor(color);
                    Game.fillRect(38 + (pieceData[selected][PIECE_X] + x) * tileSize,
                            49 + (pieceData[selected][PIECE_Y] + y) * tileSize,
                            tileSize + 4, tileSize + 4);
                } else {

                    Game.setColor(color);
                    Game.fillRect(-2 + (Game.getScreenWidth() >> 1) - (tileSize * pieceData[selected][PIECE_WIDTH] >> 1) + x * tileSize,
                            265 - tileSize * pieceData[selected][PIECE_HEIGHT] / 2 + y * tileSize,
                            tileSize + 4, tileSize + 4);
                }
            }
        }

    }

    /**
     * Fills the same 4-pixel-larger squares as drawSelection, but at the raw cursor position where
     * drawPieceAt will draw the carried piece.
     */
    private static void drawCursor(int selected, int x, int y) {
        int color = (!holding) && (!idle) ? 0xFFF89000 : 0xFFFFFF;

        for (int x2 = 0; x2 < pieceData[selected][PIECE_WIDTH]; ++x2) {
            for (int y2 = 0; y2 < pieceData[selected][PIECE_HEIGHT]; ++y2) {
                if (pieceTiles[selected][x2][y2] == -1) {
                    continue;
                }

                Game.setColor(color);
                Game.fillRect(-2 + x + x2 * tileSize,
                        -2 + y + y2 * tileSize,
                        tileSize + 4, tileSize + 4);
            }
        }

    }

    /**
     * True while the player position lies inside ScreenLayout.boxLimits, the area where the action
     * key switches modes.
     */
    private static boolean isSelectPressed() {
        return GraphicsUtil.isInside(Minigame.getPosX(), Minigame.getPosY(), ScreenLayout.boxLimits);
    }

    /**
     * True while the player position lies inside ScreenLayout.boxCoords; cursorColumn, cursorRow
     * and moveCursor treat that box as the board.
     */
    private static boolean isActionPressed() {
        return GraphicsUtil.isInside(Minigame.getPosX(), Minigame.getPosY(), ScreenLayout.boxCoords);
    }

    /**
     * Snapping is stable: with tileSize 24, x 100 maps to column 3 and becomes 112, and 112 again
     * maps to column 3.
     */
    private static void placeCursor() {
        if (isActionPressed()) {
            Minigame.setPlayerPosition(40 + tileSize * cursorColumn(), 51 + tileSize * cursorRow());
        }
    }

    /**
     * pick true lifts the selected piece and false places it at the cursor cell; both update
     * LOCKED, placedCount and occupancy, and the method returns true in every case.
     */
    private static boolean movePiece(boolean pick) {
        int piece = selected;
        // The board cell is set before the occupancy loop, so a placement marks the new cells
        // while a pickup clears the cells it was on.
        if (!pick) {
            pieceData[piece][PIECE_X] = cursorColumn();
            pieceData[piece][PIECE_Y] = cursorRow();
        }
        pieceData[piece][PIECE_LOCKED] = pick ? 0 : 1;
        placedCount += pick ? -1 : 1;


        for (int x = 0; x < pieceData[piece][PIECE_WIDTH]; ++x) {
            for (int y = 0; y < pieceData[piece][PIECE_HEIGHT]; ++y) {
                if (pieceTiles[piece][x][y] == -1) {
                    continue;
                }

                occupancy[x + pieceData[piece][PIECE_X]][y + pieceData[piece][PIECE_Y]] = pick ? 0 : 1;
            }
        }

        return true;
    }

    /**
     * Returns the lowest-index locked piece with a non-empty tile on the cursor cell, or -1 off
     * the board or when none matches; select also makes it the selection.
     */
    private static int findPieceAtCursor(boolean select) {
        int x = cursorColumn(), y = cursorRow();
        if (x < 0 || y < 0) {
            return -1;
        }
        for (int i = 0; i < pieceCount; ++i) {
            if (pieceData[i][PIECE_X] > x || pieceData[i][PIECE_Y] > y) {
                continue;
            }
            if (pieceData[i][PIECE_LOCKED] != 1) {
                continue;
            }

            if (pieceData[i][PIECE_X] + pieceData[i][PIECE_WIDTH] <= x
                    || pieceData[i][PIECE_Y] + pieceData[i][PIECE_HEIGHT] <= y) {
                continue;
            }

            if (pieceTiles[i][x - pieceData[i][PIECE_X]][y - pieceData[i][PIECE_Y]] == -1) {
                continue;
            }
            if (select) {
                selected = i;
            }
            return i;
        }
        return -1;
    }

    /**
     * Besides the placedCount check, the loop requires every piece to be locked at its solved cell
     * with NO_FLIP; on success it stops the timer before returning.
     */
    private static boolean isSolved() {
        if (placedCount < pieceCount - 1) {
            return false;
        }

        for (int i = 0; i < pieceCount; ++i) {
            if (pieceData[i][PIECE_X] != pieceData[i][PIECE_SRC_X]
                    || pieceData[i][PIECE_Y] != pieceData[i][PIECE_SRC_Y]
                    || pieceData[i][PIECE_LOCKED] != 1
                    || pieceData[i][PIECE_FLIP_FLAGS] != NO_FLIP) {
                return false;
            }
        }
        Minigame.stopTimer();
        return true;
    }
}
