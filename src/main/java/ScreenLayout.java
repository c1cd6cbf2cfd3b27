/**
 * Holds the layout constants shared by every class that implements it: screen positions, offset
 * and step tables, colour and timing arrays, and the built-in name list. Interface fields are
 * implicitly public, static and final and are initialised in declaration order when the interface
 * is first used. A field that reads another, as altRowY reads baseY or stepWidth reads
 * layoutRects, must therefore stay below it. Most positions come from small init methods that
 * return constants, while screenScale depends on Game.getScale() at that moment. Only the array
 * references are final, so array contents can still change at run time.
 */
interface ScreenLayout {
	static int titleX = initTitleX();
	static int titleY = initTitleY();
	static int buttonY = initButtonY();
	static int hintY = initHintY();
	static int timeY = initTimeY();
	static int menuY = initMenuY();
	static int panelY = initPanelY();
	static int rowY = initRowY();
	static int listY = initListY();
	static int centerX = initCenterX();
	/**
	 * 324 lies 4 px below the 320-row drawing area; HudRenderer places the result sprite at
	 * menuRight, menuBottom.
	 */
	static int menuBottom = initMenuBottom();
	static int menuRight = initMenuRight();
	/**
	 * Integer arithmetic: a scale of 164 gives 164*60/82 = 120.
	 */
	static int screenScale = Game.getScale() * 60 / 82;
	static int iconX = initIconX();
	static int iconY = initIconY();
	static int labelX = initLabelX();
	static int labelY = initLabelY();
	static int[] xOffsets = { -34, -12, 13, 35 };
	static int[] yOffsets = { 2, 9, 5, 9 };
	static int gridY = initGridY();
	static int[] boxCoords = { 38, 201, 38, 205 };
	static int[] boxLimits = { 226, 308, 14, 226 };
	static int gridX = initGridX();
	static int baseY = initBaseY();
	static int baseX = initBaseX();
	/**
	 * baseY is 245, so altRowY is 250 and headerY is 175.
	 */
	static int altRowY = baseY + 5;
	static int headerY = baseY - 70;
	static int[][][] arrowPaths = {
			{ { 51, 128 }, { 51, 92 }, { 88, 127 } },
			{ { 51, 91 }, { 87, 91 }, { 52, 128 } },
			{ { 88, 91 }, { 88, 127 }, { 51, 92 } },
			{ { 88, 128 }, { 52, 128 }, { 87, 91 } } };
	static int[][] pathStepsA = { { 0, -9, 0 }, { 9, 0, 0 }, { 0, 9, 0 },
			{ 9, -9, 1 }, { 0, 1, 0 }, { 1, 0, 0 } };
	static int[][] pathStepsB = { { 0, 0, -9 }, { 0, 0, 9 }, { 9, 0, 0 },
			{ 0, 0, 1 }, { 9, 1, -9 }, { 1, -9, 9 } };
	static int[] spriteFrames = { 0, 127, 640, 640, 127, 0, 127, 640, 640 };
	static int[][] speedTable = { { 250, 500 }, { 200, 450 }, { 150, 400 } };
	static int[] sizeTable = { 75, 180, 180 };
	static int[] yBias = { 0, -50 };
	static int[] fixedPoints = { 131072, 262144, 8192 };
	static int[] angleTable = { 23040, -23040, 0 };
	static int[] digitWidths = { 19, 23, 31, 15 };
	static int[][] colorTableA = { { 230, 200, 200 }, { 1024, 230, 230 },
			{ 1024, 230, 230 } };
	static int[][] colorTableB = { { 18, 14, 14 }, { 110, 44, 44 }, { 110, 44, 44 } };
	static int[][] colorTableC = { { 500, 0, 0 }, { 700, 0, 0 }, { 500, 0, 0 } };
	static int[] durations = initDurations();
	static int[] costTable = { 1300, 0, 0 };
	static int[] heights = { 10, 18, 18 };
	static int[] widths = { 120, 120, 120 };
	static int[] delays = { 300, 301, 301 };
	static int[] deltas = { 0, -1, 0 };
	static int[] iconIds = initIconIds();
	static int[] spriteIds = { 164, 165, 166, 167, 168, 169, 170, 171 };
	static int[] bounds = { 50, 30 };
	static int[] palette = initPalette();
	static int[] fillColors = { 11067640, 1050680, 1056896, 5546199 };
	static int[] slotIds = initSlotIds();
	static int[] layoutSizes = { 12288, 83968, 1024 };
	/**
	 * Each entry is scaled by layoutSizes[2], which is 1024, so the first row is 202752, 133120,
	 * 2048, and stepWidth takes that 2048.
	 */
	static int[][] layoutRects = { { 198 * layoutSizes[2],
			130 * layoutSizes[2], layoutSizes[2] << 1 },
			{ 186 * layoutSizes[2], 130 * layoutSizes[2], layoutSizes[2] << 1 },
			{ 144 * layoutSizes[2], 120 * layoutSizes[2], layoutSizes[2] << 1 },
			{ 144 * layoutSizes[2], 130 * layoutSizes[2], layoutSizes[2] << 1 } };
	static int stepWidth = layoutRects[0][2];
	static int[] tintA = { 120, 119, 119 };
	static int[] tintB = { 160, 123, 132 };
	static int[] tintC = { 195, 220, 220 };
	static int[] zeros = { 0, 0, 0 };
	static int[] offsetsQ = { 0, 60, 60 };
	static int[] adjust = initAdjust();
	static int[] tintD = { 254, 280, 280 };
	static int[][] hitBoxes = { { 29, 232, 30 + 30, 25 + 29 },
			{ 145, 252, 11 + 30, 41 }, { 145, 252, 41, 41 } };
	static int[] margins = { 20, 20, 20 };
	static String[] authorNames = initAuthorNames();

