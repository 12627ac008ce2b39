package app.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.olympic.Mid;

public final class GameCanvas extends Canvas {

	public static boolean paused = false;

	public static byte bounceState = 0;

	public static byte screenState;

	public static byte choiceIndex = 0;

	public static Image highlightImage;

	public static int heightOffset;

	public static int flashTimer;

	public static String[] driverNames;

	public static TextRenderer font;

	public static TextRenderer smallFont;

	public static TextRenderer hudFont;

	public static Image bottomLeftImage;

	public static Image bottomBarImage;

	public static Image topBarImage;

	public static Image bgImage;

	public static Image bgImageAlt;

	public static Image bgImage2;

	public static Image fence;

	public static int[] cellValues;

	public static byte failSound = -1;

	public static byte endMusicId = -1;

	public static byte mode = 0;

	public short[] currentPage;

	public int firstVisible2 = 0;

	public int lastVisible = 0;

	public int comboCount = 0;

	public int selectedIndex = -1;

	public static int menuTick;

	public int cursorX2;

	public int cursorLimit = 15;

	public static int loadTicks = 0;

	public static int loadStage = 0;

	private int[] itemHeights;

	public static int blinkTimer = 0;

	public static int animTime = 0;

	private static Random random = new Random(System.currentTimeMillis());

	public static SpriteSheet level;

	public static Image bonusImage;

	public static int bottomY;

	public static SpriteSheet introSprite;

	public static SpriteSheet menuSprites;

	public static int loadingCount = 0;

	public static SpriteSheet angleSprite;

	public static int[] segments;
	public static int[] colorTable;
	public static boolean[] enabledFlags;
	public static int[] objects;
	public static SpriteSheet iconSprite;
	public static SpriteSheet labelSprite;
	public static SpriteSheet athleteSprites;
	public static SpriteSheet athleteSprites2;
	public static SpriteSheet athleteSprites4;

	public static SpriteSheet carSprites;
	public static SpriteSheet cameraSprites;
	public static SpriteSheet crowdSprites;

	public static int lastKey = -1;

	public static int[] scoreTable;

	public static int maxSpeed = 50000;

	public static final int fixedScale = Constants.fromFP(286720);
	public static int[] jumpData;
	public static int[] animData;
	public static int[] explosions;
	public static int bonusCount;
	public static int bestScore;
	public static int[] cameraPath;

	public static boolean finished2 = false;

	public static boolean gameOver = false;

	public static int countdown = 0;

	public static int bannerY = 0;

	public static boolean finished3 = false;

	public static int cursorY = 0;

	public static boolean[] finished;

	public static int selectedLevel = -1;

	public static int[] athleteState;

	public static int[] bestTimes;

	public static int[] entries;

	public static int[] distances;

	public static int[] colCounts;

	public static int bonusFlag;

	public static byte autoMode;

	public static int playerIndex;

	public static int[] resultTimes;

	public static int slotL;

	public static int bannerOffset;

	public static int stage;

	public static int difficulty;

	public static int boostTimer;

	private static void drawTriangle(Graphics graphics, int x, int y, int width) {
		for (int row = 0; row < width; row++) {
			// Each row ends at x + width, and row r starts r px further right, one row higher.
			// This builds a right triangle rising from y.
			graphics.drawLine(x + row, y - row, x + width, y - row);
		}
	}

	private static void drawGrid(Graphics graphics, int x, int y, int width,

	int height) {

		// Lines fall on every second pixel in both directions. An odd height or width leaves its
		// last pixel line undrawn.
		for (int row = 0, rowCount = height >> 1; row < rowCount; row++)

			graphics.drawLine(x, y + (row << 1), x + width, y + (row << 1));

		for (int col = 0, colCount = width >> 1; col < colCount; col++)

			graphics.drawLine(x + (col << 1), y, x + (col << 1), y + height);

	}

