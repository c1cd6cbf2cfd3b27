/*
 * Plays party mode, tutorials and debug input through the headless phone. Party mode starts from
 * the first row of the main menu, plays each mode in Config.PLAYABLE in turn and ranks the total
 * scores at the end. Debug codes are digits followed by KEY_STAR, and chords are keys held down
 * together for one frame; both take effect only while Game.debugEnabled is set. The tutorial test
 * clears the played flag of mode 8 so that its tutorial starts. The flag is reset after each test,
 * so a test that turns it on does not leave it on for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The main menu's first entry, the tutorials and the debug codes. */
public class PartyTest {
    @After
    public void debugOff() {
        Game.debugEnabled = false;
    }

    private static void code(int... digits) {
        // Each digit is pressed and released over two frames before KEY_STAR sends the code.
        for (int d : digits) {
            Phone.digit(d);
        }
        Phone.press(Canvas.KEY_STAR);
    }

    /** FIRE shows the rest of a step's text, then lets the game go on. */
    private static void dismiss() {
        // At most three presses, so a step whose text needs more than two presses to close fails
        // the assert.
        for (int i = 0; i < 3 && GameStatus.paused; i++) {
            Phone.press(Canvas.KEY_NUM5);
        }
        assertFalse(GameStatus.paused);
    }

    @Test
    public void partyPlaysEveryGameAndRanksTheTotals() throws Exception {
        Phone.mainMenu();
        // The debug flag must be set before the round starts, because the win code below is what
        // ends each round.
        Game.debugEnabled = true;
        Phone.press(Canvas.KEY_NUM5);
        int rounds = Stats.getResults().length;
        for (int i = 0; i < Config.PLAYABLE.length; i++) {
            assertEquals(47, Game.metaScreen);
            assertEquals(Config.PLAYABLE[i], Minigame.gameMode);
            // partyRound counts from 1, so the first round, i = 0, is round 1.
            assertEquals(i + 1, Counters.partyRound);
            assertEquals("no menu labels", -1, Phone.field(Hud.class, "left"));
            GameStatus.reset();
            Phone.load();
            // Code 14321 sets the player's rank to 0, which the next line checks.
            code(1, 4, 3, 2, 1);
            assertEquals("the win code", 0, Minigame.playerRank);
            Phone.press(Canvas.KEY_NUM5);
            Phone.frames(2);
        }
        // Each party round adds one result.
        assertEquals(rounds + Config.PLAYABLE.length, Stats.getResults().length);
        assertEquals(75, Game.metaScreen);
        // Winning every round at rank 0 adds 10 per round to player 0's total.
        assertEquals(10 * Config.PLAYABLE.length, Progress.totalScores[0]);
        assertEquals(0, HudRenderer.rankOrder[3]);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(10, Game.metaScreen);
    }

    @Test
    public void debugCodesNeedTheProperty() throws Exception {
        // Mode 6, with the third difficulty row, then 60 frames so the puzzle is in play before
        // its fields are set.
        Phone.startRound(6, 2);
        GameStatus.reset();
        Phone.load();
        Phone.frames(60);
        // An answer that the code's first digit cannot give, so only the code could score.
        Phone.set(MathPuzzleScene.class, "answer", 0);
        code(1, 2, 3, 4, 1);
        assertEquals("off: nothing", 0, ((int[]) Phone.field(MathPuzzleScene.class, "scores"))[0]);
        Game.debugEnabled = true;
        code(1, 2, 3, 4, 1);
        assertEquals("12341 counts the puzzle as solved", 1, ((int[]) Phone.field(MathPuzzleScene.class, "scores"))[0]);
        code(1, 9, 7, 3, 1);
        // 25 frames at 40 ms each is one second, and the time left must not change during it.
        long left = Minigame.getTimeLeft();
        Phone.frames(25);
        assertEquals("19731 stops the timer", left, Minigame.getTimeLeft());
        code(1, 3, 1, 3, 7);
        assertTrue(Minigame.isRoundOver());
        // After code 13137 the round ends, and gameState is 6.
        assertEquals("13137 loses", 6, Minigame.gameState);
    }

    @Test
    public void debugChordsWinAndSetTheTimer() throws Exception {
        Phone.startRound(9, 0);
        Phone.load();
        Game.debugEnabled = true;
        // The three keys are all down in the same frame, which is what makes them a chord.
        chord(Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_STAR);
        assertEquals("0 # * sets the timer to 0", 0, Minigame.getTimeLeft());
        // A new round is started for the second chord, and the debug flag stays on, because the
        // first chord left the timer at 0.
        Phone.startRound(9, 0);
        Phone.load();
        chord(Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_NUM4);
        assertTrue("0 * 4 ends the round as won; the places still decide the ranking", Minigame.isRoundOver() && Minigame.didWin());
    }

    /** Holds the keys together for a frame. */
    private static void chord(int... keys) {
        for (int k : keys) {
            // Every key is pressed before the frame runs and released only after it, so the game
            // sees them down together.
            Game.canvas.keyPressed(k);
        }
        Phone.frames(1);
        for (int k : keys) {
            Game.canvas.keyReleased(k);
        }
        Phone.frames(1);
    }

    @Test
    public void aTutorialRunsOnTheFirstPlayOnlyAndRestartsAtStepZero() throws Exception {
        ((boolean[]) Phone.field(GameStatus.class, "played"))[8] = false;
        Phone.startRound(8, 0);
        assertTrue(GameStatus.inTutorial);
        assertEquals("no menu labels", -1, Phone.field(Hud.class, "left"));
        Phone.load();
        assertTrue("its text holds the game", GameStatus.paused);
        dismiss();
        Phone.press(Phone.SOFT_LEFT);
        // This key sequence opens the in-game menu, moves three rows down to an entry and confirms
        // it with the second row of the next screen, which restarts the round.
        Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals("restart", 0, Minigame.gameState);
        assertEquals(0, Phone.field(GameStatus.class, "step"));
        assertTrue(GameStatus.paused);
        Phone.load();
        dismiss();
        Phone.frames(20);
        // The fixed board of the tutorial: 3 above 2, and 3 + 2 makes the answer 5.
        Phone.set(HoneycombGame.class, "row", 0);
        Phone.set(HoneycombGame.class, "col", 0);
        Phone.press(Canvas.KEY_NUM5);
        Phone.set(HoneycombGame.class, "col", 1);
        Phone.press(Canvas.KEY_NUM5);
        // Selecting the two cells completes step 0 and moves to step 1.
        assertEquals(1, Phone.field(GameStatus.class, "step"));
        dismiss();
        assertFalse("it ends after its last step", GameStatus.inTutorial);
        assertEquals("and the round starts again", 0, Minigame.gameState);
        Phone.load();
        // Once the tutorial is over, the HUD shows the MENU label, -2, in place of -1.
        assertEquals("MENU after the tutorial", -2, Phone.field(Hud.class, "left"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.action(Canvas.UP), Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        // Finishing the tutorial once means the next start of mode 8 runs without it.
        Phone.startRound(8, 0);
        assertFalse("no tutorial the second time", GameStatus.inTutorial);
    }
}
