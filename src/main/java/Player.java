/** The player's yes/no options that the two-choice dialogs of types 35, 40 and 41 set. */
final class Player {
    static boolean secondOption;
    static boolean thirdOption;

    /** Sound on. */
    static boolean isSoundOn() {
        // Read from the mute flag, so the two never disagree.
        return !Game.soundMuted;
    }

    static boolean getSecondOption() {
        return secondOption;
    }

    static boolean getThirdOption() {
        return thirdOption;
    }
}
