import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sheet of frames read from a pack (the layout PackBuilder writes): each frame is a placeholder
 * rectangle with an origin, a colour and an optional label; frames may carry offset pairs and a
 * bounding box bigger than the drawn rectangle (the size the frame reports); the sheet may carry
 * animations, a module grid over frame 0, palettes and the metrics of a font. A font sheet draws
 * its text with the phone's own font in the colour of the current palette.
 */
public final class SpriteSheet {
    /** A frame colour that is not filled, so only the label shows. */
    private static final int CLEAR = 0xFF00FF;

    int frameCount;
    int lineHeight;
    int lineGap;
    private short[] widths, heights, originX, originY;
    private short[] boundWidths, boundHeights;
    private int[] colors;
    private String[] labels;
    private int[][] offsets;
    private int moduleSize;
    private int moduleColumns;
    short[][] animations;
    short[] animationDelays, animationLoops;
    private Font font;
    private int[] palettes = new int[0];
    private int palette;

    /** Reads the sheet's frames, offsets, modules, animations and font metrics. */
    void load(byte[] data, int offset) {
        try {
            // Reads from offset to the end of data; DataInputStream reads every value big-endian.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            frameCount = in.readShort();
            widths = new short[frameCount];
            heights = new short[frameCount];
            originX = new short[frameCount];
            originY = new short[frameCount];
            boundWidths = new short[frameCount];
            boundHeights = new short[frameCount];
            colors = new int[frameCount];
            labels = new String[frameCount];
            offsets = new int[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                widths[i] = in.readShort();
                heights[i] = in.readShort();
                originX[i] = in.readShort();
                originY[i] = in.readShort();
                colors[i] = in.readInt();
                labels[i] = in.readUTF();
                // The bounds start at the drawn size; the bounds block below may replace them.
                boundWidths[i] = widths[i];
                boundHeights[i] = heights[i];
            }
            // Offset block: a count, then for each entry a frame index, a value count and that
            // many shorts. Frames not named keep null offsets.
            for (int n = in.readShort(); n > 0; n--) {
                // The frame index is read before the length, because Java evaluates the array
                // index before the right-hand side.
                int[] pairs = offsets[in.readShort()] = new int[in.readShort()];
                for (int i = 0; i < pairs.length; i++) {
                    pairs[i] = in.readShort();
                }
            }
            // Bounds block: a frame index, then the width and height that frame reports.
            for (int n = in.readShort(); n > 0; n--) {
                int frame = in.readShort();
                boundWidths[frame] = in.readShort();
                boundHeights[frame] = in.readShort();
            }
            // A module size of 0 means the sheet has no module grid.
            moduleSize = in.readShort();
            int count = in.readShort();
            animations = new short[count][];
            animationDelays = new short[count];
            animationLoops = new short[count];
            for (int a = 0; a < count; a++) {
                animationDelays[a] = in.readShort();
                animationLoops[a] = in.readShort();
                // Each animation's frame list follows its delay and loop count.
                animations[a] = new short[in.readShort()];
                for (int i = 0; i < animations[a].length; i++) {
                    animations[a][i] = in.readShort();
                }
            }
            // A negative size byte picks the small font; the style byte goes to Font.getFont as it
            // is.
            int size = in.readByte();
            int style = in.readByte();
            lineHeight = in.readShort();
            lineGap = in.readShort();
            font = Font.getFont(Font.FACE_PROPORTIONAL, style, size < 0 ? Font.SIZE_SMALL : size);
            // A line height of 0 takes the font's own height.
            if (lineHeight == 0) {
                lineHeight = font.getHeight();
            }
            int colorCount = in.readShort();
            // A colour count of 0 keeps the palettes already held, such as those set by
            // load(byte[]).
            if (colorCount > 0) {
                palettes = new int[colorCount];
                for (int i = 0; i < colorCount; i++) {
                    palettes[i] = in.readInt();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("bad sheet data");
        }
    }

    /** Takes the colours shared by all fonts: three bytes (red, green, blue) a palette. */
    void load(byte[] colorTable) {
        // Trailing bytes that do not make a full triple are ignored.
        palettes = new int[colorTable.length / 3];
        for (int i = 0; i < palettes.length; i++) {
            // Masking with 255 drops the sign of bytes above 127; the bytes 0x12, 0x34, 0x56 give
            // 0x123456.
            palettes[i] = (colorTable[i * 3] & 255) << 16 | (colorTable[i * 3 + 1] & 255) << 8 | colorTable[i * 3 + 2] & 255;
        }
    }

    /** Keeps the layout of this text once readLayout has made it, for the next reads. */
    void load(String text) {
        // The cache is tied to this exact String object, since readLayout compares texts with ==.
        layoutText = text;
        layout = null;
    }

    private String layoutText;
    private short[] layout;
    private int layoutWidth;

    /**
     * Breaks the text into lines no wider than width, at spaces and at '\n'. The result holds a
     * (start, end) pair a line and a closing (0, 0) pair.
     */
    short[] readLayout(String text, int width) {
        // Identity, not equals: an equal string held in another object is laid out again.
        if (text == layoutText && layout != null && width == layoutWidth) {
            return layout;
        }
        // Every line uses at least one character or an empty '\n' line, so one pair per character
        // plus the closing pair always fits.
        short[] pairs = new short[2 * text.length() + 4];
        int count = 0;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int fit = -1;
            // Scans to the end of the paragraph and remembers the last space before which the text
            // still fits.
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ' && font.substringWidth(text, start, end - start) <= width) {
                    fit = end;
                }
                end++;
            }
            // A line that is too wide breaks at that space. With no such space the line stays
            // whole and runs past width.
            if (font.substringWidth(text, start, end - start) > width && fit > start) {
                end = fit;
            }
            pairs[count++] = (short) start;
            pairs[count++] = (short) end;
            // Skips the space or '\n' the line ended at, so a text ending in '\n' gets no empty
            // last line.
            start = end + 1;
        }
        // The two slots left over stay 0 and form the closing pair.
        short[] result = new short[count + 2];
        System.arraycopy(pairs, 0, result, 0, count);
        // Only the text named by load(String) is cached.
        if (text == layoutText) {
            layout = result;
            layoutWidth = width;
        }
        return result;
    }

    /** Sets the frame up to draw in palette pal, with a new origin where ox or oy is not -1. */
    void setFrame(int frame, int pal, int ox, int oy) {
        palette = pal;
        // Any negative value keeps the origin; a new origin stays on the frame for all later
        // draws.
        if (ox >= 0) {
            originX[frame] = (short) ox;
        }
        if (oy >= 0) {
            originY[frame] = (short) oy;
        }
    }

    /** Finishes the set-up: the module grid over frame 0. */
    void build() {
        if (moduleSize > 0) {
            // A partly covered column is dropped: a frame 50 px wide with 16 px modules gives 3
            // columns.
            moduleColumns = widths[0] / moduleSize;
        }
    }

    void setPalette(int pal) {
        palette = pal;
    }

    void release() {
        // The font, palettes, module size, animation delays and loop counts are kept; only the
        // per-frame data is dropped.
        widths = heights = originX = originY = boundWidths = boundHeights = null;
        colors = null;
        labels = null;
        offsets = null;
        animations = null;
        frameCount = 0;
    }

    int getFrameWidth(int frame) {
        // The reported size is the bounding box, not the drawn rectangle.
        return boundWidths[frame];
    }

    int getFrameHeight(int frame) {
        return boundHeights[frame];
    }

    int[] getOffsets(int frame) {
        return offsets[frame];
    }

    /** The current palette's colour; a sheet without palettes writes black or white on the frame. */
    private int textColor(int frame) {
        if (palettes.length > 0) {
            // The palette index wraps round the count, so any non-negative index is valid.
            return palettes[palette % palettes.length];
        }
        // A channel sum above 384 counts as light and gets black text: 0xC0C0C0 sums to 576. CLEAR
        // frames and frame -1 get white.
        return frame >= 0 && colors[frame] != CLEAR && (colors[frame] & 0xFF) + (colors[frame] >> 8 & 0xFF) + (colors[frame] >> 16 & 0xFF) > 384 ? 0 : 0xFFFFFF;
    }

    /** Draws the frame with its origin at x, y; flag 1 mirrors it left to right. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        // Frame 0 of a sheet with modules is drawn as its modules, and flags are ignored.
        if (frame == 0 && moduleSize > 0) {
            for (int m = getModuleCount() - 1; m >= 0; m--) {
                drawModule(g, m, x + getModuleX(0, m), y + getModuleY(0, m), 0);
            }
            return;
        }
        // Mirroring measures the origin from the right side. Width 20 and origin 5 at x 100 put
        // the left edge at 85 instead of 95.
        int left = (flags & 1) != 0 ? x - widths[frame] + originX[frame] : x - originX[frame];
        drawBox(g, frame, left, y - originY[frame], widths[frame], heights[frame], labels[frame]);
    }

    /** The top of a block of the given height that the anchor's VCENTER, BOTTOM or TOP puts at y. */
    static int alignTop(int y, int height, int anchor) {
        // VCENTER wins over BOTTOM, and with neither y is the top. A height of 13 centred at 100
        // gives a top of 94.
        return (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
    }

    /** Draws the frame placed by the anchor at x, y, as drawText places a text. */
    void drawString(Graphics g, int frame, int x, int y, int anchor) {
        // HCENTER wins over RIGHT, and with neither x is the left edge.
        int left = (anchor & Graphics.HCENTER) != 0 ? x - widths[frame] / 2 : (anchor & Graphics.RIGHT) != 0 ? x - widths[frame] : x;
        int top = alignTop(y, heights[frame], anchor);
        drawBox(g, frame, left, top, widths[frame], heights[frame], labels[frame]);
    }

    private void drawBox(Graphics g, int frame, int left, int top, int w, int h, String label) {
        // The caller's colour is restored at the end.
        int color = g.getColor();
        if (colors[frame] != CLEAR) {
            g.setColor(colors[frame]);
            g.fillRect(left, top, w, h);
        }
        if (label.length() > 0) {
            g.setFont(font);
            g.setColor(textColor(frame));
            // The label is centred in the box; a font taller than the box starts above the box's
            // top.
            g.drawString(label, left + w / 2, top + (h - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(color);
    }

    int getModuleSize(int frame) {
        return moduleSize;
    }

    private int getModuleCount() {
        // Counts whole cells only and needs moduleSize above 0, which the caller must ensure.
        return moduleColumns * (heights[0] / moduleSize);
    }

    /** Modules are the cells of frame 0, counted row by row. */
    int getModuleX(int frame, int module) {
        // With 3 columns of 16 px, module 5 lies at x 32, y 16.
        return module % moduleColumns * moduleSize;
    }

    int getModuleY(int frame, int module) {
        return module / moduleColumns * moduleSize;
    }

    /**
     * Draws one cell of frame 0: a shade of the frame colour with its number. Flags 3 turns it
     * half round, 4 and 7 a quarter round; a corner mark shows which way it is turned.
     */
    void drawModule(Graphics g, int module, int x, int y, int flags) {
        int color = g.getColor();
        int count = getModuleCount();
        // The shade runs from 55 for the first module to 255 for the last; a single module gets
        // 55.
        int shade = 55 + 200 * module / Math.max(1, count - 1);
        // Red and green are scaled by the shade, while blue falls as the shade rises.
        g.setColor((colors[0] & 0xFF0000) * shade / 255 & 0xFF0000 | (colors[0] & 0xFF00) * shade / 255 & 0xFF00 | 255 - shade);
        g.fillRect(x, y, moduleSize, moduleSize);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, moduleSize - 1, moduleSize - 1);
        int corner = moduleSize / 4;
        // The corner mark sits top left when unturned, top right for 4, bottom right for 3 and
        // bottom left for 7.
        int cx = (flags == 3 || flags == 4) ? x + moduleSize - corner : x;
        int cy = (flags == 3 || flags == 7) ? y + moduleSize - corner : y;
        g.fillRect(cx, cy, corner, corner);
        g.setFont(font);
        g.drawString(String.valueOf(module + 1), x + moduleSize / 2, y + (moduleSize - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        g.setColor(color);
    }

    /**
     * Draws the text, one line a '\n', in the current palette, leaving the graphics' colour as it
     * was; '^', which marks headings, has no glyph. The anchor places the whole block: HCENTER,
     * RIGHT or LEFT across and VCENTER, BOTTOM or TOP down.
     */
    void drawText(Graphics g, String text, int x, int y, int anchor) {
        int color = g.getColor();
        text = GraphicsUtil.replaceFirst(text, "^", "");
        int lines = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        // Two lines of 13 px with a 2 px gap make a 28 px block.
        int height = lines * lineHeight + (lines - 1) * lineGap;
        int top = alignTop(y, height, anchor);
        // Across placement defaults to LEFT.
        int across = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        g.setFont(font);
        // Frame -1 picks a palette colour or white, never a frame's colour.
        g.setColor(textColor(-1));
        int start = 0;
        for (int line = 0; line < lines; line++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            g.drawString(text.substring(start, end), x, top + line * (lineHeight + lineGap), across | Graphics.TOP);
            start = end + 1;
        }
        g.setColor(color);
    }
}
