/*
 * The tests drive each minigame through the Phone helper: they start a round for a game and a
 * difficulty, load it, run frames and press keys, and read or set fields by name to check scores,
 * boards and screens. Most round tests end with assertRanking and leave, which check the ranking's
 * place points and that FIRE hands them to Progress.totalScores on the way back to the main menu.
 * Game state is static and carries from test to test, so several tests call GameStatus.reset after
 * starting a round, and the pause menu test sets soundMuted back at its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Each minigame played from its difficulty row through the round to the ranking. */
public class GameTest {
    /**
     * The quiz and honeycomb tests expect 1 here after one right answer and still 1 after a wrong
     * one.
     */
    private static int bonus() throws Exception {
        return (Integer) Phone.field(Minigame.class, "bonusScore");
    }

    private static void assertRanking() {
        int[] points = Minigame.getScores();
        int sum = 0;
        for (int p : points) {
            sum += p;
        }
        // Four places give 4, 6, 8 and 10 points, so the sum is 28 whichever player takes which
        // place.
        assertEquals("place points 4, 6, 8 and 10", 28, sum);
        // The ranking shows state 5 when the player came first (rank 0) and state 6 otherwise.
        assertEquals(Minigame.playerRank == 0 ? 5 : 6, Minigame.gameState);
    }

    /** FIRE on the ranking adds the place points to the totals and goes back to the main menu. */
    private static void leave() {
        // Read before the press, so the check below sees only what this ranking adds.
        int before = Progress.totalScores[0];
        int points = Minigame.getScores()[0];
        Phone.press(Canvas.KEY_NUM5);
        Phone.frames(2);
        assertEquals(before + points, Progress.totalScores[0]);
        assertEquals(10, Game.metaScreen);
    }

    @Test
    public void placesGoByScoreAndTiesGoToThePlayer() {
        // With scores 3, 3, 1 and 5, entry 3 (the top score) gets 3 and entry 2 (the lowest) gets
        // 0; of the tied entries 0 and 1, entry 0 gets the higher value, 2.
        assertArrayEquals(new int[] {2, 1, 0, 3}, Game.computeRankOrder(new int[] {3, 3, 1, 5}));
    }

    @Test
    public void mathPuzzleChecksTheAnswerAndEndsWhenTimeRunsOut() throws Exception {
        Phone.startRound(6, 0);
        GameStatus.reset();
        Phone.load();
        Phone.frames(60);
        int answer = (Integer) Phone.field(MathPuzzleScene.class, "answer");
        // A two-digit answer is typed tens first, then units.
        if (answer > 9) {
            Phone.digit(answer / 10);
        }
        Phone.digit(answer % 10);
        assertEquals(1, ((int[]) Phone.field(MathPuzzleScene.class, "scores"))[0]);
        Phone.frames(40);
        answer = (Integer) Phone.field(MathPuzzleScene.class, "answer");
        // The first digit typed is one more than the answer's own, so the answer is wrong: for 47
        // the keys are 5 and 7.
        Phone.digit(answer > 9 ? (answer / 10 + 1) % 10 : (answer + 1) % 10);
        Phone.digit(answer % 10);
        assertEquals("a wrong answer scores nothing", 1, ((int[]) Phone.field(MathPuzzleScene.class, "scores"))[0]);
        Phone.playUntilOver(65000);
        assertTrue(Minigame.isRoundOver());
        // A time of 0 shows that the round ended because its time ran out.
        assertEquals(0, Minigame.getTimeLeft());
        assertRanking();
        leave();
    }

