/**
 * Runs a timed arithmetic puzzle in which each term appears as a weekday or month name and counts
 * as that name's index in dayNames or monthNames, and the player keys in the numeric result. The
 * host drives everything through dispatchAction: actions 0 and 7 queue assets, 1 steps the loader,
 * 2 reads the level row, and 3, 4 and 5 update, read keys and draw each frame. All fields are
 * static and shared by these calls. Per puzzle, state goes 0 → 4 → 5 → 6 → 4, and on time-out it
 * goes 5 → 1 → 7 → -1.
 */
public final class MathPuzzleScene implements ScreenLayout {

    /* fields */
    private static int state;

    private static SpriteSheet sprites;
    private static Sprite board;

    /**
     * Set by drawAnswerScreen when a tutorial answer has been typed, and cleared by updateState in
     * state 5 after that answer is checked.
     */
    private static boolean submitPending = false;

    /**
     * Seven ints per level, read at Config.level * 7 + k: 0 and 1 are hard and normal startIndex,
     * 2 threshold, 3 term count, 4 range, 5 term mode, 6 step.
     */
    private static int[] levelData;
    private static int startIndex, threshold, range, step;
    private static final String[] dayNames =
        {"NONE", "MONDAY", "TUESDAY", "WEDNESDAY",
        "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};
    private static final String[] monthNames =
        {"NONE", "JANUARY", "FEBRUARY", "MARCH",
        "APRIL", "MAY", "JUNE", "JULY", "AUGUST",
        "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};
    private static final String[] operatorSymbols = {"+", "-", "*"};
    /**
     * Each entry is {index, kind}. Kind 1 shows dayNames[index] and any other kind shows
     * monthNames[index]. The index is also the value used in the arithmetic, so {3, 0} shows MARCH
     * and counts as 3.
     */
    private static int[][] terms;
    /**
     * operators[i] joins terms[i] and terms[i + 1] and indexes operatorSymbols.
     */
    private static int[] operators;
    private static int answer;
    private static int input;
    /**
     * scores[0] is the player's bonus shown through drawScores; entries 1 to 3 only grow in
     * addRandomScores.
     */
    private static int[] scores = new int[4];
    private static int timer;

    static boolean cursorOn = true;
    /**
     * Counts down once per draw; the cursor toggles on the fourth draw, when it reaches 0.
     */
    static int blinkFrames = 3;

    /**
     * Grows by 4 per drawTerms call until it reaches 176, starting from 0 each time state 4 runs.
     * handleInput ignores keys until it is at least 175.
     */
    private static int panelHeight = 0;
    /**
     * Shifts the term rows, the underline and the answer, and the target y passed to Minigame (205
     * - lineOffset). Set to -2 on level 2 and to 12 otherwise.
     */
    private static int lineOffset;

    /* methods */
    private static void drawAnswerScreen() {
        // The delete hint is shown only once a key has set Game.showHint, and never on level 0,
        // where key 17 does not clear input.
        if (!Game.showHint || Config.level == 0) {
        } else {
            TextRenderer.getFontE().setPalette(2);
            TextRenderer.getFontE().drawText(Game.graphics, "#", gridY - 21, 27, 17);
            TextRenderer.getFontE().setPalette(1);
            TextRenderer.getFontE().drawText(Game.graphics, ": Delete", gridY + 8, 27, 17);
        }

        // Only states 4 to 6 draw anything; every other state falls to the empty default.
        switch (state) {
            case 4:
            case 5:
            case 6:
                drawTerms();

                int overlayHeight = 75;

                MenuScreen.fillOverlay(1600786346);
                MenuScreen.drawOverlayRect(0, 245, 240, overlayHeight);
                int row;
                int rowHeight = board.sheet.getFrameHeight(31);

                // Two copies of the board are stacked from y 245, each one frame-31 height below
                // the last.
                for (row = 0; row < 2; ++row) {
                    board.setPosition(0, 245 + row * rowHeight);
                    board.draw();
                }

                TextRenderer.getFontA().setPalette(0);
                TextRenderer.getFontA().drawText(Game.graphics, "Input Answer ", 120, 250, 1);
                drawSubmitHint();
                Game.setColor(255);
                drawScores();
                Game.setColor(16711680);
                // Until the progress bar finishes, the answer row is not drawn, unless
                // GameStatus.inTutorial.
                if (!Minigame.progressBar.isAnimationDone() && !GameStatus.inTutorial) {
                    return;
                }

                // With no input a blinking dash stands in for the answer. Starting from
                // blinkFrames 3, three draws count it down to 0, and the fourth resets it and
                // flips cursorOn.
                if (input == 0) {
                    if (cursorOn) {
                        TextRenderer.getFontC().drawText(Game.graphics, "-", 120, 285, 17);
                    }

                    if (blinkFrames > 0) {
                        --blinkFrames;
                        return;
                    }

                    blinkFrames = 3;
                    cursorOn = !cursorOn;
                } else {
                    // While GameStatus.inTutorial, any typed answer is flagged here and then submitted
                    // by updateState in state 5.
                    TextRenderer.getFontC().drawText(Game.graphics, "" + input, 120, 281, 17);
                    if (GameStatus.inTutorial) {
                        submitPending = true;
                    }
                }
            default:
        }
    }

    private static void drawSubmitHint() {
        sprites.drawString(Game.graphics, 6, 120, 290, 3);
    }

    /**
     * Only states 1 and 3 do extra work: a 1000 ms countdown for updateState, and a stopped game
     * timer. States 4, 5 and 6 are also assigned directly elsewhere with the same effect.
     */
    private static void setState(int newState) {
        state = newState;
        switch(newState) {
        case 0:
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        default:
            break;
        case 1:
        case 3:
            timer = 1000;
            Minigame.stopTimer();
        }

    }

    private static void updateState() {
        switch(state) {
        case 0:
            // Waits while Minigame reports game state 3. After that it reloads the level row and
            // starts the first puzzle.
            if (Minigame.getGameState() != 3) {
                Minigame.setBonusEnabled(true);
                loadLevel();
                setState(4);
            }
            break;
        case 1:
        case 3:
            timer -= Game.frameTime;
            if (timer < 0) {
                // Reports a win from state 1 and a loss from state 3, after the 1000 ms set by
                // setState.
                Minigame.setWon(state == 1);
                timer = 6000;
                Minigame.hideActionButton();
                setState(7);
            }
            break;
        case 4:
            board.update(Game.frameTime);
            // Read as done || (inTutorial && !paused). The tutorial does not wait for the progress
            // bar, but only a finished bar starts the game timer below.
            if (Minigame.progressBar.isAnimationDone() || GameStatus.inTutorial && !GameStatus.paused) {
                generateTerms();
                state = 5;
            }

            if (Minigame.progressBar.isAnimationDone() && !GameStatus.inTutorial) {
                Minigame.startTimer();
            }
            // Resetting panelHeight makes drawTerms grow the panel again for the new puzzle, which
            // also locks input until it is full.
            panelHeight = 0;
		 	if(Config.level == 2)
		 	{
		 		lineOffset = -2;
		 	}
		 	else
		 	{
		 		lineOffset = 12;
		 	}
		 	System.out.println(Config.level + "   terms.length     " + terms.length);
            break;
        case 5:
            board.update(Game.frameTime);

            // Running out of time outside the tutorial moves to state 1, which ends the round
            // through state 7.
            if (Minigame.getTimeLeft() <= 0L && !GameStatus.inTutorial) {
                setState(1);
            }

            if (GameStatus.inTutorial) {
                // Button value 128 skips two tutorial steps at once.
                if (GameStatus.readButtons() == 128) {
                    GameStatus.nextTutorialStep();
                    GameStatus.nextTutorialStep();
                }

                if (submitPending) {
                    try {
                        // Blocks the update for one second before the typed answer is compared.
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }

                    if (input == answer) {
                        GameStatus.nextTutorialStep();
                    } else {
                        GameStatus.onWrong();
                    }

                    submitPending = false;
                    input = 0;
                }
            }

            addRandomScores();
            break;
        case 6:
            board.update(Game.frameTime);
            // Once the hit or miss animation has finished, input is cleared and state 4 builds the
            // next puzzle.
            if (Minigame.isActionButtonDone()) {
                input = 0;
                state = 4;
            }
            break;
        case 7:
            Minigame.endRound();
            // -1 matches no case, so further updates do nothing until dispatchAction sets a new
            // state.
            setState(-1);
            break;
        case 2:
        default:
            break;
        }

        if (GameStatus.inTutorial && !GameStatus.paused) {
            GameStatus.getMessageBox().scrollTo(0);
        }

    }

    private static void drawScores() {
        Minigame.setBonusScore(scores[0]);
    }

    private static void generateTerms() {
        int i;
        if (GameStatus.inTutorial) {
            terms[0][0] = 1;
            terms[0][1] = 0;
            terms[1][0] = 1;
            terms[1][1] = 1;
            answer = 2;

            // With the two terms that loadLevel allocates in the tutorial, this loop does not run
            // and the puzzle is JANUARY + MONDAY = 1 + 1 = 2.
            for (i = 2; i < terms.length; ++i) {
                terms[i][0] = 1;
                terms[i][1] = 1;
                ++answer;
            }

            operators[0] = 0;

            for (i = 0; i < operators.length; ++i) {
                operators[i] = 0;
            }

        } else {
            // Redraws until the answer lies in 1 to 99. The answer then has one or two digits,
            // which is the rule the digit-count check in handleInput relies on.
            do {
                for (i = 0; i < terms.length; ++i) {
                    terms[i] = randomTerm();
                }

                for (i = 0; i < operators.length; ++i) {
                    operators[i] = randomValue();
                }

                computeAnswer();
            } while (answer >= 100 || answer <= 0);

        }
    }

    /**
     * Folds strictly left to right with no precedence: 3 + 2 * 4 gives 20, not 11. An operator
     * outside 0 to 2 leaves the running result unchanged for that term. The work is done on
     * copies, so terms and operators are only read.
     */
    private static void computeAnswer() {
        int[][] termsCopy = new int[terms.length][2];
        int[] operatorsCopy = new int[operators.length];

        int result;
        for (result = 0; result < terms.length; ++result) {
            System.arraycopy(terms[result], 0, termsCopy[result], 0, terms[result].length);
        }

        System.arraycopy(operators, 0, operatorsCopy, 0, operators.length);
        result = termsCopy[0][0];

        for (int i = 1; i < termsCopy.length; ++i) {
            switch (operatorsCopy[i - 1]) {
                case 0 -> result += termsCopy[i][0];
                case 1 -> result -= termsCopy[i][0];
                case 2 -> result *= termsCopy[i][0];
            }
        }

        answer = result;
    }

    /**
     * Returns randomRange(0, 100) % range. operatorSymbols has three entries, so the level's range
     * must keep this value within 0 to 2.
     */
    private static int randomValue() {
        int value = -1;
        switch (Config.level) {
            case 0 -> {
                value = GraphicsUtil.randomRange(0, 100) % range;
                return value;
            }
            case 1 -> {
                value = GraphicsUtil.randomRange(0, 100) % range;
                return value;
            }
            case 2 -> {
                value = GraphicsUtil.randomRange(0, 100) % range;
                return value;
            }
        }

        return value;
    }

    private static int[] randomTerm() {
        // Term mode from offset 5 of the level row: 1 gives day terms, 0 and 2 give month terms,
        // and 3 picks the kind at random for each term.
        int mode = levelData[Config.level * 7 + 5];
        int kind = 0;
        switch (mode) {
            case 0: 
            default:
                break;
            case 1:
                kind = 1;
                break;
            case 2:
                kind = 0;
                break;
            case 3:
                kind = GraphicsUtil.randomRange(0, 2);
        }

        int[] term;
        (term = new int[2])[1] = kind;
        // The two bounds match the sizes of dayNames (8) and monthNames (13), whose index 0 is
        // NONE.
        if (kind == 1) {
            term[0] = GraphicsUtil.randomRange(1, 8);
        } else {
            term[0] = GraphicsUtil.randomRange(1, 13);
        }

        return term;
    }

    private static void drawTerms() {
        String termText = "";
        String operatorText = "";
        // A freshly allocated terms array holds zeros, so nothing is drawn until generateTerms has
        // filled it.
        if (terms[0][0] == 0) {
        } else {
            TextRenderer.getFontC().setPalette(1);

            int i;
            for (i = 0; i < terms.length; ++i) {
                // Names go one per line in a right-aligned column. Operators go in a left column
                // offset down so that each sits between two names.
                termText = termText + (terms[i][1] == 1 ? dayNames[terms[i][0]] : monthNames[terms[i][0]]) + '\n';
                if (i != terms.length - 1) {
                    operatorText = operatorText + operatorSymbols[operators[i]] + '\n';
                }
        	}
		TextRenderer.getFontC().lineGap = 10;
		if(panelHeight < 175)
		{
			panelHeight += 4;
		}	
		Game.fillRect(0,60,240,panelHeight);
		
		TextRenderer.getFontC().drawText(Game.graphics, termText, 200, 100+lineOffset, 24);
		TextRenderer.getFontC().drawText(Game.graphics, operatorText, 23, 128+lineOffset, 20);
			
		Game.setColor(2184681);
		// The underline y is 75 + lineOffset + 42 per term. For example, three terms on level 0
		// give 75 + 12 + 126 = 213.
		Game.fillRect(20, 75+lineOffset + terms.length*42, 200, 1);
		Game.setColor(15658734);
		Game.fillRect(19, 76+lineOffset + terms.length*42, 202, 1);
		Game.fillRect(20, 77+lineOffset + terms.length*42, 200, 1);
		
		if(input == 0)
			TextRenderer.getFontC().drawText(Game.graphics, "? ", 176, 86+lineOffset + terms.length*42, 24);
		else
			TextRenderer.getFontC().drawText(Game.graphics, input+" ", 176, 86+lineOffset + terms.length*42, 24);


		TextRenderer.getFontC().drawText(Game.graphics, "=", 40, 86+lineOffset + terms.length*42, 24);
			
        }
    }

    private static void handleInput() {
        int key = Game.getKey();
        if (GameStatus.paused) {
        } else {
            if (panelHeight < 175) {
                return;
            }

            if (state == 6) {
                return;
            }

            if (state == 5) {
                if (GameStatus.inTutorial) {
                    // The tutorial displays the expected answer on every input call in state 5.
                    GameStatus.showText(answer + "", "_");
                }

                if (key < 0) {
                    return;
                }

                Minigame.resetActionButton();
                if (key == 17 && Config.level != 0) {
                    clearInput();
                    return;
                }

                // Keys 6 to 15 map to the digit key - 6, for example key 11 gives 5. Any other key
                // is ignored.
                if (key == 11) {
                    appendDigit(5);
                } else if (key == 8) {
                    appendDigit(2);
                } else if (key == 14) {
                    appendDigit(8);
                } else if (key == 7) {
                    appendDigit(1);
                } else if (key == 9) {
                    appendDigit(3);
                } else if (key == 10) {
                    appendDigit(4);
                } else if (key == 12) {
                    appendDigit(6);
                } else if (key == 13) {
                    appendDigit(7);
                } else if (key == 15) {
                    appendDigit(9);
                } else {
                    if (key != 6) {
                        return;
                    }

                    appendDigit(0);
                }

                // the answer is checked once the input has as many digits as the answer
                if (answer > 9 && input > 9 || answer < 10 && input < 10) {
                    // While GameStatus.inTutorial, the check is left to the submitPending path in
                    // updateState.
                    if (GameStatus.inTutorial) {
                        return;
                    }

                    // Reached once the digit counts match. For answer 42, typing 4 leaves input at
                    // 4 and waits, and typing 2 makes 42 and lands here. A wrong answer of the
                    // right length also ends the puzzle.
                    addScore();
                    if (input == answer) {
                        Sound.play(0, 8, 1);
                        Minigame.triggerHitThenMove(182, 205 - lineOffset);
                    } else {
                        Sound.play(0, 9, 1);
                        Minigame.triggerActionThenMove(182, 205 - lineOffset);
                    }

                    // State 6 makes handleInput return early, so no keys count until updateState
                    // returns to state 4.
                    setState(6);
                }
                Game.showHint = true;
            }
        }
    }

    private static void addScore() {
        // Only a correct answer adds the level's step to the player's score.
        if (input == answer) {
            scores[0] += step;
        }

    }

    private static void clearInput() {
        input = 0;
    }

    /**
     * 0 becomes the digit, one digit gains a second, and two digits get their last digit replaced,
     * for example 47 then 5 gives 45. Typing 0 on empty input leaves it at 0.
     */
    private static void appendDigit(int digit) {
        if (input == 0) {
            input = digit;
        } else if (input < 10) {
            input = input * 10 + digit;
        } else {
            input = input / 10 * 10 + digit;
        }
    }

    public static void dispatchAction(int action) {
        switch(action) {
        case 0:
            break;
        case 1:
            if (!ResourceLoader.advanceScript()) {
                // loadAssets must run before resetCache, because it fetches the level data and
                // sprites through findCached and resetCache wipes that cache.
                loadAssets();
                ResourceLoader.resetCache();
            }
            return;
        case 2:
            loadLevel();
            Minigame.setTimer(startIndex, false);
            setState(0);
            return;
        case 3:
            updateState();
            return;
        case 4:
            handleInput();
            return;
        case 5:
            drawAnswerScreen();
            return;
        case 6:
            releaseAssets();
            return;
        case 7:
            if (GameStatus.inTutorial) {
                Sound.stopAll();
                GameStatus.goToStep(0);
                Sound.playSfx(0);
            }

            Minigame.hideActionButton();
            Minigame.setBonusScore(0);
            setState(0);
            break;
        case 8:
            // Counts as a correct answer: input is set to the answer, the score is added, and the
            // puzzle moves to the animation wait.
            input = answer;
            addScore();
            setState(6);
            return;
        default:
            return;
        }

        // queue the level data ("/10") and the sprites ("/9") for loading
        byte[] stepTypes = {8, 8};
        String[] packNames = {"/10", "/9"};
        int[] stepParams = {3, 1};
        ResourceLoader.startPack(1);
        // The two type-8 steps with params 3 and 1 give totalSubSteps (3 - 1) + (1 - 1) = 2. The
        // script returns to state 2 when it finishes.
        ResourceLoader.startScript(stepTypes, packNames, stepParams, 2);
    }

    private static void releaseAssets() {
        board = null;
        sprites = null;
    }

    private static void addRandomScores() {
        for(int i = 1; i < scores.length; ++i) {
            // Each opponent gains step when the roll falls below threshold. The roll is drawn from
            // a range of 100 * frameTime values, so threshold 5 with frameTime 50 gives about 5
            // chances in 5000 per update.
            int roll = GraphicsUtil.randomRange(0, 100 * Game.frameTime);
            if (roll < threshold) {
                scores[i] += step;
            }
        }

    }

    private static void loadAssets() {
        if (Game.cachedImage != null) {
            Game.cachedImage = null;
        }

        // The names and id 1 match the two packs queued at the end of dispatchAction.
        sprites = (SpriteSheet)ResourceLoader.findCached("/9", 1);
        state = 0;

        levelData = (int[]) ResourceLoader.findCached("/10", 1);
        board = new Sprite();
        board.setSheet(Minigame.getBackgroundImage());
        board.setAnimation(1, -1);
        board.setPosition(0, 245);
    }

    private static void loadLevel() {
        if (Config.isHardMode()) {
            startIndex = levelData[Config.level * 7];
        } else {
            startIndex = levelData[Config.level * 7 + 1];
        }

        threshold = levelData[Config.level * 7 + 2];
        if (GameStatus.inTutorial) {
            // The tutorial always uses two terms and so one operator, whatever the level row says.
            terms = new int[2][2];
        } else {
            terms = new int[levelData[Config.level * 7 + 3]][2];
        }

        range = levelData[Config.level * 7 + 4];
        step = levelData[Config.level * 7 + 6];
        // One operator sits between each pair of terms, so there is one fewer operator than terms.
        operators = new int[terms.length - 1];
        scores[0] = scores[1] = scores[2] = scores[3] = 0;
        answer = 0;
        input = 0;
    }
}
