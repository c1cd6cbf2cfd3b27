/**
 * Runs a hex-board arithmetic minigame. The player moves a cursor over a jagged grid of digits,
 * picks two adjacent cells, and scores when their sum, difference or product equals a generated
 * target. The host drives everything through onCommand: commands 0 and 1 load the tile sheet and
 * end in startLevel, and commands 3, 4 and 5 run tick, handleInput and renderPlay. All state is
 * static and shared. Tick steps a state machine that refills the board one cell per tick, builds
 * an equation, judges the two picks, removes a matching pair, marks cells with no live neighbour
 * as -2, and clears those every 500 ms once no digit has a partner. Odd rows hold one extra cell
 * and are drawn half a cell higher, which sets every adjacency rule here.
 */
public final class HoneycombGame implements ScreenLayout {
	/**
	 * Index into operationNames and operationSymbols, and the operator the checks apply: 0 adds, 1
	 * subtracts, 2 multiplies.
	 */
	private static int operation = 0;
	/**
	 * Target set by generateEquation from two adjacent cells; any picked pair whose result equals
	 * it counts as a match.
	 */
	private static int answer = 0;
	
	/**
	 * Cursor cell, read as board[row][col]; row runs from 0 to 6.
	 */
	private static int row = 0;
	private static int col = 0;

	private static SpriteSheet tileImage;
	/**
	 * Jagged board of 7 rows: even rows hold evenRowLength cells, odd rows one more. A cell holds
	 * a digit from GraphicsUtil.randomRange(0, 10), -1 once removed, -2 once isolated (no live neighbour),
	 * or -3, which is drawn with the selection tile.
	 */
	private static int[][] board;
	/**
	 * Cells per even row, set by startLevel to 2 + Config.level; oddRowLength is one more, so
	 * level 0 gives rows of 2 and 3.
	 */
	private static int evenRowLength;
	private static int oddRowLength;
		
	/**
	 * Next cell fillBoardCell writes, together with fillCol; both advance in row-major order and
	 * return to 0 after the last cell.
	 */
	static int fillRow = 0;
	
	/**
	 * Two decorative sprites; renderPlay gives each a new animation whenever the old one ends.
	 */
	private static Sprite[] pointers;
	/**
	 * Six tutorial arrows that drawCell(-1, ...) places on the cursor; renderPlay sets this to
	 * null outside the tutorial, which is why tick checks for null.
	 */
	private static Sprite[] moveButtons;
	/**
	 * Two sprites that play animations 4 and 5 on every new equation and switch to 6 and 7
	 * whenever an animation ends; the equation text is shown only while the first sits on its last
	 * frame.
	 */
	private static Sprite[] selectorSprites;
	
	private final static String[] operationNames = {"ADDITION", "SUBTRACTION", "MULTIPLICATION"};
	
	private final static String[] operationSymbols = {"+", "-", "*"};
	
	/**
	 * The two picks: selection[i][0] is the row and selection[i][1] the column. -1 in the row slot
	 * means that pick is empty, and callers test only that slot.
	 */
	private static int[][] selection;
	
	/**
	 * Milliseconds left in the GAME_OVER or LOSE_DELAY pause, reduced by Game.frameTime in tick.
	 */
	private static int timeLeft;	
	
	/**
	 * Bonus score passed to Minigame.setBonusScore; every decrement is guarded by score > 0, so it
	 * never drops below zero.
	 */
	private static int score = 0;
	
	/**
	 * True when the cursor is in the extra last column that only odd rows have. It is computed at
	 * the start of handleInput, before the move.
	 */
	private static boolean onLastCol;
		
	/**
	 * Current STATE_ value, or -1 after STATE_ACTION; -1 matches no case in tick.
	 */
	private static int state;
	
	/**
	 * Vertical pixel offset added to every cell: 25, 13 or 0 for levels 0, 1 and 2.
	 */
	private static int boardTop;

	
	private static void renderPlay() {
		// STATE_ACTION draws nothing here; other states redraw only when Game.needsRedraw is set,
		// which tick does on every call.
		switch (state) {
			case STATE_ACTION:
				break;
			default:
				if (Game.needsRedraw) {
					//Draw the static background
					tileImage.drawFrame(Game.graphics, 0, 0, 0, 0); //background
										
					//update and draw the pointers
					if(pointers[0].isAnimationDone()){
						// A value below 20 from randomRange(0, 100) picks the alternate animation;
						// otherwise the usual one is replayed.
						if (GraphicsUtil.randomRange(0, 100) < 20) {
							pointers[0].setAnimation(3, 1);
						} else {
							pointers[0].setAnimation(1, 1);
						}
					}
					
					if(pointers[1].isAnimationDone()){
						if (GraphicsUtil.randomRange(0, 100) < 20) {
							pointers[1].setAnimation(2, 1);
						} else {
							pointers[1].setAnimation(0, 1);
						}
					}
					
					pointers[0].draw();
					pointers[1].draw();
					
					selectorSprites[0].draw();
					selectorSprites[1].draw();

					
					// Equation line at y 280: the first pick's digit or X, the operator, the
					// second pick or Y, then the answer.
					if (selectorSprites[0].frame == selectorSprites[0].frameCount() - 1) {
						TextRenderer.getFontE().setPalette(3);
						if (selection[0][0] == -1) {
							TextRenderer.getFontE().drawText(Game.graphics, "X", 12, 280, 20);
						} else {
							TextRenderer.getFontE().drawText(Game.graphics, board[selection[0][0]][selection[0][1]] + "", 12, 280, 20);
						}
						TextRenderer.getFontE().setPalette(1);
						TextRenderer.getFontE().drawText(Game.graphics, operationSymbols[operation] + "", 22, 280, 20);
						TextRenderer.getFontE().setPalette(3);
						if (selection[1][0] == -1) {
							TextRenderer.getFontE().drawText(Game.graphics, "Y", 32, 280, 20);
						} else {
							TextRenderer.getFontE().drawText(Game.graphics, board[selection[1][0]][selection[1][1]] + "", 32, 280, 20);
						}
						TextRenderer.getFontE().setPalette(1);
						TextRenderer.getFontE().drawText(Game.graphics, "=", 42, 280, 20);	
						TextRenderer.getFontE().setPalette(3);
						TextRenderer.getFontE().drawText(Game.graphics, answer + "", 52, 280, 20);
					}
					
										
					// Draw order is level frame, cursor, first pick, then cells, so the digits are
					// painted over the cursor and selection tiles.
					tileImage.drawFrame(Game.graphics, Config.level + 1, 0, boardTop, 0); //draws the bus
					//cursor rendering
					
					if (state != STATE_EMPTYING) {
						drawCursor();
					}
					
					drawFirstSelection();
					
					//Draw the board
					drawBoard();					
					
					TextRenderer.getFontE().setPalette(1);
					if (selectorSprites[0].frame == selectorSprites[0].frameCount() - 1) {
						TextRenderer.getFontE().setPalette(3);
						TextRenderer.getFontE().drawText(Game.graphics, "OBTAIN", 10, 53, 20);
						TextRenderer.getFontE().setPalette(1);
						TextRenderer.getFontE().drawText(Game.graphics, answer + "", 172, 53, 24);
						TextRenderer.getFontE().setPalette(3);
						TextRenderer.getFontE().drawText(Game.graphics, "BY", 10, 64, 20);
						TextRenderer.getFontE().setPalette(1);
						TextRenderer.getFontE().drawText(Game.graphics, operationNames[operation], 172, 64, 24);	
						
					}
				}
				// Arrows show only while nothing is picked or while the cursor rests on the first
				// pick.
				if (GameStatus.inTutorial) {
					if (selection[0][0] == -1 || (selection[0][0] == row && selection[0][1] == col)) {
						updateMoveButtons();
					}
				} else {
					moveButtons = null;
				}
				break;

		}

	}
	
