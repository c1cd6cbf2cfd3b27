/**
 * Game settings and what the menus may offer. The lock checks return true when the entry is not
 * available: only the modes that Minigame.dispatchEvent plays are open, and a chapter whose key
 * group holds none of them is closed.
 */
final class Config {
    /** Modes that have a minigame class, in the order the party plays them. */
    static final int[] PLAYABLE = {0, 1, 6, 8, 9};

    /** Difficulty, 0..2. */
    static int level;
    /** 1 leaves the ranking panel out of the result screen. */
    static int hudMode;
    /** Ranking slot -> opponent, for the opponents' names in Counters.labelIds. */
    static int[] rankMap = {0, 0, 1, 2};

    static boolean isPlayable(int mode) {
        for (int i = 0; i < PLAYABLE.length; i++) {
            if (PLAYABLE[i] == mode) {
                return true;
            }
        }
        return false;
    }

    /** A mode's difficulty entry is closed when the mode has no class. */
    static boolean isLocked(int mode, int difficulty) {
        // The difficulty plays no part: every difficulty of a playable mode is open.
        return !isPlayable(mode);
    }

    /** Entries of type 78 (extra content) are all open. */
    static boolean isExtraLocked(int entry) {
        return false;
    }

    /**
     * A group is closed when none of its modes is playable, which includes an empty group.
     */
    private static boolean groupClosed(int group) {
        int[] modes = Minigame.getGroup(group);
        for (int i = 0; i < modes.length; i++) {
            if (isPlayable(modes[i])) {
                return false;
            }
        }
        return true;
    }

    /** Restart (type 34) needs a round in play. */
    static boolean isRestartLocked() {
        // Outside a round the entry is closed.
        return !Minigame.isRoundActive();
    }

    /** Chapters 79, 80, 81 and 83 hold key groups 0, 1, 2 and 4. */
    static boolean isGroup0Locked() {
        return groupClosed(0);
    }

    static boolean isGroup1Locked() {
        return groupClosed(1);
    }

    static boolean isGroup2Locked() {
        return groupClosed(2);
    }

    static boolean isGroup4Locked() {
        return groupClosed(4);
    }

    static boolean isHardMode() {
        return level == 2;
    }

    /** The message box character, which the result screen shows too. */
    static Sprite getHudSprite() {
        return Progress.messageSprite;
    }
}