    @Test
    public void quizScoresRightAnswersOnly() throws Exception {
        Phone.startRound(9, 1);
        Phone.load();
        Phone.frames(5);
        // DOWN is pressed answerIndex times from the first option to reach the right one.
        int right = (Byte) Phone.field(StoryScreen.class, "answerIndex");
        for (int i = 0; i < right; i++) {
            Phone.press(Phone.action(Canvas.DOWN));
        }
        Phone.press(Phone.action(Canvas.FIRE));
        assertEquals(1, bonus());
        Phone.frames(30);
        // One past the right index, wrapped over the four options: for a right index of 3 no DOWN
        // is pressed and option 0 is taken.
        int wrong = ((Byte) Phone.field(StoryScreen.class, "answerIndex") + 1) % 4;
        for (int i = 0; i < wrong; i++) {
            Phone.press(Phone.action(Canvas.DOWN));
        }
        Phone.press(Phone.action(Canvas.FIRE));
        assertEquals(1, bonus());
        Phone.playUntilOver(50000);
        assertRanking();
        leave();
    }

    @Test
    public void quizAfterTheLastQuestionStartsAgainFromTheFirst() throws Exception {
        Phone.startRound(9, 0);
        Phone.load();
        // Set to 99, so the FIRE below moves on to question 100.
        Phone.set(StoryScreen.class, "levelIndex", 99);
        Phone.press(Phone.action(Canvas.FIRE));
        Phone.frames(30);
        assertEquals("question 100 is on screen", 100, Phone.field(StoryScreen.class, "levelIndex"));
        quizAgainAfterTimeUp();
        assertEquals("the question left unanswered comes again", 100, Phone.field(StoryScreen.class, "levelIndex"));
        Phone.press(Phone.action(Canvas.FIRE));
        Phone.frames(30);
        assertEquals("question 0 follows question 100", 0, Phone.field(StoryScreen.class, "levelIndex"));
        quizAgainAfterTimeUp();
        String[] texts = (String[]) Phone.field(StoryScreen.class, "texts");
        assertEquals(0, Phone.field(StoryScreen.class, "levelIndex"));
        // Question 0's options include texts[408].
        assertTrue(java.util.Arrays.asList((String[]) Phone.field(StoryScreen.class, "options")).contains(texts[408]));
    }

    /** Runs the round's time out, leaves it and starts the Quiz again. */
    private static void quizAgainAfterTimeUp() throws Exception {
        // Zeroing the time left ends the round without playing it out.
        Phone.set(Minigame.class, "timeLeft", 0L);
        Phone.playUntilOver(8000);
        leave();
        Phone.startRound(9, 0);
        Phone.load();
    }

    @Test
    public void honeycombNeighbours() throws Exception {
        Phone.startRound(8, 1);
        GameStatus.reset();
        Phone.load();
        // Even row 2 touches columns c and c + 1 of the odd rows; odd row 3 columns c - 1 and c.
        assertTrue((Boolean) Phone.call(HoneycombGame.class, "isNeighbour", 2, 1, 1, 2));
        // Row 2, column 1 touches columns 1 and 2 of row 1, not column 0.
        assertFalse((Boolean) Phone.call(HoneycombGame.class, "isNeighbour", 2, 1, 1, 0));
        assertTrue((Boolean) Phone.call(HoneycombGame.class, "isNeighbour", 3, 1, 2, 0));
        assertFalse((Boolean) Phone.call(HoneycombGame.class, "isNeighbour", 3, 1, 2, 2));
        // Row 4 is two rows away, so it never counts as a neighbour of row 2.
        assertFalse((Boolean) Phone.call(HoneycombGame.class, "isNeighbour", 2, 1, 4, 1));
        int[][] board = (int[][]) Phone.field(HoneycombGame.class, "board");
        for (int[] row : board) {
            java.util.Arrays.fill(row, -1);
        }
        // The only live cell on an emptied board, with -1 as empty, has no live neighbour.
        board[0][0] = 4;
        Phone.call(HoneycombGame.class, "markCompletedCells");
        assertEquals("a cell with no live neighbour is isolated", -2, board[0][0]);
    }