	private static void drawInvertedTriangle(Graphics graphics, int centerX,

	int y, int width, int height) {

		for (int row = 0; row < height; row++) {

			// Rows narrow by 2 and stay centered, ending one row above y. For example, width 10
			// and height 3 draw 10, 8 and 6 px rows at y-3 to y-1.
			int rowWidth = width - 2 * row;

			int rowX = centerX - (rowWidth >> 1);

			graphics.drawLine(rowX, y - height + row, rowX + rowWidth - 1, y
					- height + row);

		}

	}

	private void drawMenu2(Graphics graphics) {

		graphics.setClip(0, 0, 176, 208);
		drawBackground(graphics);

		graphics.setClip(0, 0, 176, 208);

		if (choiceIndex == 3)
			font.drawText(graphics, Mid.titles[Mid.titleIndex],
					88,
					(topBarImage.getHeight()) >> 1, 3);
		else
			font.drawText(graphics, driverNames[choiceIndex],
					88,
					(topBarImage.getHeight()) >> 1, 3);

		int iconX = 176 - menuSprites.getWidth2(6);
		int iconY = 208 - menuSprites.getHeight(6)
				- topBarImage.getHeight();

		menuSprites.draw(graphics, 6, iconX, iconY, (byte) 0);

		menuSprites.drawFrame(graphics, 1, blinkTimer, iconX, iconY,
				true);

		int rowY = cursorX2 + (menuSprites.getPartHeight(4) >> 1);

		// An arrow is drawn one row step above the first row only when earlier items are scrolled
		// off.
		if (firstVisible2 > 0)

			drawBar(graphics, 44,

			rowY

			- (menuSprites.getPartHeight(4) >> 1) - cursorLimit, 5, true, 0);

		// The range firstVisible2 to lastVisible must be valid in currentPage, and also in
		// Mid.items when choiceIndex is 3.
		for (int index = firstVisible2; index <= lastVisible; index++) {

			int rowWidth = 25

			+ (choiceIndex == 3 ? font.measure(Mid.items[index].toCharArray())

					: font.measure(driverNames[currentPage[index]]

							.toCharArray()));

			// loadingCount is a percentage of the row width. For example, 50 with a width of 80
			// shifts the row by 40 px.
			int slideX = loadingCount * rowWidth / 100;

			if (index == comboCount) {

				menuSprites.drawParts(graphics, 5, rowWidth + slideX, rowY, (byte) 0);

				// This tiles part 4 leftward from the row end down to 0. A part width of 0 or less
				// would never end the loop.
				for (int curSegX = rowWidth; curSegX >= 0; curSegX -= menuSprites

				.getPartWidth(4)) {

					menuSprites.drawParts(graphics, 4, curSegX + slideX, rowY,

					(byte) 0);

				}

			}

			graphics.setClip(0, 0, 176, 208);

			if (choiceIndex == 3)

				font.drawText(graphics, Mid.items[index], 10,

				rowY, 6);

			else {

				font.setStyle(1);

				font.drawText(graphics, driverNames[currentPage[index]],

				10, rowY, 6);

			}

			rowY += (menuSprites.getPartHeight(4) >> 1) + cursorLimit;

		}

		// The down arrow follows the last drawn row when later items are hidden.
		if (lastVisible < currentPage.length - 1)

			drawBar(graphics, 44, rowY, 5, false, 0);

		drawButtons(graphics, mode);

	}