	/*
	 * This method manages the guide arrows in tutorial mode
	 */
	private static void updateMoveButtons() {
		// drawCursor gives all six arrows one shared position; (0, 0) means they have not been
		// placed yet, so nothing is drawn.
		if (moveButtons[0].x == 0 && moveButtons[0].y == 0) {
			return;
		}
		// The tests match the moves in handleInput. On even rows col > -1 always holds, so only
		// odd rows need col > 0 for a left diagonal. On even rows col < evenRowLength always holds
		// for the right diagonals.
		if (row > 0 && col > (row % 2 == 0 ? -1 : 0)) {
			moveButtons[0].draw();
		}
		if (row < 6 && col > (row % 2 == 0 ? -1 : 0)) {
			moveButtons[1].draw();
		}
		if (row > 0 && col < (row % 2 == 0 ? evenRowLength : oddRowLength - 1)) {
			moveButtons[2].draw();
		}
		if (row < 6 && col < (row % 2 == 0 ? evenRowLength : oddRowLength - 1)) {
			moveButtons[3].draw();
		}
		if (col > 0) {
			moveButtons[4].draw();
		}
		if (col < (row % 2 == 0 ? evenRowLength - 1 : oddRowLength - 1)) {
			moveButtons[5].draw();
		}
	}
	
	/*
	 * Draws an item from the tile sheet at a specific board coordinate,
	 * or positions the guide arrows there when index is -1
	 */
	private static void drawCell(int index, int cellRow, int cellCol, int offsetX, int offsetY) {
		// Board rows become screen columns 29 px apart, and board columns become screen rows 34 px
		// apart. Odd rows shift up 17 px, half a cell; for example, cell (1, 2) lands at x 40, y
		// 159 + boardTop before offsets.
		int drawPosX = 11 + cellRow * 29;
		int drawPosY = 108 + cellCol * 34 + boardTop;
		if (cellRow % 2 != 0) {
			drawPosY -= 17;
		}
		// Index -1 draws nothing and instead moves all six arrows onto this cell.
		if (index == -1) {
			for (int i = 0; i < moveButtons.length; i++) {
				moveButtons[i].setPosition(drawPosX + offsetX, drawPosY + offsetY);
			}
		} else {
			tileImage.drawFrame(Game.graphics, index, drawPosX + offsetX, drawPosY + offsetY, 0);
		}
	}
	
	private static void drawCursor() {
		// No cursor is drawn while the board is refilling.
		if (state == STATE_FILLING) {
			return;
		}
		if (GameStatus.inTutorial) {
			drawCell(-1, row, col, 0, 0);
		}
		// Offset 11 is the cursor tile; 12 marks picked or -3 cells, and 13 marks isolated cells.
		drawCell(GRAPHIC_RANGE_START + 11, row, col, 0, 0);
	}
	
	private static void drawFirstSelection() {
		if (selection[0][0] != -1) {
			drawCell(GRAPHIC_RANGE_START + 12, selection[0][0], selection[0][1], 0, 0);
		}
	}
	
	private static void drawBoard() {
		for (int y = 0; y < board.length; y++) {
			for (int x = 0; x < board[y].length; x++) {
				// Removed cells leave a gap; digit d uses frame GRAPHIC_RANGE_START + d, nudged
				// 16, 10 px inside the cell.
				if (board[y][x] != -1) {
					if (board[y][x] == -2) {
						drawCell(GRAPHIC_RANGE_START + 13, y, x, 0, 0);
					} else if (board[y][x] == -3) {
						drawCell(GRAPHIC_RANGE_START + 12, y, x, 0, 0);
					} else {
						drawCell(GRAPHIC_RANGE_START + board[y][x], y, x, 16, 10);
					}
				}
			}
		}
	}
	