    @Test
    public void honeycombPairScoresAndLeavesTheBoard() throws Exception {
        // A hard round, with longer rows, is quit from the pause menu while its board fills.
        Phone.startRound(8, 2);
        GameStatus.reset();
        // FIRE is pressed until the fill reaches row 1, column 2, with at most 100 presses so the
        // loop always ends.
        for (int i = 0; i < 100 && (HoneycombGame.fillRow < 1 || HoneycombGame.fillCol < 2); i++) {
            Phone.press(Phone.action(Canvas.FIRE));
        }
        Phone.press(Phone.SOFT_LEFT);
        // The same keys that lead to free play in the pause menu test quit this round before the
        // easy round starts.
        Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Phone.frames(2);
        Phone.startRound(8, 0);
        GameStatus.reset();
        Phone.load();
        Phone.frames(80);
        assertEquals("the new board filled from its first cell", 2, Phone.field(HoneycombGame.class, "state"));
        int[] first = HoneycombGame.firstTermCell;
        int[] second = HoneycombGame.secondTermCell;
        int[][] board = (int[][]) Phone.field(HoneycombGame.class, "board");
        // For operation 1 the pair is picked with the larger value first.
        if ((Integer) Phone.field(HoneycombGame.class, "operation") == 1 && board[first[0]][first[1]] < board[second[0]][second[1]]) {
            int[] t = first;
            first = second;
            second = t;
        }
        pick(first);
        pick(second);
        Phone.frames(30);
        assertEquals(1, bonus());
        // Both cells of a scoring pair go back to -1, the empty value.
        assertEquals(-1, board[first[0]][first[1]]);
        assertEquals(-1, board[second[0]][second[1]]);
        Phone.playUntilOver(65000);
        assertRanking();
        leave();
    }

    private static void pick(int[] cell) throws Exception {
        Phone.set(HoneycombGame.class, "row", cell[0]);
        Phone.set(HoneycombGame.class, "col", cell[1]);
        Phone.press(Canvas.KEY_NUM5);
    }

    @Test
    public void puzzlePiecesGoOnlyOnFreeCellsAndASolvedBoardWins() throws Exception {
        Phone.startRound(1, 0);
        GameStatus.reset();
        Phone.load();
        // Soft right is pressed before the piece data is read.
        Phone.press(Phone.SOFT_RIGHT);
        int[][] pieces = (int[][]) Phone.field(PuzzleGame.class, "pieceData");
        int tile = (Integer) Phone.field(PuzzleGame.class, "tileSize");
        // Columns 6 and 7 of a piece row hold its target cell; column 9 is 1 once the piece is
        // placed.
        place(0, pieces[0][6], pieces[0][7], tile);
        assertEquals(1, pieces[0][9]);
        // Piece 1 is aimed at piece 0's cell, which is already taken.
        place(1, pieces[0][6], pieces[0][7], tile);
        assertEquals("a piece does not go over a placed one", 0, pieces[1][9]);
        // Piece 1 is placed again here, at its own cell this time.
        for (int i = 1; i < pieces.length; i++) {
            place(i, pieces[i][6], pieces[i][7], tile);
            assertEquals(1, pieces[i][9]);
        }
        Phone.playUntilOver(5000);
        assertRanking();
        assertEquals(0, Minigame.playerRank);
        leave();
    }

    /** A cell leaves a piece only while the piece has four, so no piece of the hard board falls below three. */
    @Test
    public void puzzleHardBoardKeepsEveryPieceWhole() throws Exception {
        Phone.startRound(1, 2);
        GameStatus.reset();
        Phone.load();
        for (int run = 0; run < 100; run++) {
            // The board is rebuilt and scanned 100 times, since each build can come out
            // differently.
            Phone.call(PuzzleGame.class, "buildBoard");
            Phone.call(PuzzleGame.class, "scanBoard");
            // One count for each of the 16 pieces, filled from the piece id of every cell.
            int[] cells = new int[16];
            for (int[] row : (int[][]) Phone.field(PuzzleGame.class, "pieceMap")) {
                for (int piece : row) {
                    cells[piece]++;
                }
            }
            for (int n : cells) {
                assertTrue(n >= 3);
            }
        }
    }