	public static void drawBackground(Graphics graphics) {

		// The body image goes first, below the top bar, and both bars are drawn over it.
		graphics.drawImage(bottomLeftImage, 0, topBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(bottomBarImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);

	}

	public static void drawButtons(Graphics graphics, int flags) {

		font.setStyle(0);

		if ((flags & 1) == 1)

			font.drawText(graphics, driverNames[36], 2,

			208 - (bottomBarImage.getHeight() >> 1), 6);

		// Bits 2, 4 and 8 all draw at the same right-hand spot, so setting more than one overlaps
		// the labels.
		if ((flags & 2) == 2)

			font.drawText(graphics, driverNames[37], 174,

			208 - (bottomBarImage.getHeight() >> 1), 10);

		if ((flags & 4) == 4)

			font.drawText(graphics, driverNames[38],
					174,
					208 - (bottomBarImage.getHeight() >> 1), 10);

		if ((flags & 8) == 8)

			font.drawText(graphics, driverNames[39],
					174,
					208 - (bottomBarImage.getHeight() >> 1), 10);

	}

	private static void drawProgressBar(Graphics graphics) {
		// Draw orange border
		graphics.setColor(0xff9900);
		graphics.fillRect(4, 202, 168, 4);

		// Draw black background inside the border
		graphics.setColor(0x000000);
		graphics.fillRect(5, 203, 166, 2);

		// Draw progress bar based on loadTicks
		graphics.setColor(0xff9900);
		// loadStage must be nonzero. loadTicks should not exceed loadStage, or the fill runs past
		// the 166-pixel inner area. For example, 5 of 20 ticks gives 41 px.
		graphics.fillRect(5, 203,
				loadTicks * 166 / loadStage, 2);
	}

	private static int randomInt(int min, int max) {
		// Both ends are included, so randomInt(0, 1) returns 0 or 1.
		return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
	}

	/**
	 * Linear interpolation: returns the x on the line through (y0, x0) and (y1, x1) at the given
	 * value. For example, x0=0, y0=0, x1=100, y1=10 and value=5 gives 500/10 = 50. y1 must differ
	 * from y0, or the division throws.
	 */
	private static int interpolate(int x0, int y0, int x1, int y1, int value) {
		return (value * x1 - value * x0 - y0 * x1 + y1 * x0) / (y1 - y0);
	}

	private static int[] loadTrackPoints(String name) {
		byte[] data = ResourceLoader.getInstance().readResource(name);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteStream);
		int[] points = null;

		try {
			int i;
			int count;
			// The header holds two signed bytes, and their product is the total number of ints,
			// two per point. For example, 3 and 4 give 12 ints, which is 6 points. If the header
			// can't be read, null is returned. A failure after that leaves the rest of the array
			// zero.
			points = new int[count = input.readByte() * input.readByte()];

			for (i = 0; i < count; i += 2) {
				points[i] = input.readInt();
				// The shift binds after * and /, so this is (v * 176 / 10) << 10, truncated before
				// the shift. For example, 5 becomes 88 and then 90112. Only the first int of each
				// pair is scaled.
				points[i] = points[i] * 176 / 10 << 10;
				points[i + 1] = input.readInt();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return points;
	}

	private static int[] loadTrackData(String name) {
		byte[] data = ResourceLoader.getInstance().readResource(name);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteStream);

		try {
			int i;
			int count;
			// Unlike loadTrackPoints, the header product here counts segments. Each segment takes
			// two slots: a scaled position and a random 1 or 2. Results go only to segments and
			// enabledFlags. The method always returns null.
			segments = new int[count = input.readByte() * input.readByte() * 2];

			for (i = 0; i < count; i += 2) {
				int readInt = input.readInt();
				segments[i] = readInt * 176 / 10 << 10;
				segments[i + 1] = randomInt(0, 1) == 0 ? 1 : 2;
			}

			int flagCount;
			// One flag byte per segment follows all the position ints, so the file order is every
			// int first, then every byte. Only a byte equal to 1 enables a segment.
			enabledFlags = new boolean[flagCount = count >> 1];

			for (int flagIndex = 0; flagIndex < flagCount; flagIndex++) {
				byte readByte = input.readByte();
				enabledFlags[flagIndex] = readByte == 1;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return null;
	}

	private static void releaseRaceAssets() {
		entries = null;
		bgImage = null;
		scoreTable = null;
		enabledFlags = null;
		fence = null;
		// The release methods reset cellValues to a zeroed array rather than null. They use 5
		// slots here and 8 in releaseAssets, matching the loader for each mode.
		cellValues = new int[5];
		athleteSprites = null;
		objects = null;
		colCounts = null;
		iconSprite = null;
		hudFont = null;
		distances = null;
	}

	private void loadMenuAssets() {
		level = new SpriteSheet(ResourceLoader.getInstance().readResource("21go.ajo"), 0);
		tickLoading();
		bonusImage = ResourceLoader.getInstance().loadImage("finish.png");
		bottomY = -bonusImage.getHeight();
		tickLoading();
	}

	private void loadRaceAssets() {
		animTime = 0;
		countdown = 0;
		bestTimes = new int[4];
		entries = new int[4];
		paused = false;
		tickLoading();
		bounceState = 0;

		if (bgImage == null) {
			bgImage = ResourceLoader.getInstance().loadImage("b_g.png");
		}

		tickLoading();

		if (fence == null) {
			fence = ResourceLoader.getInstance().loadImage("valla.png");
		}

		cursorY = bgImage.getHeight();
		tickLoading();
		tickLoading();

		loadTrackData(new StringBuffer().append("1_p_").append(difficulty)
				.append(".dat").toString());
		tickLoading();

		scoreTable = new int[20];

		for (int i = 0; i < scoreTable.length; i += 2) {
			// Each pair is a position and a per-tick delta that is always negative, between -51200
			// and -30720. updateParticles adds the delta to the position each tick.
			scoreTable[i] = randomInt(-maxSpeed << 10, maxSpeed << 10);
			scoreTable[i + 1] = randomInt(-50 << 10, -30 << 10);
		}

		tickLoading();
		cellValues = new int[5];

		for (int i = 0; i < cellValues.length; i++) {
			// The five checkpoints are spaced evenly from 0 up to 4/5 of the last segment
			// position. For example, an end of 1000 gives 0, 200, 400, 600, 800. This needs
			// loadTrackData to have run first.
			cellValues[i] = i * segments[segments.length - 2] / cellValues.length;
		}

		if (athleteSprites == null) {
			athleteSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo.aej"), -1, false);
		}

		tickLoading();
		objects = loadTrackPoints("1_o.dat");
		tickLoading();
		colCounts = new int[4];

		if (iconSprite == null) {
			iconSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("objetos.ajo"), 0);
		}

		tickLoading();
		tickLoading();

		if (hudFont == null) {
			hudFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn.ajofont"));
		}

		tickLoading();
		athleteState = new int[24];

		for (int i = 0; i < 24; i += 6) {
			athleteState[i + 0] = 0;
			athleteState[i + 2] = 3 - i / 6;
			// stage must be at least 1, or the index goes negative. For example, stage 2 with
			// difficulty 1 reads index 8.
			athleteState[i + 3] = Constants.sizeTableB[(stage - 1) * 6 + difficulty * 2];
			athleteState[i + 1] = 3 - i / 6;
		}

		tickLoading();
		distances = new int[20];
		distances[1] = 12557359;
		distances[3] = 15254873;
		distances[5] = 12557359;
		distances[7] = 15254873;
		distances[9] = 56576;
		distances[11] = 47872;
		distances[13] = 56576;
		distances[15] = 47872;
		distances[17] = 56576;
		distances[19] = 15254873;
		updateRacers(18);
		layoutTrackA();
		tickLoading();
	}

	private static void releaseWinAssets() {
		athleteSprites = null;
		introSprite = null;
		distances = null;
	}

	private void initWinScreen() {
		if (athleteSprites == null) {
			athleteSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo.aej"), -1, false);
		}

		loadTrackData(new StringBuffer().append("1_p_").append(difficulty).append(".dat").toString());
		cursorY = 48;
		athleteState = new int[6];

		// With a step of 6 over 6 slots, this loop runs once and sets up a single athlete.
		for (int i = 0; i < 6; i += 6) {
			athleteState[i + 0] = 0;
			athleteState[i + 2] = 0;
			athleteState[i + 3] = Constants.countTable;
			athleteState[i + 1] = 0 - i / 6;

			// entries must still be allocated here. releaseRaceAssets and releaseFinishAssets set
			// it to null.
			if (entries[3] == 3) {
				athleteState[i + 4] = 2;
			} else {
				athleteState[i + 4] = 12;
			}
		}

		introSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("win.ajo"), 0);
		// The negative part height starts the banner just above the top edge.
		bannerOffset = -introSprite.getPartHeight(0);

		distances = new int[20];
		distances[1] = 13087870;
		distances[3] = 13087870;
		distances[5] = 13087870;
		distances[7] = 7036213;
		distances[9] = 10655083;
		distances[11] = 7036213;
		distances[13] = 10655083;
		distances[15] = 7036213;
		distances[17] = 10655083;
		distances[19] = 7036213;
		layoutTrackD();
	}

	private static void releaseAssets() {
		resultTimes = null;
		bgImage = null;
		fence = null;
		cellValues = new int[8];
		finished2 = false;
		hudFont = null;
		smallFont = null;
		enabledFlags = null;
		colorTable = null;
		scoreTable = null;
		athleteSprites = null;
		objects = null;
		colCounts = null;
		iconSprite = null;
		angleSprite = null;
		distances = null;
		cameraPath = null;
	}

	private void initRace() {
		tickLoading();
		animTime = 0;
		autoMode = 0;
		bonusFlag = 0;
		gameOver = false;
		finished3 = false;
		boostTimer = 0;
		finished2 = false;

		// Results are only allocated for the first player, so later players add to the same array
		// until releaseAssets clears it.
		if (playerIndex == 0) {
			resultTimes = new int[3];
		}

		countdown = 0;
		bannerY = -1;
		tickLoading();

		if (bgImage == null) {
			bgImage = ResourceLoader.getInstance().loadImage("b_g.png");
		}

		cursorY = bgImage.getHeight();
		tickLoading();
		// Unlike the other assets, this sheet is always reloaded rather than kept when non-null.
		athleteSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo.aej"), -1, false);

		if (iconSprite == null) {
			iconSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("objetos.ajo"), 0);
		}

		tickLoading();

		if (angleSprite == null) {
			angleSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("anglei.ajo"), 0);
		}