	/**
	 * PLAY lasts one tick and hands over to FILLING, while ACTION ends the round.
	 */
	private final static int STATE_PLAY = 0;
	private final static int STATE_GAME_OVER = 1;
	private final static int STATE_OPERATING = 2;
	private final static int STATE_LOSE_DELAY = 3;
	private final static int STATE_FILLING = 4;
	private final static int STATE_RESETTING = 5;
	private final static int STATE_CHECK_ANSWER = 6;
	private final static int STATE_EMPTYING = 7;
	private final static int STATE_ACTION = 8;
	private final static int STATE_WIN_DELAY = 9;
	private static void setState(int newState) {
		// Both ending states pause 1000 ms and stop the round timer. EMPTYING stamps the time so
		// its removals are spaced 500 ms apart.
		switch (newState) {
			case STATE_LOSE_DELAY:
			case STATE_GAME_OVER:
				timeLeft = 1000;
				Minigame.stopTimer();
				break;
			case STATE_EMPTYING:
				lastFrameTime = System.currentTimeMillis();
				break;
		}
		state = newState;
	}
	
	private static void tick() {
		//updates both pointers
		if (firstFrame) {
			pointers[0].update(Game.frameTime);
			pointers[1].update(Game.frameTime);
		}
		
		// When any selector animation ends, the selectors fall back to their loops 6 and 7.
		if (selectorSprites[0].isAnimationDone()) {
			selectorSprites[0].setAnimation(6, 1);
		}
		if (selectorSprites[1].isAnimationDone()) {
			selectorSprites[1].setAnimation(7, 1);
		}
		
		selectorSprites[0].update(Game.frameTime);
		selectorSprites[1].update(Game.frameTime);
		
		if (moveButtons != null) {
			moveButtons[0].update(Game.frameTime);
			moveButtons[1].update(Game.frameTime);
			moveButtons[2].update(Game.frameTime);
			moveButtons[3].update(Game.frameTime);
			moveButtons[4].update(Game.frameTime);
			moveButtons[5].update(Game.frameTime);
		}
		
		switch (state) {
			// Entered from handleInput only after a second pick, so both selection slots are
			// filled.
			case STATE_CHECK_ANSWER:
				// In the tutorial the pick is judged at once and the outcome goes to GameStatus.
				// In play, verifyAnswer changes the score now, and the matched cells are removed
				// later in WIN_DELAY.
				if (GameStatus.inTutorial && !GameStatus.paused) {
					int result = -1;
					switch (operation) { //check answer
						case 0:
							result = board[selection[0][0]][selection[0][1]] + board[selection[1][0]][selection[1][1]];
							break;
						case 1:
							result = board[selection[0][0]][selection[0][1]] - board[selection[1][0]][selection[1][1]];
							break;
						case 2:
							result = board[selection[0][0]][selection[0][1]] * board[selection[1][0]][selection[1][1]];	
							break;
					}
					
					// In the tutorial the WIN_DELAY branch never runs, so leaving this state is up
					// to GameStatus.nextTutorialStep and onWrong; no cells are cleared here.
					setState(STATE_WIN_DELAY);
					if (result == answer) {
						clearSelection();
						GameStatus.nextTutorialStep();
					} else {
						clearSelection();
						GameStatus.onWrong();
					}
					break;
				} else {				
					verifyAnswer(); //check answer
					
					markCompletedCells();
					setState(STATE_WIN_DELAY);
					break;
				}
			case STATE_FILLING:
				// One cell per tick: a level 0 board of 2+3+2+3+2+3+2 = 17 cells takes 17 ticks,
				// after which the cursor returns to the centre.
				if (fillBoardCell()) {
					resetCursor();
					setState(STATE_RESETTING);
				}
				break;
			case STATE_RESETTING:
				// Isolated cells are marked before boardCleared counts them. A board whose digits
				// have all lost their neighbours therefore goes to EMPTYING instead of getting an
				// equation.
				markCompletedCells();
				if(boardCleared()){
					System.out.println("honeycomb done");
					setState(STATE_EMPTYING);
					break;
				}
				generateEquation();
				setState(STATE_OPERATING);
				break;
			case STATE_PLAY:
				setState(STATE_FILLING);
				break;
			case STATE_OPERATING:
				// The round timer starts once the progress bar animation is done; a timeout ends
				// the game only outside the tutorial.
				if (Minigame.progressBar.isAnimationDone()) {
					Minigame.startTimer();
				}
				markCompletedCells();
				if (Minigame.getTimeLeft() <= 0 && !GameStatus.inTutorial) {
					setState(STATE_GAME_OVER);
				}
				break;
			// Minigame.setWon gets false in this branch and true in the GAME_OVER branch, because
			// state is compared inside its own case.
			case STATE_LOSE_DELAY:
				timeLeft -= Game.frameTime;
				if (timeLeft < 0) {
					Minigame.setWon(state == STATE_GAME_OVER);
					timeLeft = 6000;
					Minigame.hideActionButton();
					setState(STATE_ACTION);
				}
				break;
			case STATE_GAME_OVER:
				timeLeft -= Game.frameTime;
				if (timeLeft < 0) {
					Minigame.setWon(state == STATE_GAME_OVER);
					timeLeft = 6000;
					Minigame.hideActionButton();
					setState(STATE_ACTION);
				}
				break;
			// endRound runs once; after that state -1 matches no case, so later ticks only request
			// redraws.
			case STATE_ACTION:
				Minigame.endRound();
				setState(-1);
				break;
			case STATE_WIN_DELAY:
				// Waits on the same action-button gate that handleInput uses. The result is
				// recomputed rather than stored, and a match turns both picks into -1 before
				// RESETTING builds the next equation.
				if (!GameStatus.inTutorial && Minigame.isActionButtonFinished() && selection[0][0] != -1 && selection[1][0] != -1) {
					int result = -1;
					switch (operation) { //check answer
						case 0:
							result = board[selection[0][0]][selection[0][1]] + board[selection[1][0]][selection[1][1]];
							break;
						case 1:
							result = board[selection[0][0]][selection[0][1]] - board[selection[1][0]][selection[1][1]];
							break;
						case 2:
							result = board[selection[0][0]][selection[0][1]] * board[selection[1][0]][selection[1][1]];	
							break;
					}
					if (result == answer) {
						board[selection[0][0]][selection[0][1]] = -1;
						board[selection[1][0]][selection[1][1]] = -1;
					}
					
					clearSelection();
					setState(STATE_RESETTING);
				}
				break;
			case STATE_EMPTYING:
				System.out.println("STATE SUBSTRACT");
				// Removes one -2 or -3 cell per 500 ms; when none remain, FILLING refills the
				// board. The missing break falls into default, which only breaks.
				if (System.currentTimeMillis() - lastFrameTime > 500) {
					lastFrameTime = System.currentTimeMillis();
					System.out.println("substractIsolated");
					if (!removeIsolatedCell()) {
						setState(STATE_FILLING);
					}	
				}
			default:
				break;
		}
		Game.needsRedraw = true;
	}
	
