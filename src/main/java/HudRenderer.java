/*
 * Draws the in-game HUD and related screens on Game.graphics: the timer and score as digit frames
 * of the shared sprite sheet, a loading screen with a progress bar, arrow glyphs, and a result
 * panel with a four-row ranking. Digit placement comes from the offset list of the current icon
 * frame. drawTime and drawScore fetch that list into digitPositions before the drawDigit and
 * drawColon calls that read it. The ranking uses its own sheet and offset arrays set by
 * loadSprites, plus scores and rankOrder set by setScores; isDataReady reports when all three are
 * present, and unloadSprites drops them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer implements ScreenLayout {
	static SpriteSheet font;
	/**
	 * Frame drawn as the running timer's background, whose offsets also place every digit; kept at
	 * 19 or 20.
	 */
	private static byte iconIndex = 19;

	/**
	 * One x, y pair per slot: 0-2 the timer digits, 3 the colon, 4-7 the score digits from ones
	 * upward.
	 */
	private static int[] digitPositions;

	static boolean elapsedMode = true;

	static boolean hasFlag(int bit) {
		// True when bit 0x10 is set, e.g. for 0x13 but not for 0x0F.
		if ((bit & 0x10) != 0) {
			return true;
		}
		return false;
	}

	static void fillScreen(int color) {
		Game.graphics.setColor(color);
		Game.graphics.fillRect(0, 0, 240, 320);
	}

	static void drawBackground() {
		drawTitle(Game.graphics);
		return;

	}

	private static void drawTitle(Graphics gfx) {
		// Decoded once from resource /28 and cached on Game for later calls.
		if (Game.cachedImage == null) {
			Game.openResource("/28");
			byte[] data = Game.readBytes(0);
			Game.cachedImage = Image.createImage(data, 0, data.length);
			Game.closeResource();
		}
		gfx.drawImage(Game.cachedImage, 0, 0, 0);
		return;

	}

	public static void setIconIndex(int index) {
		
		
		iconIndex = (byte) index;
		if (iconIndex != 19 && iconIndex != 20) {
			iconIndex = 19;
		}
		return;
		
	}

	static void drawNumber(int number, int x, int y) throws Exception {
		int posX = x;
		new StringBuffer().append(number).append("");
		// Draws right to left, with the tens digit 13 px left of the ones; 42 gives frame 9 at x
		// and frame 11 at x-13, while 7 draws only frame 14.
		int ones = number % 10;
		int tens = (number - ones) / 10;

		SpriteSheet sheet = Game.getSpriteSheet();
		sheet.drawFrame(Game.graphics, 7 + ones, posX, y, 0);
		if (tens > 0) {
			posX -= 13;
			sheet.drawFrame(Game.graphics, 7 + tens, posX, y, 0);
		}
		return;

	}

	static void drawStatus() {
		Graphics gfx = Game.graphics;
		SpriteSheet sheet = Game.getSpriteSheet();
		sheet.setPalette(2);
		// In a tutorial, mode 1 shows frame 19 and the time left; any other mode shows only frame
		// 22.
		if (Minigame.getGameMode() == 1 && GameStatus.inTutorial) {
			sheet.drawFrame(gfx, 19, 0, 0, 0);
			// Rounds milliseconds up to whole seconds: 1 to 1000 ms give 1, and 1001 gives 2.
			int timeLeft = ((int) Minigame.getTimeLeft() + 999) / 1000;
			drawTime(timeLeft);

			return;
		}
		if (GameStatus.inTutorial) {
			sheet.drawFrame(gfx, 22, 0, 0, 0);
			return;
		}
		// A stopped timer shows frame 24 in mode 13 and frame 23 otherwise, then returns below
		// before any digits are drawn.
		if (!Minigame.isTimerRunning()) {
			if (Minigame.getGameMode() == 13) {
				sheet.drawFrame(gfx, 24, 0, 0, 0);
			} else {
				sheet.drawFrame(gfx, 23, 0, 0, 0);
			}
		} else {
			sheet.drawFrame(gfx, iconIndex, 0, 0, 0);
		}
		int seconds = 0;
		if (elapsedMode) {
			seconds = ((int) Minigame.getTimeLeft() + 999) / 1000;
		} else {
			seconds = ((int) Minigame.getElapsedTime() + 999) / 1000;
		}
		if (!Minigame.isTimerRunning()) {
			return;
		}
		// For 1..20 seconds, frame 27 is overlaid on frames 10..19 of every 20, so it blinks; this
		// happens only in elapsedMode.
		if (seconds != 0 && elapsedMode && seconds <= 20 && Game.frameCount % 20 >= 10) {
			sheet.drawFrame(gfx, 27, 0, 0, 0);
		}
		drawTime(seconds);

		return;

	}

	private static void drawTime(int seconds) {
		// 125 seconds gives minutes 2, tens 0 and ones 5; digit frames are 7..16 for 0..9, and the
		// colon is frame 17.
		int minutes = seconds / 60;
		int secs = seconds - (minutes * 60);
		int tens = secs / 10;
		int ones = secs - (tens * 10);
		SpriteSheet sheet = Game.getSpriteSheet();
		digitPositions = sheet.getOffsets(iconIndex);
		drawDigit(0, minutes);
		drawDigit(1, tens);
		drawDigit(2, ones);
		drawColon(3);
		return;

	}
	

	private static void drawDigit(int idx, int value) {
		Graphics gfx = Game.graphics;
		int x = digitPositions[(2 * idx) + 0];
		int y = digitPositions[(2 * idx) + 1];
		SpriteSheet sheet = Game.getSpriteSheet();
		sheet.drawFrame(gfx, 7 + value, x, y, 0);
		return;

	}

	private static void drawColon(int idx) {
		Graphics gfx = Game.graphics;
		int x = digitPositions[(2 * idx) + 0];
		int y = digitPositions[(2 * idx) + 1];
		SpriteSheet sheet = Game.getSpriteSheet();
		sheet.drawFrame(gfx, 17, x, y, 0);
		return;

	}

	public static void drawScore(int score) {
		// 3047 splits into 3, 0, 4 and 7; the higher digits are drawn only when the score exceeds
		// 9, 99 or 999, so 47 fills slots 4 and 5 with no leading zeros.
		int thousands = score / 1000;
		int hundreds = (score - (thousands * 1000)) / 100;
		int tens = (score - (thousands * 1000 + hundreds * 100)) / 10;
		int ones = score - (thousands * 1000 + hundreds * 100 + tens * 10);
		SpriteSheet sheet = Game.getSpriteSheet();
		digitPositions = sheet.getOffsets(iconIndex);
		drawDigit(4, ones);
		if (score > 9) {
			drawDigit(5, tens);
		}
		if (score > 99) {
			drawDigit(6, hundreds);
		}
		if (score > 999) {
			drawDigit(7, thousands);
		}
		return;

	}

	/**
	 * Drawn after the rest of a round's frame: once the round is over, the message box text
	 * (win, lose or time out) over the result panel.
	 */
	static void drawFooter() {
		if (Minigame.isRoundOver()) {
			TextBox.draw(true);
		}
	}

	static void drawMessage(String text) {
		TextRenderer.drawText(0, text, 120, 20, 3);
		return;

	}

	static void drawStripes() {
		// Leaves black lines on every even row, drawn from the top and bottom edges inward until
		// both meet at row 160.
		Game.setColor(0);
		int top = 0;
		int bottom = 320;
		while (top <= bottom) {
			Game.drawLine(0, top, 240, top);
			Game.drawLine(0, bottom, 240, bottom);
			top += 2;
			bottom -= 2;
		}
		return;

	}

	public static void drawLoading(int index, int count, int mode,
			String tip, short[] positions) {
		drawLoadingScreen(index, count, tip, true);
		return;

	}

	private static void drawLoadingScreen(int current, int total, String text,
			boolean showLabel) {
		Game.setColor(0);
		Game.fillRect(0, 0, 240, 320);

		// The bar and sprite are placed around screenScale as the vertical centre; the sprite is
		// fetched once and then kept.
		int centerY = screenScale;
		if (font == null) {
			font = MenuScreen.getTileSprite();
		}

		int spriteW = font.getFrameWidth(2);
		int spriteH = font.getFrameHeight(2);
		// Progress shows only while total is above 1 and current is below it: 3 of 4 gives 75 %,
		// so a 200 px wide frame yields a 150 px bar.
		if (total > 1 && current < total) {

			int percent = current * 100 / total;

			int barW = percent * spriteW / 100;
			if (barW > 0) {
				int barY = centerY - spriteH;
				Game.drawRect(0, barY, barW, spriteH << 1);
				int barDrawX = 0;
				int barDrawY = centerY;
				font.drawFrame(Game.graphics, 2, barDrawX, barDrawY, 0);
				Game.drawRect(0, 0, 240, 320);
			}
			TextRenderer.drawText(0, Game.getString(27), 120, 310, 3);
		} else if (current >= total) {

			// Once current reaches total, string 29 blinks and the frame is drawn with no bar.
			drawBlinkingText(123, 313);

			font.drawFrame(Game.graphics, 2, 0, centerY, 0);
		}
		if (showLabel) {
			// The label is the string for the current game mode's button, with carets replaced.
			int btnCode = Minigame.buttonToKeyCode(Minigame.getGameMode());
			String label = GraphicsUtil.substituteCaret(Game.getString(btnCode), 0, 2);
			TextRenderer.drawText(0, label, 120, 20, 3);
		}
		text = GraphicsUtil.substituteCaret(text, 1, 2);
		TextBox.drawWrappedText(text, TextRenderer.getFontE(), 1, null, 0, -1,
				120, 53, 240, 320, 17);
		return;

	}

	static void drawBlinkingText(int x, int y) {
		// Visible during the first 250 of every 500 ticks.
		if (Game.tickCount % 500 < 250) {
			TextRenderer.drawText(0, Game.getString(29), x, y, 33);
		}
		return;

	}

	static void drawUpArrow(int x, int y) {
		// Arrow glyphs are frames 2 to 5 of fontA under palette 0: up is 2, right 3, down 4 and
		// left 5.
		TextRenderer.getFontA().setPalette(0);
		TextRenderer.getFontA().drawFrame(Game.graphics, 2, x, y, 0);
		return;

	}

	static void drawDownArrow(int x, int y) {
		TextRenderer.getFontA().setPalette(0);
		TextRenderer.getFontA().drawFrame(Game.graphics, 4, x, y, 0);
		return;

	}

	static void drawRightArrow(int x, int y) {
		TextRenderer.getFontA().setPalette(0);
		TextRenderer.getFontA().drawFrame(Game.graphics, 3, x, y, 0);
		return;

	}

	static void drawLeftArrow(int x, int y) {
		TextRenderer.getFontA().setPalette(0);
		TextRenderer.getFontA().drawFrame(Game.graphics, 5, x, y, 0);
		return;

	}

	static void drawHelpDialog() {
		String text = Game.getString(40);
		TextBox.drawWrappedText(text, TextRenderer.getFontA(), 0, null, 0, -1,
				120, 160, 216, 320, 3);
		return;

	}

	public static void setElapsedMode(boolean elapsed) {
		HudRenderer.elapsedMode = elapsed;
	}

	private static SpriteSheet sheet;

	private static int[] slotOffsets;
	private static int[] nameOffsets;
	private static int[] valueOffsets;

	static void drawResultPanel(boolean animate) {
		Sprite hud = Config.getHudSprite();
		drawStripes();
		// Restarts animation 3 whenever it ends, so the sprite loops, then sets its frame from the
		// global frame count.
		if (hud.isAnimationDone()) {
			hud.setAnimation(3, -1);
		}
		hud.setFrame(Game.frameCount);
		GraphicsUtil.drawTiledPanel(7, 220, ScreenLayout.buttonY, 83);
		hud.x = ScreenLayout.menuRight;
		hud.y = ScreenLayout.menuBottom;
		hud.draw();
		Sound.setSoundEnabled(!Game.soundMuted);
		if (Config.hudMode != 1) {
			drawRanking();
		}

		return;

	}

	public static void loadSprites() {
		sheet = ResourceLoader.loadModel("/22", 4, true);

		// Frames 2, 3 and 4 hold, for each slot, the x, y pairs of the rank badge, the name and
		// the score relative to the panel origin.
		slotOffsets = sheet.getOffsets(2);
		nameOffsets = sheet.getOffsets(3);
		valueOffsets = sheet.getOffsets(4);
	}

	public static void unloadSprites() {
		// Afterwards isDataReady is false until both loadSprites and setScores run again.
		sheet = null;
		valueOffsets = null;
		nameOffsets = null;
		slotOffsets = null;
		scores = null;
		rankOrder = null;
	}

	static int[] scores;
	static int[] rankOrder = null;

	public static void setScores(int[] scores) {
		HudRenderer.scores = scores;
		// rankOrder is derived only here, so later changes to the stored array are not re-ranked.
		HudRenderer.rankOrder = Game.computeRankOrder(HudRenderer.scores);
	}

	public static boolean isDataReady() {
		if (scores != null && sheet != null && rankOrder != null) {
			return true;
		}
		return false;
	}

	private static void drawRanking() {
		drawRankingAt(120, 146);
	}

	/**
	 * Needs isDataReady() to be true. The rows read rankOrder in reverse, so slot 0 shows
	 * rankOrder[3]. Rank 0 uses Counters.playerName instead of a string id.
	 */
	public static void drawRankingAt(int x, int y) {
		sheet.drawFrame(Game.graphics, 0, x, y, 0);

		for (int slot = 0; slot < 4; slot++) {
			int rank = rankOrder[3 - slot];
			// The badge frame is 1 plus the rank, the name reads as slot number, dash and label,
			// and the score is indexed by rank rather than by slot.
			sheet.drawFrame(Game.graphics, 1 + rank, x
					+ slotOffsets[(slot * 2) + 0], y
					+ slotOffsets[(slot * 2) + 1], 0);
			int rankCopy = rank;
			String label = rank != 0 ? Game.getString(Counters.labelIds[Config.rankMap[rank]]) : Counters.playerName;

			TextRenderer.getFontE().setPalette(1);
			TextRenderer.getFontE().drawText(
					Game.graphics,
					new StringBuffer().append("").append(slot + 1).append("-")
							.append(label).toString(),
					x + nameOffsets[(slot * 2) + 0],
					y + nameOffsets[(slot * 2) + 1], 32 | 4);
			TextRenderer.getFontE().drawText(Game.graphics,
					new StringBuffer().append("").append(scores[rank])
							.toString(), x
							+ valueOffsets[(slot * 2) + 0], y
							+ valueOffsets[(slot * 2) + 1], 3);

		}
		return;

	}
}