	static int initTitleX() {
		return 120;
	}

	static int initTitleY() {
		return 120;
	}

	static int initButtonY() {
		return 226;
	}

	static int initHintY() {
		return 115;
	}

	static int initTimeY() {
		return 100;
	}

	static int initMenuY() {
		return 210;
	}

	static int initPanelY() {
		return 220;
	}

	static int initRowY() {
		return 260;
	}

	static int initListY() {
		return 300;
	}

	static int initCenterX() {
		return 120;
	}

	static int initMenuBottom() {
		return 320 + 4;
	}

	static int initMenuRight() {
		return 265;
	}

	static int initIconX() {
		return 160;
	}

	static int initIconY() {
		return 120;
	}

	static int initLabelX() {
		// Evaluates to 97; initLabelY gives 292.
		return 120 - 30 + 7;
	}

	static int initLabelY() {
		return 308 - 30 + 14;
	}

	static int initGridY() {
		return 120;
	}

	static int initGridX() {
		return 160;
	}

	static int initBaseY() {
		// Evaluates to 245; initBaseX gives 240.
		return  253 - 40 + 32;
	}

	static int initBaseX() {
		return 120 + 160 - 40;
	}

	static int[] initDurations() {
		int[] indices = { 0, 1, 2, 3, 4 };
		return new int[] { 300, 0, 0 };
	}

	static int[] initIconIds() {
		int[] actionIds = { 0, -1, 0 };
		int[] deltasArr = { 0, 1, 0 };
		return new int[] { 14, 8, 10, 12, 11, 6, 16, -1 };
	}

	static int[] initPalette() {
		boolean[] flags = { true, false, true, true };
		return new int[] { 0x00FFFFFF, 0x003D3B71, 0x009E5612, 0x00FFFFFF };
	}

	static int[] initSlotIds() {
		int[] colorValues = { 0x00588030, 0x00000000, 0x00A09050, 0x00588030 };
		return new int[] { 13, 14, 15, 16 };
	}

	static int[] initAdjust() {
		int[] offsetsA = { -43, -43, -43 };
		int[] offsetsB = { 269 - 244, 134 - 104, 142 - 112 };
		return new int[] { 120, 120, 120 };
	}

	static String[] initAuthorNames() {
		int[] nameIndices = { 15, 1, 2, 14, 3, 4, 13, 11, 12, 24, 16 };
		return new String[] { "Alan Reed", "Mark Stone",
				"Paul Green Hill", "Sam Ward Ray", "Tom Ford",
				"Ian West Lane" };
	}
}