	private static boolean removeIsolatedCell() {
		// Scans row by row and clears only the first -2 or -3 cell found, taking a point if the
		// score is positive; it returns false when none is left.
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				if (board[i][j] == -2 || board[i][j] == -3) {
					if (score > 0) {
						score--;
					}
					Minigame.setBonusScore(score);
					board[i][j] = -1;
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean boardCleared(){
		// A -3 cell or any digit keeps the board from counting as cleared.
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				if(board[i][j] != -1 && board[i][j] != -2){
					return false;
				}
			}
		}
		return true;
	}
	
	static boolean firstFrame = true;
		
	private static void handleInput() {
		//ignore input if not in a proper state
		if (!Minigame.isActionButtonFinished()) {
			return;
		}
		int key = Game.getKey();
		//absorb input
		if (GameStatus.paused) {
			return;
		}
		if (key >= 0) {
			Minigame.playCueSound();
		}
		if (col == oddRowLength - 1) {
			onLastCol = true;
		} else {
			onLastCol = false;
		}
		// Key pairs act alike: 1/8 left, 2/14 right, 3/10 up, 4/12 down, 5/11 fire, 7 up-left, 9
		// down-left, 13 up-right, 15 down-right.
		switch (key) {
			case 1: //left
				if (canMoveLeft()) {
					col--;
					break;
				}
				break;
			case 8: //analog left
				if (canMoveLeft()) {
					col--;
					break;
				}
				break;
			case 2:
				if (canMoveRight()) {
					col++;
					break;
				}
				break;
			case 14: //analog right
				if (canMoveRight()) {
					col++;
				}
				break;
			case 3: //up
				if (canMoveUp()) {
					row--;
					// From an odd row's extra last cell, the next row is one cell shorter, so col
					// steps back; with rows of 3 and 4, (3, 3) moves up to (2, 2).
					if (onLastCol) {
						col--;
						onLastCol = false;
					}
				}
				break;
			case 10: //analog up
				if (canMoveUp()) {
					row--;
					if (onLastCol) {
						col--;
						onLastCol = false;
					} 
				}
				break;
			case 4: //down
				if (canMoveDown()) {
					row++;
					if (onLastCol) {
						col--;
						onLastCol = false;
					} 
				}
				break;
			case 12: //analog down
				if (canMoveDown()) {
					row++;
					if (onLastCol) {
						col--;
						onLastCol = false;
					} 
				}
				break;
			case 5: //fire
				// Only a second, distinct live pick returns true, which hands judging to tick.
				if (selectCell()) {
					setState(STATE_CHECK_ANSWER);
					return;
				}
				break;
			case 11: //alternative fire
				if (selectCell()) {
					setState(STATE_CHECK_ANSWER);
					return;
				}
				break;
			case 7: //up left
				// Diagonals use the offsets of computeNeighbours: up-left keeps col from an even
				// row and takes col - 1 from an odd one. With a first pick, the move is refused
				// when the cursor is left of it on its row or below its row.
				if (selection[0][0] == -1) {
					if (row % 2 == 0) {
						if (row > 0 && col >= 0) {
							row--;
						}
					} else {
						if (row > 0 && col > 0) {
							row--;
							col--;
						}
					}
				} else {
					if (col - selection[0][1] < 0 && row == selection[0][0]) {
						break;
					}
					if (row % 2 == 0) {
						if (row > 0 && row - selection[0][0] >= 0) {
							row--;
						}
					} else {
						if (col > 0 && row > 0 && row - selection[0][0] >= 0) {
							col--;
							row--;
						}
					}
				}
				break;
			case 9: //down left
				// Mirror of up-left going down; with a first pick it is refused left of the pick
				// on its row or once the cursor is already below that row.
				if (selection[0][0] == -1) {
					if (row % 2 == 0) {
						if (row < 6 && col >= 0) {
							row++;
						}
					} else {
						if (row < 6 && col > 0) {
							row++;
							col--;
						}
					}	
				} else {
					if (col - selection[0][1] < 0 && row == selection[0][0]) {
						break;
					}
					if (row % 2 == 0) {
						if (row < 6 && row - selection[0][0] <= 0) {
							row++;
						}
					} else {
						if (col > 0 && row < 7 && row - selection[0][0] <= 0) {
							col--;
							row++;
						}
					}	
				}
				break;
			case 13: //up right
				// Up-right adds 1 to col from even rows and keeps col from odd rows, which need
				// col < oddRowLength - 1. With a pick, it is refused right of the pick on its row
				// or above its row.
				if (selection[0][0] == -1) {
					if (row % 2 == 0) {
						if (row > 0) {
							row--;
							col++;
						}
					} else {
						if (row > 0 && col < oddRowLength - 1) {
							row--;
						}
					}
				} else {
					if (col - selection[0][1] > 0 && row == selection[0][0]) {
						break;
					}
					if (row % 2 == 0) {
						if (row > 0 && row - selection[0][0] >= 0) {
							col++;
							row--;
						}
					} else {
						if (col < oddRowLength - 1 && row > 0 && row - selection[0][0] >= 0) {
							row--;
						}
					}
				}
				break;
			case 15: //down right
				// Mirror of up-right going down, with the same limits relative to the first pick.
				if (selection[0][0] == -1) {
					if (row % 2 == 0) {
						if (row < 6) {
							row++;
							col++;
						}
					} else {
						if (row < 6 && col < oddRowLength - 1) {
							row++;
						}
					}
				} else {
					if (col - selection[0][1] > 0 && row == selection[0][0]) {
						break;
					}
					if (row % 2 == 0) {
						if (row < 6 && row - selection[0][0] <= 0) {
							col++;
							row++;
						}
					} else {
						if (col < oddRowLength - 1 && row < 7 && row - selection[0][0] <= 0) {
							row++;
						}
					}
				}
				break;
		}
	}
	
