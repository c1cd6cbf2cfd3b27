import javax.microedition.lcdui.Graphics;

/**
 * Text in boxes: the message box of a round, whose text appears a few characters at a time, the
 * help pages, which UP and DOWN scroll, and wrapped text drawn at once.
 */
final class TextBox {
    private static String text;
    private static SpriteSheet font;
    private static int palette;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int msPerChar;
    private static boolean reveal;
    private static int shownMs;
    private static int firstLine;
    /** Whether drawWrapped wraps its text. */
    private static boolean wrap = true;

    /** Sets the message box's text, appearing a character each speed ms; a new text starts again. */
    static void setText(String s, SpriteSheet f, int pal, int x, int y, int w, int h, int speed, boolean gradual) {
        // Identity check: the same String object keeps its progress and scroll, while an equal
        // copy starts over.
        if (s != text) {
            text = s;
            shownMs = 0;
            firstLine = 0;
        }
        font = f;
        palette = pal;
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        msPerChar = speed;
        reveal = gradual;
    }

    /**
     * Draws the message box's text from its left top corner; advance lets more of it appear. The
     * box shows the last lines that have appeared.
     */
    static void draw(boolean advance) {
        if (text == null) {
            return;
        }
        if (advance) {
            shownMs += Game.frameTime;
        }
        // At 50 ms a character, 275 ms shows 5 characters.
        int shown = reveal ? Math.min(text.length(), shownMs / msPerChar) : text.length();
        String part = text.substring(0, shown);
        // A box 60 px high with 13 + 2 px lines holds 4 rows.
        int rows = Math.max(1, boxHeight / (font.lineHeight + font.lineGap));
        firstLine = Math.max(0, font.readLayout(part, boxWidth).length / 2 - 1 - rows);
        drawPage(part, boxX, boxY, Graphics.LEFT);
    }

    /**
     * Sets up a page of text in the w x h box that the anchor places at x, y, with gap px more
     * between lines; pollInput draws it.
     */
    static void showText(String s, SpriteSheet f, int pal, int x, int y, int w, int h, int anchor, int gap, boolean wrapped, boolean gradual) {
        setText(s, f, pal, x, y, w, h, 1, gradual);
        // The page's top is fixed here from the anchor, while x stays the across anchor point.
        pageTop = SpriteSheet.alignTop(y, h, anchor);
        // Only the across bits are kept, because drawPage always draws down from the top.
        pageAnchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        pageGap = gap;
    }

    private static int pageTop;
    private static int pageAnchor;
    private static int pageGap;

    private static void drawPage(String s, int x, int top, int across) {
        int rows = Math.max(1, boxHeight / (font.lineHeight + font.lineGap));
        drawWrappedText(s, font, palette, null, firstLine, firstLine + rows - 1, x, top, boxWidth, boxHeight, across | Graphics.TOP);
    }

    /**
     * Draws the page that showText set up. UP and DOWN scroll it; with paging, LEFT gives -1 and
     * RIGHT 1; else 0.
     */
    static int pollInput(boolean paging) {
        if (text != null) {
            // The extra gap applies only to this draw and is taken off again, so the font keeps
            // its own spacing.
            font.lineGap += pageGap;
            drawPage(text, boxX, pageTop, pageAnchor);
            font.lineGap -= pageGap;
        }
        if (Game.isKeyPressed(1) || Game.isKeyPressed(8)) {
            firstLine = Math.max(0, firstLine - 1);
            // Scrolling returns 0 and asks for a redraw.
            Game.needsRedraw = true;
        } else if (Game.isKeyPressed(2) || Game.isKeyPressed(14)) {
            // There is no upper limit here; past the last line drawWrappedText draws nothing.
            firstLine++;
            Game.needsRedraw = true;
        } else if (paging && (Game.isKeyPressed(3) || Game.isKeyPressed(10))) {
            return -1;
        } else if (paging && (Game.isKeyPressed(4) || Game.isKeyPressed(12))) {
            return 1;
        }
        return 0;
    }

    /** True once the whole text has appeared; showAll makes it appear at once. */
    static boolean isShown() {
        // Without gradual reveal the text counts as shown at once.
        return !reveal || text == null || shownMs / msPerChar >= text.length();
    }

    static void showAll() {
        // Sets the clock to the whole text's time, so the next draw shows all of it.
        shownMs = text == null ? 0 : text.length() * msPerChar;
    }

    static void scrollTo(int line) {
        firstLine = line;
    }

    static void reset() {
        text = null;
        firstLine = 0;
    }

    /** Whether drawWrapped wraps; drawWrapped sets it too. */
    static void setWrap(boolean on) {
        wrap = on;
    }

    static void drawWrapped(String s, SpriteSheet f, int pal, int x, int y, int w, int h, int anchor, boolean gradual, boolean wrapped) {
        wrap = wrapped;
        // Unwrapped text gets an unlimited width, so only '\n' breaks its lines.
        drawWrappedText(s, f, pal, null, 0, -1, x, y, wrap ? w : Integer.MAX_VALUE, h, anchor | Graphics.TOP);
    }

    /**
     * Draws the text at once, wrapped to w, lines first to last (-1: to the end) and none below
     * y + h; the anchor places each line across and the block down.
     */
    static void drawWrappedText(String s, SpriteSheet f, int pal, String[] marks, int first, int last, int x, int y, int w, int h, int anchor) {
        if (s == null) {
            return;
        }
        f.setPalette(pal);
        short[] lines = f.readLayout(s, w);
        int count = lines.length / 2 - 1;
        // last -1 means to the end, and a last beyond the end is clipped.
        int end = last < 0 ? count : Math.min(count, last + 1);
        int step = f.lineHeight + f.lineGap;
        // The height counts only the lines asked for: 4 lines of 15 px centred at y 100 start at
        // 70.
        int height = (end - first) * step;
        int top = SpriteSheet.alignTop(y, height, anchor);
        int across = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        // Stops at the first line whose bottom would pass h below the top, so only whole lines are
        // drawn.
        for (int i = first; i < end && top + (i - first + 1) * step <= top + h; i++) {
            f.drawText(Game.graphics, s.substring(lines[i * 2], lines[i * 2 + 1]), x, top + (i - first) * step, across | Graphics.TOP);
        }
    }
}