		tickLoading();

		if (fence == null) {
			fence = ResourceLoader.getInstance().loadImage("valla.png");
		}

		tickLoading();
		paused = false;
		bounceState = 0;
		tickLoading();

		if (smallFont == null) {
			smallFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn3.ajofont"));
		}

		if (hudFont == null) {
			hudFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn.ajofont"));
		}

		tickLoading();
		loadTrackData(new StringBuffer().append("3_p_").append(difficulty).append(".dat").toString());
		tickLoading();
		colorTable = new int[15];

		for (int i = 0; i < 15; i++) {
			// Fifteen values start at the last segment position and go up by fixedScale each time,
			// so segments must already be loaded.
			colorTable[i] = segments[segments.length - 2] + i * fixedScale;
		}

		scoreTable = new int[20];

		for (int i = 0; i < scoreTable.length; i += 2) {
			scoreTable[i] = randomInt(-maxSpeed << 10, maxSpeed << 10);
			scoreTable[i + 1] = randomInt(-50 << 10, -30 << 10);
		}

		tickLoading();
		tickLoading();
		objects = loadTrackPoints("3_o.dat");
		cellValues = new int[8];

		for (int i = 0; i < cellValues.length; i++) {
			// The eight checkpoints span twice the last segment position. For example, an end of
			// 1000 gives 0, 250, ..., 1750.
			cellValues[i] = i * (segments[segments.length - 2] * 2) / cellValues.length;
		}