	private static boolean selectCell() {
		// Empty and isolated cells cannot be picked, but -3 cells can. Picking the first cell
		// again clears both picks. Adjacency is left to the movement checks.
		if (selection[0][0] == -1) {
			if (board[row][col] == -1 || board[row][col] == -2) {
				return false;
			}
			selection[0][0] = row;
			selection[0][1] = col;
			return false;
		} else {
			if (board[row][col] == -1 || board[row][col] == -2) {
				return false;
			}
			if (selection[0][0] == row && selection[0][1] == col) {
				clearSelection();
				return false;
			}
			selection[1][0] = row;
			selection[1][1] = col;
			return true;
		}
	}
	
	/**
	 * Subtraction takes the first pick minus the second. A match adds a point and a hit effect at
	 * (120, 160); a miss shows the other effect there and takes a point when the score is
	 * positive.
	 */
	private static void verifyAnswer() {
		System.out.println("VERIFY ANSWER");
		int result = -1;
		switch (operation) { //check answer
			case 0:
				result = board[selection[0][0]][selection[0][1]] + board[selection[1][0]][selection[1][1]];
				break;
			case 1:
				result = board[selection[0][0]][selection[0][1]] - board[selection[1][0]][selection[1][1]];
				break;
			case 2:
				result = board[selection[0][0]][selection[0][1]] * board[selection[1][0]][selection[1][1]];	
				break;
		}
		
		//apply disadvantage or positive effect depending on result
		if (result == answer) {
			score++;
			Minigame.setBonusScore(score);
			Minigame.triggerHitAt(120, 160);
		} else {	
			Minigame.triggerActionAt(120, 160);
			if (score > 0) {
				score--;
				Minigame.setBonusScore(score);
			}
		}
	}
	
	/**
	 * A cell counts as its own neighbour, so the cursor can return onto the first pick. For even
	 * r1 the other row's neighbours sit at c1 and c1 + 1, and for odd r1 at c1 - 1 and c1; so (2,
	 * 1) and (3, 2) are neighbours, while (3, 1) and (2, 2) are not.
	 */
	private static boolean isNeighbour(int r1, int c1, int r2, int c2){
		if(r1 - r2 > 1 || r2 - r1 > 1){
			return false;
		}
		if(r1 == r2){
			if(c1 == c2 )
				return true;
			if ((c1 - c2 == 1)||(c2 - c1 == 1))
				return true;
			return false;
		}
		else{
			if((r1 % 2) == 0){ //caso A
				if(c1 == c2)
					return true;
				if(c1 == c2 - 1)
					return true;
				return false;
			}
			else{ //caso B
				if(c1 == c2 )
					return true;
				if(c1 == c2 + 1)
					return true;
				return false;
			}
		}
	}
	
	private static boolean canMoveUp() {
		//exceptions
		if (onLastCol) {
			return true;
		}
		if (row > 0 && col <= (row % 2 == 1 ? evenRowLength - 1 : oddRowLength - 1)) {
			if (selection[0][0] == -1) {
				return true;
			} else {
				if(isNeighbour(selection[0][0], selection[0][1], row - 1, col))
					return true;
				return false;
			}
		}
		return false;
	}
	
	private static boolean canMoveDown() {
		//exceptions
		if (onLastCol) {
			// Same rules for the row below; an extra-column row is at most 5, so row + 1 stays at
			// most 6.
			return true;
		}
		
		if (row < 6 && col <= (row % 2 == 1 ? evenRowLength - 1 : oddRowLength - 1)) {
			if (selection[0][0] == -1) {
				return true;
			}else {
				if(isNeighbour(selection[0][0], selection[0][1], row + 1, col))
					return true;
				return false;
			}
		}
		return false;
	}
	
	private static boolean canMoveRight() {
		// Stops at the row's last cell and, once a first pick exists, at any cell not next to it.
		if (col >= (row % 2 == 0 ? evenRowLength - 1 : oddRowLength - 1)) {
			return false;
		}
		if (selection[0][0] == -1) {
			return true;
		} else {
			if(isNeighbour(selection[0][0], selection[0][1], row, col + 1))
				return true;
			return false;
		}
	}
	
	private static boolean canMoveLeft() {
		if (col <= 0) {
			return false;
		}
		if (selection[0][0] == -1) {
			return true;
		} else {
			if(isNeighbour(selection[0][0], selection[0][1], row, col - 1))
				return true;
			return false;
		}
	}
	
	public static void onCommand(int command) {
		switch (command) {
			// Refills the whole board at once, unlike FILLING, then sets a new equation and timer.
			case 2:
				//empty panel and fill the board
				clearSelection();
				resetCursor();
				fillBoard();
				generateEquation();
				//set action time
				if (Config.isHardMode()) {
					Minigame.setTimer(45000, true);
				} else {
					Minigame.setTimer(60000, true);
				}
				break;
			case 3:
				tick();
				break;
			case 4:
				handleInput();
				break;
			case 5:
				renderPlay();
				break;
			case 6:
				releaseResources();
				break;
			// Resets the tutorial if it is active, hides the action button and zeroes the bonus,
			// then falls through to command 0, which starts the "/13" loading script and sets a 45
			// s or 60 s timer.
			case 7:
				if (GameStatus.inTutorial) {
					clearSelection();
					Sound.stopAll();
					GameStatus.goToStep(0);
					Sound.playSfx(0);
				}
				Minigame.hideActionButton();
				Minigame.setBonusScore(0);
				// falls through
			case 0:
				byte[] stepTypes = {8};
				String[] packNames = {"/13"};
				int[] stepParams = {2};
				ResourceLoader.startPack(3);
				ResourceLoader.startScript(stepTypes, packNames, stepParams, 2);
				//set action time
				if (Config.isHardMode()) {
					Minigame.setTimer(45000, true);
				} else {
					Minigame.setTimer(60000, true);
				}
				break;
			case 1:
				// Advances the loading script on each call; startLevel runs once it finishes,
				// because startLevel reads the sheet back from the cache.
				if (!ResourceLoader.advanceScript()) {
					startLevel();
					ResourceLoader.resetCache();
				}
				break;
		}
	}
	
