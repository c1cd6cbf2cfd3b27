import javax.microedition.midlet.MIDlet;

/** The settings the MIDlet's properties give: debug codes and the version shown in the credits. */
final class Options {
    /** Which one of the menu entries of types 19, 20 and 21 is kept; this version has none. */
    private static final int NO_LINK_ENTRY = -1;

    static void load(MIDlet midlet) {
        // Only the exact value "true" turns debug on; a missing property gives null, which equals
        // rejects.
        Game.debugEnabled = "true".equals(midlet.getAppProperty("Debug"));
        // Null when the property is absent.
        Game.statusLabel = midlet.getAppProperty("MIDlet-Version");
    }

    static int getLinkEntry() {
        return NO_LINK_ENTRY;
    }

    /** The credits scroll at the slow speed: the game has no fast setting. */
    static boolean isFastMode() {
        return false;
    }
}