    /** Carries piece i to cell x, y and presses 5. */
    private static void place(int i, int x, int y, int tile) throws Exception {
        Phone.set(PuzzleGame.class, "selected", i);
        Phone.set(PuzzleGame.class, "idle", false);
        Phone.set(PuzzleGame.class, "holding", false);
        // The cell's pixel position: with a tile of 20, cell 2, 1 is at 80, 71.
        Minigame.setPlayerPosition(40 + tile * x, 51 + tile * y);
        Phone.press(Canvas.KEY_NUM5);
    }

    @Test
    public void colorSquaresPointForTheFullestAreaAndTenWins() throws Exception {
        Phone.startRound(0, 0);
        GameStatus.reset();
        Phone.load();
        // At most 200 frames are run waiting for sub-state 1, the state in which a key is taken.
        for (int i = 0; i < 200 && (Integer) Phone.field(ColorSquaresGame.class, "subState") != 1; i++) {
            Phone.frames(1);
        }
        int[] counts = (int[]) Phone.field(ColorSquaresGame.class, "squareCounts");
        // Keys 1, 3, 9 and 7, the keypad's corners, choose colours 0 to 3.
        int[] keyOfColor = {1, 3, 9, 7};
        int color = (Integer) Phone.field(ColorSquaresGame.class, "currentColor");
        // The next colour's key is always the wrong one.
        Phone.digit(keyOfColor[(color + 1) % 4]);
        assertEquals("a wrong area scores nothing", 0, counts[0]);
        // Zeroing the start time lets the next area begin at once.
        Phone.set(ColorSquaresGame.class, "lastRoundStart", 0L);
        Phone.frames(1);
        for (int i = 0; i < 200 && (Integer) Phone.field(ColorSquaresGame.class, "subState") != 1; i++) {
            Phone.frames(1);
        }
        // One point short of 10, so the right key below wins the round for the player.
        counts[0] = 9;
        color = (Integer) Phone.field(ColorSquaresGame.class, "currentColor");
        Phone.digit(keyOfColor[color]);
        assertEquals(10, counts[0]);
        Phone.set(ColorSquaresGame.class, "lastRoundStart", 0L);
        Phone.playUntilOver(8000);
        assertRanking();
        assertEquals(0, Minigame.playerRank);
        leave();
    }

    @Test
    public void pauseMenuEntriesEachDoTheirPart() throws Exception {
        Phone.startRound(9, 0);
        Phone.load();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(31, Game.metaScreen);
        assertTrue(Game.menuOpen);
        // Two moves down and FIRE open screen 23; FIRE again shows help, screen 26.
        Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(23, Game.metaScreen);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(26, Game.metaScreen);
        assertEquals("help shows this game's chapter", Minigame.currentGroup, Phone.field(LevelMenu.class, "chapter"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(2);
        assertEquals(31, Game.metaScreen);
        // Two entries down the menu, the sound entry turns sound off while the menu stays open.
        Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        assertTrue("sound off", Game.soundMuted);
        assertEquals(31, Game.metaScreen);
        Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        assertEquals("resume", 47, Game.metaScreen);
        assertFalse(Game.menuOpen);
        // The MENU label, label id -2, is back on the left soft key.
        assertEquals("the round's MENU label is back", -2, Phone.field(Hud.class, "left"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the key that resumed does not pause again", 47, Game.metaScreen);
        Phone.frames(10);
        Phone.press(Phone.SOFT_LEFT);
        // The restart entry is three down, then confirmed with a move and FIRE.
        Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals("restart loads the round again", 0, Minigame.gameState);
        assertEquals(47, Game.metaScreen);
        Phone.load();
        Phone.press(Phone.SOFT_LEFT);
        // The main menu entry, confirmed the same way, ends the round and gives screen 10.
        Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Phone.frames(2);
        assertEquals("main menu", 10, Game.metaScreen);
        assertTrue(Minigame.isFinished());
        Phone.startRound(9, 0);
        Phone.load();
        Phone.press(Phone.SOFT_LEFT);
        // The quit game entry leads to screen 52, free play.
        Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Phone.frames(2);
        assertEquals("quit game leads to free play", 52, Game.metaScreen);
        // Sound is turned back on because the muted flag is static and would carry into later
        // tests.
        Game.soundMuted = false;
    }
}