	private static void releaseResources() {
		// Drops the references set by startLevel; tick and renderPlay dereference these arrays, so
		// startLevel must run again before either is used.
		tileImage = null;
		selectorSprites = null;
		pointers[1] = null;
		pointers[0] = null;
		selection = null;
		tileImage = null;
		pointers = null;
		selectorSprites = null;
		board = null;
	}

	private static void startLevel() {
		//Set bus vertical offset
		switch (Config.level) {
			case 0:
				boardTop = 25;
				break;
			case 1:
				boardTop = 13;
				break;
			case 2:
				boardTop = 0;
				break;
		}
		
		row = 0;
		col = 0;
		fillRow = 0;
		fillCol = 0;
		
		// Levels 0, 1 and 2 give row lengths 2/3, 3/4 and 4/5.
		evenRowLength = 2 + Config.level;
		oddRowLength = evenRowLength + 1;
		
		// The array must exist before clearSelection writes into it.
		selection = new int[2][2];
		clearSelection();
		
		//Clear the cached image to free up memory to load other resources
		if (Game.cachedImage != null) {
			Game.cachedImage = null;
		}
		// Fetches the sheet that command 0's script loaded, under the same name.
		tileImage = (SpriteSheet)ResourceLoader.findCached("/13", 1);
		pointers = new Sprite[2];
		selectorSprites = new Sprite[2];
		
		selectorSprites[0] = new Sprite();
		selectorSprites[0].setSheet(tileImage);
		selectorSprites[0].setPosition(0, 0);
		selectorSprites[0].setAnimation(6, 1);
		selectorSprites[1] = new Sprite();
		selectorSprites[1].setSheet(tileImage);
		selectorSprites[1].setPosition(0, 160);
		selectorSprites[1].setAnimation(7, 1);
		
		moveButtons = new Sprite[6];
		moveButtons[0] = new Sprite();
		moveButtons[0].setSheet(tileImage);
		moveButtons[1] = new Sprite();
		moveButtons[1].setSheet(tileImage);
		moveButtons[2] = new Sprite();
		moveButtons[2].setSheet(tileImage);
		moveButtons[3] = new Sprite();
		moveButtons[3].setSheet(tileImage);
		moveButtons[4] = new Sprite();
		moveButtons[4].setSheet(tileImage);
		moveButtons[5] = new Sprite();
		moveButtons[5].setSheet(tileImage);
		moveButtons[0].setAnimation(8, -1);
		moveButtons[1].setAnimation(9, -1);
		moveButtons[2].setAnimation(10, -1);
		moveButtons[3].setAnimation(11, -1);
		moveButtons[4].setAnimation(12, -1);
		moveButtons[5].setAnimation(13, -1);
		
		//set animated pointers outputs
		pointers[0] = new Sprite();
		pointers[0].setSheet(tileImage);
		pointers[0].setPosition(193, 67);
		pointers[0].setAnimation(0, 1);
		pointers[1] = new Sprite();
		pointers[1].setSheet(tileImage);
		pointers[1].setPosition(82, 280);
		pointers[1].setAnimation(0, 1);
		
		//Score initialization
		Minigame.setBonusEnabled(true);
		score = 0;
		Minigame.setBonusScore(score);
		
		// The first tick switches to FILLING, which rolls every cell again, one per tick.
		state = STATE_PLAY;
		
		// Seven rows alternating evenRowLength and oddRowLength; resetCursor and fillBoard need
		// both lengths set first.
		board = new int[7][];
		for (int i = 0; i < 7; i++) {
			if (i % 2 == 0) {
				board[i] = new int[evenRowLength];
			} else {
				board[i] = new int[oddRowLength];
			}
		}
		
		resetCursor();
		fillBoard();		
				
		Game.needsRedraw = true;
	}
	
	private static int randomOperation() {
		// The tutorial always adds. Level 0 picks addition or subtraction through % 2, levels 1
		// and 2 pick any of the three through % 3, and any other level gives -1.
		if (GameStatus.inTutorial) {
			return 0;
		}
		int o;
		switch (Config.level) {
			case 0:
				o = GraphicsUtil.randomRange(0, 100) % 2;
				break;
			case 1:
				o = GraphicsUtil.randomRange(0, 100) % 3;
				break;
			case 2:
				o = GraphicsUtil.randomRange(0, 100) % 3;
				break;
			default:
				o = -1;
		}
		return o;
	}
	
	/**
	 * Frame of digit 0 in the tile sheet; cell tiles come after the ten digit frames.
	 */
	private final static int GRAPHIC_RANGE_START = 4;
	
