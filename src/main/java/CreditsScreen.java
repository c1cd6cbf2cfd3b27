/**
 * Shows a paged credits list through a three-step state machine that update() advances once per
 * call. State 0 loads the lines on first use, splices in the built-in names and resets paging.
 * State 1 reads the page keys and redraws 16 lines per page when needed. State 2 returns to the
 * menu and rearms state 0. The lines and page fields are static, so the loaded list is kept
 * between visits while the page goes back to the first; show() is a separate static text screen
 * with sound turned off.
 */
public final class CreditsScreen implements ScreenLayout {
	private static int state;
	private static String[] lines;
	private static int scrollStart = 0;
	private static int scrollEnd = 4;
	private static int pageIndex = 0;
	private static int pageCount = 0;

	// Reads a count, the end offset of each string, then the characters.
	private static String[] readStrings(int resId) {
		Game.seek(resId);
		int i = 0;
		int count = Game.readInt();
		int[] lens = new int[count];
		String[] arr = new String[count];
		for (i = 0; i < count; i++) {
			lens[i] = Game.readInt();
		}
		int start = 0;
		int idx = 0;
		for (i = 0; i < count;) {
			String s = "";
			int end = lens[i];
			for (int j = start; j < end; j++) {
				s = new StringBuffer().append(s)
						.append((char) (Game.readByte() & 0xFF)).toString();
			}
			arr[idx++] = s;
			start = end;
			i++;
		}
		return arr;
	}

	static void show() {
		HudRenderer.drawBackground();
		String msg = Game.getString(98);
		TextBox.showText(msg, TextRenderer.getFontE(), 1, 120, 160, 180, 160, 3,
				2, true, false);
		Sound.setSoundEnabled(false);
		Hud.show(1, -1);
		Hud.draw();
		return;

	}

	static void update() throws Exception {
		int i;
		switch (CreditsScreen.state) {
		default:
			break;
		case 0:
			Hud.show(-1, 2);
			Game.fillRect(0, 0, 240, 320);
			CreditsScreen.state = 1;
			if (lines == null) {
				Game.openResource(Game.creditsPath);
				lines = readStrings(2);
				Game.closeResource();
				i = 0;
				// Put the built-in names into the list and move the replaced lines to the end.
				while (i < ScreenLayout.authorNames.length) {
					String tmp = lines[145 + i];
					lines[145 + i] = ScreenLayout.authorNames[i];
					// With six names and 200 lines, entries 145..150 get the names and their old
					// text moves to 194..199; the list needs at least 151 entries for this to stay
					// in bounds.
					lines[lines.length - ScreenLayout.authorNames.length + i] = tmp;
					i++;
				}
				lines[129] = "Carl Dean";
			}
			pageIndex = 0;
			// Integer division: 160 lines give 10 pages of 16.
			pageCount = lines.length / 16;
			break;
		case 1:
			int action;
			// Keys 4 and 12 move forward and keys 3 and 10 move back, each only within
			// 0..pageCount-1 and each marking a redraw.
			if ((action = Game.getKey()) != 4 && action != 12) {
				if (((action == 3) || (action == 10)) && pageIndex > 0) {
					--pageIndex;
					Game.needsRedraw = true;
				}
			} else if (pageIndex < pageCount - 1) {
				++pageIndex;
				Game.needsRedraw = true;
			}
			if (Game.needsRedraw || Game.touchHeld) {
				Game.fillRect(0, 0, 240, 320);
				int w;
				if (lines != null) {
					scrollStart = pageIndex * 16;
					// Last index on this page, clamped to the final line: page 2 shows 32..47 when
					// the list is longer than 48.
					scrollEnd = lines.length > 16 + scrollStart ? 16
							+ scrollStart - 1 : lines.length - 1;
					w = TextRenderer.getFontA().getFrameHeight(0);
					// Subtraction binds before the shift, so the block is centred vertically: 16
					// rows of 12 px start at (320-192)/2 = 64.
					int y = 320
							- (scrollEnd - scrollStart + 1) * w >> 1;
					i = scrollStart;
					while (i <= scrollEnd && i < lines.length) {
						int pal = lines[i].startsWith("^") ? 3 : 0;
						TextRenderer.getFontA().setPalette(pal);
						if (i == 18) {
							TextRenderer.getFontA().drawText(
									Game.graphics,
									new StringBuffer().append(lines[i])
											.append(": ")
											.append(Game.statusLabel)
											.toString(), 120, y, 16 | 1);
						} else {
							TextRenderer.getFontA().drawText(
									Game.graphics, lines[i], 120, y,
									16 | 1);
						}
						y += w;
						i++;
					}
				}
				if (pageIndex > 0) {
					HudRenderer.drawLeftArrow(85, 305);
				}
				if (pageIndex < pageCount - 1) {
					HudRenderer.drawRightArrow(155, 305);
				}
				TextRenderer.getFontA().drawText(
						Game.graphics,
						new StringBuffer().append(pageIndex + 1).append(" / ")
								.append(pageCount).toString(), 120 + 3,
						300 - 1, 16 | 1);
				Game.needsRedraw = false;
			}
			break;
		case 2:
			MenuScreen.goBack();
			CreditsScreen.state = 0;
			Game.needsRedraw = true;
			break;
		}
		// Key 19 with backPressed set consumes the flag and restarts at state 0, resetting the
		// scroll speed from the fast-mode option; without it, state 2 sends the next call back to
		// the menu.
		if (Game.isKeyPressed(19)) {
			if (Game.backPressed) {
				Game.backPressed = false;
				CreditsScreen.state = 0;
				if (Options.isFastMode()) {
					Game.scrollSpeed = 100;
				} else {
					Game.scrollSpeed = 10;
				}
				Game.needsRedraw = true;
			} else {
				CreditsScreen.state = 2;
			}
		}
		Hud.draw();
		return;

	}

	static {
		CreditsScreen.state = 0;
	}
}
