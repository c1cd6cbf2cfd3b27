/**
 * What a run of rounds carries: the four players' total place points, the background of the
 * level being played and the message box character.
 */
final class Progress {
    static int[] totalScores = new int[4];
    static Sprite messageSprite;
    private static SpriteSheet backgrounds;
    /** Frame of the backgrounds sheet for each layout id; layout 0 is the level's background. */
    private static int[] layout = new int[1];

    /** Levels -1..12 use background frames 0..13. */
    static void loadLevel(int level) {
        // The backgrounds sheet is loaded on the first level only and reused by every later one.
        if (backgrounds == null) {
            backgrounds = ResourceLoader.loadModel("/22", 6, true);
        }
        // Level -1 takes frame 0 and level 12 takes frame 13.
        layout[0] = level + 1;
    }

    static void setLayout(int id, int index) {
        // The layout array has a single slot, so id 0 is the only id that fits.
        layout[id] = index;
    }

    static void drawBackground() {
        backgrounds.drawFrame(Game.graphics, layout[0], 0, 0, 0);
    }

    static Sprite createMessageSprite() {
        // Each call replaces any earlier message sprite.
        messageSprite = new Sprite();
        messageSprite.setSheet(ResourceLoader.loadModel("/22", 5, true));
        return messageSprite;
    }
}