	/**
	 * Time in ms of the last EMPTYING step.
	 */
	static long lastFrameTime = 0;
	/**
	 * Cells the current answer was built from; the player may reach the same answer with any other
	 * pair.
	 */
	static int[] firstTermCell;
	static int[] secondTermCell;
	private static void generateEquation() {
		System.out.println("generate Equation");
		selectorSprites[0].setAnimation(4, 1);
		selectorSprites[1].setAnimation(5, 1);
		//first term
		if (GameStatus.inTutorial) {
			firstTermCell = new int[2];
			secondTermCell = new int[2];
			
			firstTermCell[0] = 0;
			firstTermCell[1] = 0;
			
			secondTermCell[0] = 0;
			secondTermCell[1] = 1;		
		} else {
			firstTermCell = pickRandomCell();
			
			//second term and operation
			secondTermCell = pickTerm(firstTermCell);
		}
		operation = randomOperation();
		switch (operation) { //resolve answer
			case 0:
				answer = board[firstTermCell[0]][firstTermCell[1]] + board[secondTermCell[0]][secondTermCell[1]];
				break;
			case 1:
				// The larger term goes first so the answer is never negative: terms 2 and 7 give
				// 5.
				if (board[firstTermCell[0]][firstTermCell[1]] > board[secondTermCell[0]][secondTermCell[1]]) {
					answer = board[firstTermCell[0]][firstTermCell[1]] - board[secondTermCell[0]][secondTermCell[1]];
				} else {
					answer = board[secondTermCell[0]][secondTermCell[1]] - board[firstTermCell[0]][firstTermCell[1]];
				}
				break;
			case 2:
				answer = board[firstTermCell[0]][firstTermCell[1]] * board[secondTermCell[0]][secondTermCell[1]];	
				break;
		}
	}
	
	private static int[] pickTerm(int[] first){
		System.out.println("gETtERM");
		int[] ady = null;
		// Repeats until the returned cell has valid coordinates and has not been removed.
		do{
			resetNeighbours();
			ady = pickAdjacentCell(first);
		}while(ady[0] == -1 || ady[1] == -1 || board[ady[0]][ady[1]] == -1);
		return ady;

	}
	
