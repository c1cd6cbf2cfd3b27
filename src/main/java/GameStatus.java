/**
 * The tutorial that runs the first time a mode is played. Its steps' texts ("/EN" object 4, one
 * string a mode, steps split by '|') show in the message box and hold the game while shown; the
 * game moves it on with nextTutorialStep. A step text that starts with '*' waits for nothing, and
 * readButtons gives 128 for it.
 */
final class GameStatus {
    /** A tutorial is running. */
    static boolean inTutorial;
    /** The current step's text is shown and holds the game. */
    static boolean paused;
    /**
     * Indexed by mode, so a mode must be 0..17. Only this class sets it and nothing stores it, so
     * each tutorial runs once while the application runs.
     */
    private static final boolean[] played = new boolean[18];
    private static final GameStatus messageBox = new GameStatus();
    private static String[] steps;
    private static int step;
    private static boolean wrong;
    private static String value;
    private static String placeholder;
    /** The text shown, kept as one object: the message box tells texts apart by reference. */
    private static String shown;

    /** Ends any tutorial. */
    static void reset() {
        inTutorial = false;
        paused = false;
        value = null;
    }

    /** Starts the mode's tutorial at step 0 if the mode was not played before. */
    static void start(int mode) {
        if (played[mode]) {
            return;
        }
        // A mode is marked played even when its text is empty and no tutorial runs.
        played[mode] = true;
        Game.setLocale(Game.mainPack);
        String text = ResourceLoader.readStringArray(4)[mode];
        Game.restoreLocale();
        if (text.length() > 0) {
            steps = split(text);
            inTutorial = true;
            goToStep(0);
        }
    }

    private static String[] split(String text) {
        int count = 1;
        // One part more than there are '|': "a|b|" gives "a", "b" and "".
        for (int i = text.indexOf('|'); i >= 0; i = text.indexOf('|', i + 1)) {
            count++;
        }
        String[] parts = new String[count];
        for (int i = 0, start = 0; i < count; i++) {
            int end = text.indexOf('|', start);
            parts[i] = end < 0 ? text.substring(start) : text.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    /** Goes to step s and shows its text. */
    static void goToStep(int s) {
        step = s;
        wrong = false;
        shown = null;
        value = null;
        // The game is held only while a tutorial runs.
        paused = inTutorial;
    }

    static void nextTutorialStep() {
        if (inTutorial) {
            goToStep(step + 1);
        }
    }

    /** A wrong try: the step's text shows again, after a line that says so. */
    static void onWrong() {
        if (inTutorial) {
            goToStep(step);
            // goToStep clears wrong, so it has to be set afterwards.
            wrong = true;
        }
    }

    /** 128 while the current step waits for nothing. */
    static int readButtons() {
        return inTutorial && step < steps.length && steps[step].startsWith("*") ? 128 : 0;
    }

    static boolean isBusy() {
        return inTutorial && paused;
    }

    /** The in-game help page covers the message box. */
    static boolean isBlocking() {
        return LevelMenu.finished;
    }

    /**
     * Shows the current step's text again, without holding the game, with value in place of the
     * placeholder.
     */
    static void showText(String v, String mark) {
        if (!v.equals(value)) {
            // The text is built again only when the value changes, so an unchanged value keeps the
            // same String object for the message box.
            shown = null;
        }
        value = v;
        placeholder = mark;
    }

    static GameStatus getMessageBox() {
        return messageBox;
    }

    /** Shows the message box from its line n. */
    void scrollTo(int n) {
        TextBox.scrollTo(n);
    }

    /**
     * Shows the step's text while it holds the game; FIRE or 5 shows the rest of it at once, then
     * lets the game go on. After the last
     * step the tutorial ends and the round starts again from its loading, as a normal round.
     */
    static void draw() {
        if (!inTutorial) {
            return;
        }
        // Going past the last step ends the tutorial.
        if (step >= steps.length) {
            reset();
            return;
        }
        if (paused || value != null) {
            if (shown == null) {
                // The leading '*' is not shown.
                shown = steps[step].startsWith("*") ? steps[step].substring(1) : steps[step];
                if (value != null) {
                    shown = GraphicsUtil.replaceFirst(shown, placeholder, value);
                }
                shown = wrong ? Game.getString(38) + "\n" + shown : shown;
            }
            Minigame.showMessage(shown);
            // The keys are ignored while a menu is open; index 11 is the 5 key.
            boolean fire = !Game.menuOpen && (Game.isKeyPressed(5) || Game.isKeyPressed(11));
            // The first press shows the whole text; the next lets the game go on.
            if (paused && fire && !TextBox.isShown()) {
                TextBox.showAll();
            } else if (paused && fire) {
                paused = false;
                Minigame.clearMessage();
                if (step == steps.length - 1) {
                    reset();
                    Minigame.dispatchEvent(7);
                    Minigame.gameState = 0;
                }
            }
        }
    }
}
