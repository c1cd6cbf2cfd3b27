import javax.microedition.lcdui.Graphics;

/**
 * The soft-key labels: a label id for each soft key, -1 for none. Label n shows string 200 + n,
 * so -2, the in-game menu key, shows string 198.
 */
final class Hud {
    private static int left = -1;
    private static int right = -1;

    /**
     * Either label may be -1 to leave that key blank; the next draw shows the change.
     */
    static void show(int leftLabel, int rightLabel) {
        left = leftLabel;
        right = rightLabel;
    }

    /** The right soft key's label; back is taken only while it has one. */
    static int getRightLabel() {
        return right;
    }

    /** The labels' 13 px line ends at 321, so the font's 12 px end at the screen's bottom. */
    static void draw() {
        SpriteSheet font = TextRenderer.getFontE();
        // The palette is set on every draw, so a palette left on this font by an earlier draw does
        // not carry over.
        font.setPalette(0);
        if (left != -1) {
            font.drawText(Game.graphics, Game.getString(200 + left), 3, 321, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != -1) {
            font.drawText(Game.graphics, Game.getString(200 + right), 237, 321, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
