/** Keeps the place points of every round played since the start or the last reset. */
final class Stats {
    private static int[][] results = new int[0][];

    static void record(int[] scores) {
        // Grows by one row each round; every row is a copy, so later changes to scores do not
        // reach it.
        int[][] more = new int[results.length + 1][];
        System.arraycopy(results, 0, more, 0, results.length);
        more[results.length] = new int[scores.length];
        System.arraycopy(scores, 0, more[results.length], 0, scores.length);
        results = more;
    }

    static int[][] getResults() {
        // Returns the array held here, not a copy.
        return results;
    }

    static void reset() {
        results = new int[0][];
    }
}
