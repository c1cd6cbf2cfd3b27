/*
 * Drives the menu screens through the headless phone by pressing keys a frame at a time and checks
 * the screen number in Game.metaScreen and the row type under the cursor after each step. Each
 * test starts from the main menu, where the cursor is on row type 75. UP and KEY_NUM8 move the
 * cursor and wrap at both ends, FIRE, KEY_NUM5 and SOFT_LEFT enter a row, and SOFT_RIGHT goes
 * back. The key sequences count rows from row 75, so reordering the main menu or a submenu breaks
 * the paths they walk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void mainMenu() throws Exception {
        // Runs before every test, so each one starts on screen 10 with the cursor on its first
        // row, whatever screen the previous test left open.
        Phone.mainMenu();
    }

    @Test
    public void mainMenuMovesWrapsAndEntersAndGoesBack() {
        assertEquals(10, Game.metaScreen);
        assertEquals(75, Phone.childType());
        // UP from the first row lands on the last one, row 25; one KEY_NUM8 press then wraps
        // forward to row 75 again.
        Phone.press(Phone.action(Canvas.UP));
        assertEquals("UP wraps to the last row", 25, Phone.childType());
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(75, Phone.childType());
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(52, Phone.childType());
        Phone.press(Phone.action(Canvas.FIRE));
        assertEquals(52, Game.metaScreen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, Game.metaScreen);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(52, Game.metaScreen);
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_LEFT also enters a row: after going back, the cursor is still on row 52, so
        // SOFT_LEFT opens screen 52 just as FIRE did.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(52, Game.metaScreen);
    }

    @Test
    public void mainMenuShowsItsLabels() {
        // Records are indexed by row, then field: field 0 is the row type that Phone.startRound
        // compares with 53, and field 1 is the string id that Game.getString turns into the label.
        assertEquals("FREE PLAY", Game.getString(MenuScreen.getRecords()[1][1]));
        assertEquals("EXIT", Game.getString(MenuScreen.getRecords()[7][1]));
        assertEquals("the link rows and the removed rows are gone", 11, MenuScreen.getRecords()[0].length);
    }

    /** Walks free play with the keys: chapters, games and their difficulty rows. */
    @Test
    public void freePlayLeadsOnlyIntoTheFiveGames() {
        // KEY_NUM8 moves the cursor from row 75 to row 52, and KEY_NUM5 opens free play.
        Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        Set<Integer> modes = new TreeSet<>();
        // The loop stops when the cursor wraps back to this row, so it visits each row once.
        int first = Phone.childType();
        do {
            int type = Phone.childType();
            assertTrue("the chapter with no game is skipped", type != 81);
            // Types 53 to 72 are game rows, which Phone.startRound also matches by checking for
            // types of at least 53; any other row is a chapter that holds game rows.
            if (type >= 53 && type <= 72) {
                modes.add(enterGame());
            } else {
                Phone.press(Canvas.KEY_NUM5);
                int firstGame = Phone.childType();
                do {
                    modes.add(enterGame());
                    Phone.press(Canvas.KEY_NUM8);
                } while (Phone.childType() != firstGame);
                // SOFT_RIGHT leaves the chapter, so the check on screen 52 below holds for both
                // branches.
                Phone.press(Phone.SOFT_RIGHT);
            }
            assertEquals(52, Game.metaScreen);
            Phone.press(Canvas.KEY_NUM8);
        } while (Phone.childType() != first);
        // The TreeSet drops duplicates and sorts the modes, so a game listed twice still shows
        // once, and the order of the rows does not matter.
        assertEquals("[0, 1, 6, 8, 9]", modes.toString());
    }

    /** Enters the game row under the cursor: its three difficulty rows, then back; its mode. */
    private static int enterGame() {
        int type = Phone.childType();
        Phone.press(Canvas.KEY_NUM5);
        // A game row opens the screen whose number equals its row type.
        assertEquals(type, Game.metaScreen);
        for (int d = 88; d <= 90; d++) {
            assertEquals(d, Phone.childType());
            Phone.press(Canvas.KEY_NUM8);
        }
        // Three KEY_NUM8 presses, one after each difficulty row, wrap from row 90 back to row 88.
        assertEquals(88, Phone.childType());
        Phone.press(Phone.SOFT_RIGHT);
        return Minigame.rawKeyToIndex(type);
    }

    @Test
    public void helpPagesTurnWithLeftAndRight() throws Exception {
        // The third row below row 75 opens screen 23, and its first row opens the pages of screen
        // 26.
        Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(23, Game.metaScreen);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(26, Game.metaScreen);
        assertEquals(0, Phone.field(LevelMenu.class, "cursor"));
        Phone.press(Phone.action(Canvas.RIGHT));
        Phone.press(Phone.action(Canvas.RIGHT));
        assertEquals(2, Phone.field(LevelMenu.class, "cursor"));
        Phone.press(Phone.action(Canvas.LEFT));
        assertEquals(1, Phone.field(LevelMenu.class, "cursor"));
        // From page 1, three RIGHT presses would go past page 3, so four pages exist and RIGHT
        // stops at the last one.
        Phone.press(Phone.action(Canvas.RIGHT), Phone.action(Canvas.RIGHT), Phone.action(Canvas.RIGHT));
        assertEquals("the last page stays", 3, Phone.field(LevelMenu.class, "cursor"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(2);
        assertEquals(23, Game.metaScreen);
    }

    @Test
    public void creditsPageBySixteenLines() throws Exception {
        // The first UP wraps to row 25, so the second UP reaches the row above it, which opens
        // screen 24.
        Phone.press(Phone.action(Canvas.UP), Phone.action(Canvas.UP), Canvas.KEY_NUM5);
        assertEquals(24, Game.metaScreen);
        // A frame runs before pageCount is read, so the screen has split its 160 lines into pages
        // of 16.
        Phone.frames(1);
        assertEquals(160 / 16, Phone.field(CreditsScreen.class, "pageCount"));
        // KEY_NUM6 and RIGHT both turn forward, from page 0 to 2; KEY_NUM4 turns back one.
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Phone.action(Canvas.RIGHT));
        assertEquals(2, Phone.field(CreditsScreen.class, "pageIndex"));
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(1, Phone.field(CreditsScreen.class, "pageIndex"));
        Phone.press(Phone.action(Canvas.LEFT), Phone.action(Canvas.LEFT));
        assertEquals("the first page stays", 0, Phone.field(CreditsScreen.class, "pageIndex"));
        assertEquals("CreditsScreen puts its own names in", "Carl Dean", ((String[]) Phone.field(CreditsScreen.class, "lines"))[129]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(2);
        assertEquals(10, Game.metaScreen);
    }

    @Test
    public void soundOptionKeepsItsChoice() {
        // Row 52, then the next row, opens the options screen 17; its first row opens the sound
        // dialog 35.
        Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(17, Game.metaScreen);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(35, Game.metaScreen);
        // KEY_NUM2 moves the cursor up one row in the dialog.
        Phone.press(Canvas.KEY_NUM2);
        assertEquals("cursor on NO", 29, Phone.childType());
        Phone.press(Canvas.KEY_NUM5);
        assertTrue(Game.soundMuted);
        assertEquals(17, Game.metaScreen);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals("opens on the current choice", 29, Phone.childType());
        // KEY_NUM8 moves down to row 30, and choosing it clears soundMuted.
        Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertFalse(Game.soundMuted);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(30, Phone.childType());
        // SOFT_RIGHT closes the dialog without choosing, and the screen returns to options.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(17, Game.metaScreen);
    }

    @Test
    public void resetDialogDoesWhatItsTypeSays() {
        // Recording a result first makes the count at least one, so the empty check after YES
        // shows that scores were cleared.
        Stats.record(new int[] {4, 6, 8, 10});
        int results = Stats.getResults().length;
        // The second row of options opens the reset dialog 27, with the cursor on NO.
        Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(27, Game.metaScreen);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals("NO keeps the scores", results, Stats.getResults().length);
        assertEquals(17, Game.metaScreen);
        // Reopen, move down to YES, and confirm.
        Phone.press(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(0, Stats.getResults().length);
        assertEquals(17, Game.metaScreen);
    }

    @Test
    public void exitNoGoesBackAndYesEnds() {
        Phone.press(Phone.action(Canvas.UP), Canvas.KEY_NUM5);
        assertEquals(25, Game.metaScreen);
        // The dialog opens with the cursor on NO, and choosing NO returns to the main menu with
        // the cursor still on the exit row.
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(10, Game.metaScreen);
        assertEquals(25, Phone.childType());
        // Phone.start clears running to stop the game's own frame loop, so it is set here;
        // otherwise the YES check below could not tell that YES cleared it.
        Game.running = true;
        Phone.press(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertFalse(Game.running);
    }
}