		tickLoading();
		colCounts = new int[1];
		tickLoading();
		athleteState = new int[6];

		for (int i = 0; i < 6; i += 6) {
			athleteState[i + 0] = 0;
			athleteState[i + 2] = 0;
			athleteState[i + 3] = Constants.sizeTableB[(stage - 1) * 6 + difficulty * 2];
			athleteState[i + 1] = 0 - i / 6;
			athleteState[i + 4] = 5;
		}

		tickLoading();
		distances = new int[20];
		distances[1] = 1426725;
		distances[3] = 15254873;
		distances[5] = 1426725;
		distances[7] = 15254873;
		distances[9] = 56576;
		distances[11] = 47872;
		distances[13] = 56576;
		distances[15] = 47872;
		distances[17] = 56576;
		distances[19] = 15254873;
		tickLoading();
		updateRacers(0);
		layoutTrackC();
		tickLoading();
		cameraPath = new int[56];
		cameraPath[18] = -23;
		cameraPath[19] = -34;
		cameraPath[20] = -20;
		cameraPath[21] = -34;
		cameraPath[22] = -20;
		cameraPath[23] = -34;
		cameraPath[24] = -20;
		cameraPath[25] = -33;
		cameraPath[26] = -17;
		cameraPath[27] = -33;
		cameraPath[28] = -16;
		cameraPath[29] = -32;
		cameraPath[30] = -17;
		cameraPath[31] = -29;
		cameraPath[32] = -11;
		cameraPath[33] = -10;
		cameraPath[34] = -20;
		cameraPath[35] = -42;
		cameraPath[36] = -32;
		cameraPath[37] = -33;
		cameraPath[38] = -22;
		cameraPath[39] = -37;
		cameraPath[40] = -34;
		cameraPath[41] = -26;
		cameraPath[42] = 0;
		cameraPath[43] = 0;
		cameraPath[44] = 0;
		cameraPath[45] = 0;
		cameraPath[46] = 0;
		cameraPath[47] = 0;
		cameraPath[48] = -30;
		cameraPath[49] = -32;
		cameraPath[50] = -39;
		cameraPath[51] = -26;
		cameraPath[52] = -30;
		cameraPath[53] = -32;
		cameraPath[54] = -39;
		cameraPath[55] = -26;
		tickLoading();
	}

	private static void releaseFinishAssets() {
		entries = null;
		bgImage2 = null;
		athleteSprites4 = null;
		carSprites = null;
		cameraSprites = null;
		crowdSprites = null;
		hudFont = null;
		distances = null;
		jumpData = null;
		explosions = null;
		animData = null;
	}

	private void initFinalLevel() {
		animTime = 0;
		slotL = 0;
		lastKey = -1;
		bestTimes = new int[4];
		tickLoading();

		// Every slot but the last starts at -1. The last slot starts at 0.
		for (int i = 0; i < bestTimes.length - 1; i++) {
			bestTimes[i] = -1;
		}

		bestTimes[3] = 0;
		entries = new int[4];
		tickLoading();
		bgImage2 = ResourceLoader.getInstance().loadImage("b_g4.png");
		cursorY = bgImage2.getHeight();
		tickLoading();
		tickLoading();
		athleteSprites4 = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo4.ajo"), 0);
		tickLoading();
		carSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("catapult.ajo"), 0);
		tickLoading();
		cameraSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("cursor.aej"), -1, false);
		tickLoading();

		tickLoading();
		crowdSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("vase.ajo"), 0);
		tickLoading();
		hudFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn.ajofont"));
		tickLoading();
		distances = new int[20];
		distances[1] = 7373875;
		distances[3] = 7703606;
		distances[5] = 7373875;
		distances[7] = 6845230;
		distances[9] = 7503410;
		distances[11] = 6121513;
		distances[13] = 6319402;
		distances[15] = 5199398;
		distances[17] = 5594662;
		distances[19] = 4278561;
		tickLoading();
		layoutTrackB();
		jumpData = new int[15];
		jumpData[0] = 20480;
		jumpData[1] = 98304;
		jumpData[2] = 10240;
		jumpData[3] = -9216;
		jumpData[4] = 650;
		jumpData[5] = 20480;
		jumpData[6] = 133120;
		jumpData[7] = 10240;
		jumpData[8] = -9216;
		jumpData[9] = 650;
		jumpData[10] = 20480;
		jumpData[11] = 174080;
		jumpData[12] = 10240;
		jumpData[13] = -9216;
		jumpData[14] = 650;
		explosions = new int[12];
		int srcIndex = 0;

		// Each 4-slot entry takes the first two values of a 5-slot jump entry, scaled down from fixed point
		for (int dstIndex = 0; dstIndex < explosions.length; dstIndex += 4) {
			// With the values above this gives (20, 96), (20, 130) and (20, 170). Slot 3 is never
			// set and stays 0.
			explosions[dstIndex + 0] = jumpData[srcIndex + 0] >> 10;
			explosions[dstIndex + 1] = jumpData[srcIndex + 1] >> 10;
			explosions[dstIndex + 2] = 0;
			srcIndex += 5;
		}

		tickLoading();
		animData = new int[30];

		for (int j = 0; j < animData.length; j += 5) {
			// Slot 1 of the six 5-int entries is 2 - entry/2, so the entries get 2, 2, 1, 1, 0, 0.
			// Slot 0 starts at -1.
			animData[j + 1] = (jumpData.length - 5) / 5 - j / 5 / 2;
			animData[j + 0] = -1;
		}

		tickLoading();
	}

	private static void releaseSwimmingAssets() {
		objects = null;
		bgImageAlt = null;
		athleteSprites = null;
		athleteSprites2 = null;
		colCounts = null;
		labelSprite = null;
		distances = null;
	}

	private void initSwimming() {
		selectedLevel = -1;
		animTime = 0;
		bestTimes = new int[4];
		bgImageAlt = ResourceLoader.getInstance().loadImage("b_g2.png");
		tickLoading();
		paused = false;
		countdown = 0;
		bounceState = 0;
		hudFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn.ajofont"));
		tickLoading();
		// This leaves out the bottom 15% of the image height. For example, 200 gives 200 - 30 =
		// 170.
		cursorY = bgImageAlt.getHeight() - 15 * bgImageAlt.getHeight() / 100;
		loadTrackData(new StringBuffer().append("2_p_").append(difficulty).append(".dat").toString());
		tickLoading();
		athleteSprites2 = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo2.aej"), -1, false);
		tickLoading();
		objects = loadTrackPoints("2_o.dat");
		// The last object is moved onto the last segment position, so it sits exactly at the track
		// end. This needs segments from loadTrackData above and a non-null objects array.
		objects[objects.length - 2] = segments[segments.length - 2];
		colCounts = new int[4];

		if (labelSprite == null) {
			labelSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("objetosNatacion.ajo"), 0);
		}

		tickLoading();
		athleteState = new int[24];
		finished = new boolean[4];

		for (int i = 0; i < 24; i += 6) {
			// Each of the four racers starts at -20 in 10-bit fixed point (-20480), and finished
			// is cleared per racer.
			athleteState[i + 0] = -20 << 10;
			athleteState[i + 2] = 3 - i / 6;
			athleteState[i + 3] = Constants.sizeTableB[(stage - 1) * 6 + difficulty * 2];
			athleteState[i + 1] = 3 - i / 6;
			athleteState[i + 4] = 0;
			finished[i / 6] = false;
		}

		tickLoading();
		distances = new int[14];
		distances[1] = 14404007;
		distances[3] = 13740156;
		distances[5] = 44999;
		distances[7] = 13740156;
		distances[9] = 14404007;
		distances[11] = 15261117;
		distances[13] = 12303291;
		tickLoading();
		moveRacers();
		layoutTrackE();
		tickLoading();
	}

	private static void updateParticles() {
		if (scoreTable != null) {
			// scoreTable is nulled by the release methods, hence the check.
			for (int i = 0; i < scoreTable.length; i += 2) {
				scoreTable[i] += scoreTable[i + 1];
			}
		}
	}

	/**
	 * The min bound is applied first, so when min is greater than max the result is max.
	 */
	private static int clamp(int value, int min, int max) {
		value = value < min ? min : value;
		return value > max ? max : value;
	}

}
