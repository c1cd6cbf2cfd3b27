/** Names in the ranking panel and the count of rounds played in a row of the first menu entry. */
final class Counters {
    /** String ids of the three opponents' names. */
    static final int[] labelIds = {195, 196, 197};
    /** The player's own name in the ranking. */
    static String playerName = "YOU";
    /**
     * Index in Config.PLAYABLE of the next party game; 0 when no party is running.
     */
    static int partyRound;
}