	/**
	 * Marks every cell other than -1 or -2 as -2 when it has no live neighbour. One pass is
	 * enough: adjacency is symmetric, and a marked cell had no live neighbour, so marking it never
	 * removes another cell's last neighbour.
	 */
	private static void markCompletedCells(){
		int[] pos = new int[2];
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				pos[0] = i;
				pos[1] = j;
				if(board[pos[0]][pos[1]] != -1 && board[pos[0]][pos[1]] != -2){
					computeNeighbours(pos);
					markIsolatedCell(pos);
				}
			}
		}
	}
	
	/**
	 * Reads neighbourDirs as computed for this pos just before; it marks -2 only when all six
	 * slots are -1, and returns whether it did.
	 */
	private static boolean markIsolatedCell(int[] pos){
		for(int i=0; i<neighbourDirs.length; i++){
			if (neighbourDirs[i] != -1){
				return false;
			}
		}
		board[pos[0]][pos[1]] = -2;
		return true;
	}
	
	/**
	 * Shared scratch buffer: slot i holds i while direction i leads to a live cell and -1
	 * otherwise. Each reader must compute it for its own cell, because the next call overwrites
	 * it.
	 */
	private static int[] neighbourDirs={0, 1, 2, 3, 4, 5};
	
	/**
	 * Encontrar las casillas vecinas a pos en el buffer neigbourDirs 
	 * -1 si no es vecina o no es vecina
	 * 0: casilla superior izq
	 * 1: casilla superior der
	 * 2: casilla izq
	 * 3: casilla der
	 * 4: casilla inf izq
	 * 5: casilla inf der
	 * @param pos coordenadas de la casilla
	 */
	private static void computeNeighbours(int pos[]){
		//encontrar los índices donde si ponemos -1 en neighbourDirs eliito viecinos
		//reiniciar neighbourDirs
		for(int i = 0; i < neighbourDirs.length; i++){
			neighbourDirs[i] = i;
		}
		int r = pos[0]; //row coordinate
		int c = pos[1]; //col coordinate
		// Edge tests run before the lookups below, so those never index outside the jagged rows.
		// At level 0, cell (0, 1) loses slots 0 and 1 (top row) and slot 3 (col 2 >= 2), leaving
		// (0, 0), (1, 1) and (1, 2).
		if(r - 1 < 0){ //casilla muy arriba
			neighbourDirs[0] = -1;
			neighbourDirs[1] = -1; //no hay vecino
		}
		if(r + 1 >= 7){ //casilla muy abajo
			neighbourDirs[4] = -1;
			neighbourDirs[5] = -1; //no hay vecino
		}
		// On an odd row all three left-side targets would have col -1, while an even row loses
		// only its left neighbour.
		if(c - 1 < 0){ //desbordamiento a la izq?
			if(r % 2 == 0){ //caso A
				neighbourDirs[2] = -1; //no hay vecino
			}
			else{ //caso B
				neighbourDirs[0] = -1;  //no hay vecino superior izq
				neighbourDirs[2] = -1; //no hay vecino izq
				neighbourDirs[4] = -1; //no hay vecino inf izq
			}

		}
		if(c + 1 >= (r % 2 == 0 ? evenRowLength : oddRowLength)){ //desbordamiento a la der?
			if(r % 2 == 0){ //caso A
				neighbourDirs[3] = -1; //no hay vecino
			}
			else{ //caso B
				neighbourDirs[1] = -1;  //no hay vecino superior der
				neighbourDirs[3] = -1; //no hay vecino der
				neighbourDirs[5] = -1; //no hay vecino inf der
			}

		}
		//no colocar -1 los i que siguen siendo validos
		for(int i=0; i<neighbourDirs.length; i++){
			// Live slots still hold their own index, so switching on the value selects the
			// direction; a target that is removed or isolated clears its slot.
			switch(neighbourDirs[i]){
			case 0: //arriba und izq 
				if(board[r-1][c - (r % 2 == 0 ? 0 : 1)] == -1 || board[r-1][c - (r % 2 == 0 ? 0 : 1)] == -2)
					neighbourDirs[i] = -1;
				break;
			case 1: //arriba und der 
				if(board[r-1][c + (r % 2 == 0 ? 1 : 0)] == -1 || board[r-1][c + (r % 2 == 0 ? 1 : 0)] == -2)
					neighbourDirs[i] = -1;
				break;
			case 2: //izq 
				if(board[r][c-1] == -1|| board[r][c-1] == -2)
					neighbourDirs[i] = -1;
				break;
			case 3: //der
				if(board[r][c + 1] == -1 || board[r][c + 1] == -2)
					neighbourDirs[i] = -1;
				break;
			case 4: //abajo und izq
				if(board[r+1][c - (r % 2 == 0 ? 0 : 1)] == -1 || board[r+1][c - (r % 2 == 0 ? 0 : 1)] == -2)
					neighbourDirs[i] = -1;
				break;
			case 5: //abajo und der 
				if(board[r+1][c + (r % 2 == 0 ? 1 : 0)] == -1|| board[r+1][c + (r % 2 == 0 ? 1 : 0)] == -2)
					neighbourDirs[i] = -1;
				break;
			}
		}

		
	}
	
	/**
	 * Requires pos to have a live neighbour, which markCompletedCells in RESETTING ensures for any
	 * cell pickRandomCell returns. Slots map with computeNeighbours' offsets: from (3, 1), an odd
	 * row, slot 4 gives (4, 0) and slot 1 gives (2, 1).
	 */
	private static int[] pickAdjacentCell(int[] pos){
		System.out.println("getAdyacentPanel");
		int r, c;
		computeNeighbours(pos); //compute neighbours
		r = pos[0];
		c = pos[1];
		int ady = -1;
		int[] ady2 = new int[2];
		do{
			ady = -1;
			int x;
			//garantizar elegir un vecino
			while(ady == -1){
				// Redraws until the drawn slot is live.
				x = GraphicsUtil.randomRange(0, 100);
				x = x % neighbourDirs.length;
				if(neighbourDirs[x] != -1){
					ady = neighbourDirs[x];
				}
			}
			
			switch(ady){
			case 0: //arriba und izq
				ady2[0]= r-1;
				ady2[1]= c - (r %2 == 0 ? 0 : 1);
				break;
			case 1: //arriba und der
				ady2[0]= r-1;
				ady2[1]= c + (r % 2 == 0 ? 1 : 0);
				break;
			case 2: //izq
				ady2[0]= r;
				ady2[1]= c-1;
				break;
			case 3: //der
				ady2[0]= r;
				ady2[1]= c+1;
				break;
			case 4: //abajo und izq
				ady2[0]= r+1;
				ady2[1]= c - (r % 2 == 0 ? 0 : 1);
				break;
			case 5: //abajo und der
				ady2[0]= r+1;
				ady2[1]= c + (r % 2 == 0 ? 1 : 0);
				break;
			case -1:
				System.out.println("NO ADYACENTS!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				return null;
			}
			System.out.println("ady: " + ady);
			System.out.println("TERM2 CERO:" + ady2[0]);
			System.out.println("TERM2 ONe:" + ady2[1]);
		}while(board[ady2[0]][ady2[1]] == -1 || board[ady2[0]][ady2[1]] == -2);//mientras la celda sea vacia

		return ady2;
	}
	
	/**
	 * Draws random cells until one is neither -1 nor -2; generateEquation is reached only after
	 * boardCleared() returned false.
	 */
	private static int[] pickRandomCell(){
		int[] t1;
		t1 = new int[2];
		resetNeighbours();
		do{
			// Picks the row first, then a column within that row's own length, so the index stays
			// in range.
			t1[0]= GraphicsUtil.randomRange(0, 7);
			t1[1] = GraphicsUtil.randomRange(0, t1[0] % 2 == 0 ? evenRowLength : oddRowLength);
		}while(board[t1[0]][t1[1]] == -1 || board[t1[0]][t1[1]] == -2);//mientras la celda sea vacia
		computeNeighbours(t1);
		System.out.println("TERM1 CERO:" + t1[0]);
		System.out.println("TERM1 ONe:" + t1[1]);
		return t1;
	}
	
	private static void resetNeighbours(){
		for(int i = 0; i < neighbourDirs.length; i++){
			neighbourDirs[i] = i;
		}
	}
	
	private static void clearSelection() {
		// Runs after every judgement and on board resets, so each new equation starts with no
		// picks.
		selection[0][0] = -1;
		selection[1][0] = -1;
		selection[0][1] = -1;
		selection[1][1] = -1;
	}
	
	static int fillCol = 0;
	/*
	 * Fills the next cell in the board with a random number
	 * @return returns true if the board has been filled completely
	 */
	private static boolean fillBoardCell() {	
		// Each call writes a fresh random digit; in the tutorial (0, 0) and (0, 1) are forced to 3
		// and 2 for the fixed equation.
		board[fillRow][fillCol] = GraphicsUtil.randomRange(0, 10);
		
		if (GameStatus.inTutorial) {
			if (fillRow == 0 && fillCol == 0) {
				board[fillRow][fillCol] = 3;
			}
			if (fillRow == 0 && fillCol == 1) {
				board[fillRow][fillCol] = 2;
			}
		}
		
		// After the last cell of a row, moves to column 0 of the next; after the last cell of row
		// 6, both reset to 0 and true signals a full board.
		if (fillCol == board[fillRow].length - 1) {
			if (fillRow == board.length - 1) {
				fillRow = 0;
				fillCol = 0;
				return true;
			} else {
				fillCol = 0; 
				fillRow++;
			} 
		} else {
			fillCol++;
		}
		return false;
	}
	
	private static void resetCursor() {
		// Centres on row 3, which is odd, so oddRowLength bounds col: lengths 3, 4 and 5 give col
		// 1, 1 and 2.
		row = 3;
		col = oddRowLength % 2 == 0 ? (oddRowLength >> 1) - 1 : (oddRowLength >> 1);
	}
	
	/*
	 * Fills every cell of the board with a random number
	 */
	private static void fillBoard() {
		// Fills every cell in one call, with the same tutorial overrides as fillBoardCell.
		for (int y = 0; y < board.length; y++) {
			for (int x = 0; x < board[y].length; x++) {
				board[y][x] = GraphicsUtil.randomRange(0, 10);
				if (GameStatus.inTutorial) {
					if (y == 0 && x == 0) {
						board[y][x] = 3;
					}
					if (y == 0 && x == 1) {
						board[y][x] = 2;
					}
				}
			}
		}
	}
}
