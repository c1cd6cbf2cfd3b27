/**
 * Static menu definition table: stores records describing menus and items.
 * Record layout: [0] type, [1] label string id, [2] title string id,
 * [3] and [4] hud cursor values (a [4] of -1 keeps back from popping the menu),
 * [5..] indices of child records.
 */
public class MenuTable {
    /**
     * Shared with the table at index 16. Once setRecord replaces that slot, this field still
     * refers to the earlier array.
     */
    static final byte[] defaultRecord = new byte[] { 35, 17, 17, 0, 2, 11, 12 };

    static {
        byte[] spareRecord = new byte[] { 35, 17, 17, 0, 2, 17, 18, 19, 20 };
    }

    /**
     * Children are indices into this same array, so changing the order of entries breaks them; for
     * example, record 0 lists 75, 1, 6, 76 and 77. Two-byte entries are leaves holding only type
     * and label, and negative bytes stand for ids above 127, read with & 255.
     */
    private static byte[][] records = new byte[][] {
        new byte[] { 10, 44, 44, 0, -1, 75, 1, 6, 76, 77, 3, 2, 4, 5, 7 },
        new byte[] { 52, 46, 46, 0, 2, 42, 43, 44, 33, 72, 31 },
        new byte[] { 17, 50, 50, 0, 2, 16, 9, 10 },
        new byte[] { 22, 49 },
        new byte[] { 23, 51, 51, 0, 2, 64, 65, 66, 67, 68, 69 },
        new byte[] { 24, 53, 53, 0, 2 },
        new byte[] { 19, 47 },
        new byte[] { 25, 54, 32, 0, 2, 11, 12 },
        new byte[] { 8, 17, 16, 0, -1, 11, 12 },
        new byte[] { 2, 13 },
        new byte[] { 27, 79, 32, 0, 2, 11, 12 },
        new byte[] { 29, 7 },
        new byte[] { 30, 6 },
        new byte[] { 31, 87, 87, 0, 2, 56, 16, 63, 62, 37, 15, 7 },
        new byte[] { 32, 50, 50, 0, 2, 16 },
        new byte[] { 33, 44, 32, 0, 2, 11, 12 },
        defaultRecord,
        new byte[] { 36, 23 },
        new byte[] { 37, 19 },
        new byte[] { 38, 20 },
        new byte[] { 39, 21 },
        new byte[] { 53, -113, -113, 0, 2, 48, 49, 50 },
        new byte[] { 54, -104, -104, 0, 2, 48, 49, 50 },
        new byte[] { 55, -103, -103, 0, 2, 48, 49, 50 },
        new byte[] { 56, -101, -101, 0, 2, 48, 49, 50 },
        new byte[] { 57, -115, -115, 0, 2, 48, 49, 50 },
        new byte[] { 58, -117, -117, 0, 2, 48, 49, 50 },
        new byte[] { 59, -116, -116, 0, 2, 48, 49, 50 },
        new byte[] { 60, -102, -102, 0, 2, 48, 49, 50 },
        new byte[] { 61, -114, -114, 0, 2, 48, 49, 50 },
        new byte[] { 62, -106, -106, 0, 2, 48, 49, 50 },
        new byte[] { 64, -100, -100, 0, 2, 48, 49, 50 },
        new byte[] { 66, -111, -111, 0, 2, 48, 49, 50 },
        new byte[] { 67, -105, -105, 0, 2, 48, 49, 50 },
        new byte[] { 68, -112, -112, 0, 2, 48, 49, 50 },
        new byte[] { 69, -110, -110, 0, 2, 48, 49, 50 },
        new byte[] { 70, -109, -109, 0, 2, 48, 49, 50 },
        new byte[] { 73, 94, 32, 0, 2, 11, 12 },
        new byte[] { 15, 45, 58, 0, 2, 58, 59, 60, 61 },
        new byte[] { 71, -107, -107, 0, 2, 48, 49, 50 },
        new byte[] { 72, -108, -108, 0, 2, 48, 49, 50 },
        new byte[] { -1, -1 },
        new byte[] { 79, 71, 71, 0, 2, 26, 25, 27, 29 },
        new byte[] { 80, 72, 72, 0, 2, 21, 34, 32, 35 },
        new byte[] { 81, 73, 73, 0, 2, 36, 40, 39, 30 },
        new byte[] { 85, 63 },
        new byte[] { 86, 64 },
        new byte[] { 87, 65 },
        new byte[] { 88, 63 },
        new byte[] { 89, 64 },
        new byte[] { 90, 65 },
        new byte[] { 74, 45, 45, 0, 2, 52, 53 },
        new byte[] { 14, 60 },
        new byte[] { 11, 59, 61, 0, 2, 55, 54 },
        new byte[] { 12, 6, 59, 0, 2, 38 },
        new byte[] { 13, 7 },
        new byte[] { 99, 90 },
        new byte[] { 91, 17, -46, 0, -1, 11, 12 },
        new byte[] { 78, 67 },
        new byte[] { 78, 68 },
        new byte[] { 78, 69 },
        new byte[] { 78, 70 },
        new byte[] { 34, 95, 32, 0, 2, 11, 12 },
        new byte[] { 23, 55, 55, 0, 2, 64, 65, 66, 67, 68, 69 },
        new byte[] { 26, -98, -98, 0, 2 },
        new byte[] { 26, -97, -97, 0, 2 },
        new byte[] { 26, -96, -96, 0, 2 },
        new byte[] { 26, -95, -95, 0, 2 },
        new byte[] { 26, -94, -94, 0, 2 },
        new byte[] { 26, -93, -93, 0, 2 },
        new byte[] { 40, 24, 24, 0, 2, 11, 12 },
        new byte[] { 82, 74, 74, 0, 2, 33 },
        new byte[] { 83, 75, 75, 0, 2, 28, 24, 22, 23 },
        new byte[] { 84, 76, 76, 0, 2, 31 },
        new byte[] { 41, 18, 18, 0, 2, 11, 12 },
        new byte[] { 75, 45, 45, 0, 2, -1 },
        new byte[] { 20, 56 },
        new byte[] { 21, 57 },
    };

    /**
     * Returns the live array itself, so every caller sees the slots that setRecord has replaced.
     */
    static byte[][] getRecords() {
        return MenuTable.records;
    }

    /**
     * A null array is ignored and the slot stays unchanged; id must lie within the table.
     */
    static void setRecord(byte[] updated, int id) {
        if (updated != null) {
            MenuTable.records[id] = updated;
        }
    }
}
