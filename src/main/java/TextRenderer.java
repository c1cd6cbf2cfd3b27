/**
 * Loads five bitmap fonts lazily from resource /2, each getter reading its own entry (1 to 5) and
 * then the glyph data of entry 0. The first font to load reads that shared data once into
 * fontData, and the rest reuse it. drawText draws with fontA under the given palette. When
 * useFallback is set, it draws with the device font in colors[channel] instead, which needs
 * initColors to have run and a channel of 0 or 1.
 */
public final class TextRenderer {
	static boolean useFallback = false;

	private static SpriteSheet fontA = null;
	private static SpriteSheet fontB = null;
	private static SpriteSheet fontC = null;
	private static SpriteSheet fontD = null;
	private static SpriteSheet fontE = null;
	static byte[] fontData = null;
	static int[] colors = null;

	static void initColors() throws Exception {
		colors = new int[2];
		colors[0] = 16711680;
		colors[1] = 65280;
		return;

	}

	static void drawText(int channel, String text, int x, int y, int flags) {
		if (useFallback) {
			Game.setColor(colors[channel]);
			Game.drawString(text, x, y, flags);
			return;
		}
		// fontA must already be loaded by getFontA, since this path does not load it.
		fontA.setPalette(channel);
		fontA.drawText(Game.graphics, text, x, y, flags);
		return;

	}

	static SpriteSheet getFontE() {
		if (fontE == null) {
			fontE = new SpriteSheet();
			Game.openResource("/2");
			if (fontData == null) {
				fontData = (byte[]) Game.readObject(0);
			}
			// The font's own entry is read before the resource closes; the shared fontData is
			// applied afterwards from memory.
			fontE.load(Game.readBytes(5), 0);
			Game.closeResource();
			fontE.load(fontData);
		}
		return fontE;
	}

	static SpriteSheet getFontD() {
		if (fontD == null) {
			fontD = new SpriteSheet();
			Game.openResource("/2");
			if (fontData == null) {
				fontData = (byte[]) Game.readObject(0);
			}
			fontD.load(Game.readBytes(3), 0);
			Game.closeResource();
			fontD.load(fontData);
		}
		return fontD;
	}

	static SpriteSheet getFontC() {
		if (fontC == null) {
			fontC = new SpriteSheet();
			Game.openResource("/2");
			if (fontData == null) {
				fontData = (byte[]) Game.readObject(0);
			}
			fontC.load(Game.readBytes(4), 0);
			Game.closeResource();
			fontC.load(fontData);
		}
		return fontC;
	}

	static SpriteSheet getFontA() {
		if (fontA == null) {
			fontA = new SpriteSheet();
			Game.openResource("/2");
			if (fontData == null) {
				fontData = (byte[]) Game.readObject(0);
			}
			fontA.load(Game.readBytes(1), 0);
			Game.closeResource();
			fontA.load(fontData);
		}
		return fontA;
	}

	static SpriteSheet getFontB() {
		if (fontB == null) {
			fontB = new SpriteSheet();
			Game.openResource("/2");
			if (fontData == null) {
				fontData = (byte[]) Game.readObject(0);
			}
			fontB.load(Game.readBytes(2), 0);
			Game.closeResource();
			fontB.load(fontData);
		}
		return fontB;
	}
}
