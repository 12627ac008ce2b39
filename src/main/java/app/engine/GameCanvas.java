package app.engine;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.playw.olympic.Mid;

public final class GameCanvas extends Canvas {
	public MessageScreen overlay = null;

	/**
	 * Most fields of this class are static and shared by every GameCanvas instance and every
	 * caller. Only the instance fields further down belong to one canvas.
	 */
	public static boolean startPressed = false;

	public static byte dipState = 0;

	public static byte screenState;

	public static byte pageId = 0;

	public static byte subState;

	public static byte savedSubState;

	public static byte nextSubState;

	public static byte nextState;

	public static Image secondLogoImage;

	public static int secondLogoX;

	public static int secondLogoY;

	public static int secondLogoHeight;

	public static int secondLogoWidth = 0x55;

	public static Image logoImage;

	public static int logoX;

	public static int logoY;

	public static int logoWidth;

	public static int logoHeight;

	public static int flashTimer;

	public static long introStepTime;

	public static int introStep;

	public static String[] texts;

	/**
	 * The string holds twelve '^'-separated groups in keypad order 0 to 9, then * and #. Each
	 * group lists the characters for one key, for example "ABC2" for key 2.
	 */
	public static MultiTapInput textInput = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

	public static TextRenderer font;

	public static TextRenderer smallFont;

	public static TextRenderer hudFont;

	public static Image menuBodyImage;

	public static Image bottomBarImage;

	public static Image topBarImage;

	public static Image backdropImage;

	public static Image bgImage;

	public static Image poolBgImage;

	public static Image catapultBgImage;

	public static Image fence;

	public static int[] fencePositions;

	public static String menuMusicFile = "m_music.mid";

	/**
	 * Each sound id stays -1 until loadMenuImages fills it in.
	 */
	public static byte menuMusicId = -1;

	public static String hitSoundFile = "c.mid";

	public static byte hitSoundId = -1;

	public static String missSoundFile = "f.mid";

	public static byte missSoundId = -1;

	public static String finishSoundFile = "w.mid";

	public static byte finishSoundId = -1;

	public static String endMusicFile = "end.mid";

	public static byte endMusicId = -1;

	public static byte pageFlags = 0;

	public short[][] pageTable;

	public short[] currentPage;

	public int firstVisible;

	public int lastVisible;

	public int selectedRow;

	public byte[] savedPageIds;

	public byte[] savedPageFlags;

	public byte[] savedPagePositions;

	public int pageStackTop;

	public static int visibleRowCount;

	public int menuTopY;

	public int rowGap;

	public static int loadTicks = 0;

	public static int loadStage = 0;

	public static boolean loading = false;

	public boolean menuLoaded;

	private int arrowSpace;

	private int arrowInset;

	private int arrowSize;

	private int listX;

	private int listY;

	private int listWidth;

	private int listHeight;

	private int[] itemHeights;

	private int contentHeight;

	private int itemGap;

	private int scrollMode;

	private int lastDirection;

	private int cursorRow;

	private int listFirstRow;

	private int listLastRow;

	private int listTop;

	public boolean introPainted;

	public static int gameClock = 0;

	public static int eventTime = 0;

	/**
	 * Seeded from the clock, so sequences differ between runs and cannot be replayed.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	public static SpriteSheet startSprite;

	public static Image finishImage;

	public static int finishImageY;

	public static SpriteSheet winSprite;

	public static SpriteSheet menuSprites;

	public static int rowSlide = 0;

	public static SpriteSheet angleSprite;

	public static int[] segments;

	public static int[] distanceMarks;

	public static boolean[] enabledFlags;

	public static int[] trackObjects;

	public static SpriteSheet objectSprites;

	public static SpriteSheet swimObjectSprites;

	public static SpriteSheet athleteSprites;

	public static SpriteSheet swimmerSprites;

	public static SpriteSheet catapultAthleteSprites;

	public static SpriteSheet catapultSprites;

	public static SpriteSheet cursorSprites;

	public static SpriteSheet vaseSprites;

	public static int shotTimer = -1;

	public static int[] particles;

	public static int particleRange = 50000;

	/**
	 * 280 << 10 is 286720, i.e. 280 with ten fractional bits (units of 1/1024). The result is
	 * computed once, at class load.
	 */
	public static final int distanceMarkSpacing = ScaledConstants.scale(280 << 10);

	public static int[] vasePaths;

	public static int[] vases;

	public static int[] catapults;

	public static int cursorPath;

	public static boolean vaseUnderCursor;

	public static int cursorVase;

	public static int hitTimer;

	public static int cursorSwing;

	public static boolean cursorReversing;

	public static int[] javelinOffsets;

	public static int athleteShape;

	public static boolean javelinReleased = false;

	public static boolean distanceRecorded = false;

	public static int runUpPhase = 0;

	public static int throwPower = 0;

	public static boolean powerLocked = false;

	public static byte markHits = 0;

	public static byte markMisses = 0;

	public static int gameSpeed = 1000;

	/**
	 * Evaluated once when the class loads, so the first entry is 40960 / 1000 = 40 and later
	 * changes to gameSpeed do not alter it. gameSpeed must stay declared above this line, or the
	 * division would see its default of 0 and throw.
	 */
	public static int[] powerSpeeds = { 40960 / GameCanvas.gameSpeed, 0x2d, 58 };

	public static int runUpPercent = 0;

	public static int bgHeight = 0;

	public static int scrollX = 0;

	public static boolean[] finished;

	public static int[] turnArrows;

	public static int turnArrowStride = 3;

	public static int turnArrowIndex;

	public static int turnArrowsTimer = -1;

	public static int[] athleteState;

	public static int[] eventResults;

	public static int[] ranking;

	public static int[] eventPoints;

	public static int[] totalPoints;

	public static boolean practiceMode;

	public static int[] colorBands;

	public static int[] nextMarks;

	public static int arrowPartBase;

	public static int upKey;

	public static int downKey;

	public static int leftKey;

	public static int rightKey;

	public static int runSequence;

	public static int runUpSequence;

	public static int spriteFrameC;

	public static int spriteFrameD;

	public static int spriteFrameE;

	public static int javelinStandSequence;

	public static int startWaitSequence;

	public static int dipSequence;

	public static int idleFrame;

	public static int diveSequence;

	public static int jumpFrame;

	public static int swimSequence;

	public static int brakeFrame;

	public static int finishSequence;

	public static int finishedSequence;

	public static int wallTurnSequence;

	public static int wallWaitPart;

	public static int javelinX;

	public static int javelinY;

	public static int flightX;

	public static int flightY;

	public static int javelinAngle;

	public static byte autoMode;

	public static int javelinSpeed;

	public static int attemptIndex;

	public static int throwDistance;

	public static int[] attemptDistances;

	public static int pathX;

	public static int pathY;

	public static int launchTimer;

	public static int launchCount;

	public static int bannerOffset;

	public static int stage;

	public static int difficulty;

	/**
	 * Final, so it is assigned exactly once, in the static initializer. Index is whole degrees
	 * 0..90 and values are sin times 1024, truncated: sineTable[30] is 511, not 512.
	 */
	public static final long[] sineTable;

	public int heldDirection;

	public static String recordStoreName;

	public static boolean markJudged;

	public static int boostTimer;

	public static boolean pressedNearMark;

	public static int idleTicks;

	public static boolean boardAnimating;

	public static byte[] boardCells;

	public int codeIndex;

	public boolean cheatUnlocked;

	public char[] cheatCode;

	public static boolean running;

	public static boolean dirty;

	public static long lastSoundTime;

	public static long totalTime;

	public static long lastTickTime;

	public static int elapsed;

	public static int phaseTime;

	public static String[] recordTexts;

	public static Entity[] recordRows;

	public static int ownPlace;

	/**
	 * Records the target state and substate and moves screenState to 4. The target is not applied
	 * here, so callers must not expect screenState to equal newState on return.
	 */
	private static void changePage(byte newState, byte newSubState) {
		initBoard(true);
		screenState = 4;
		nextState = newState;
		nextSubState = newSubState;
	}

	/**
	 * pageTable rows differ in length, and row 3 is Mid.languagePageEntries itself, held by
	 * reference.
	 */
	public GameCanvas() {
		this.pageTable = new short[][] { { 12, 13, 14, 15, 16, 17, 18 }, { 20, 19 }, { 22, 23 }, Mid.languagePageEntries,
				{ 24, 25 }, { 28, 29 }, { 26, 27 }, { 34, 22, 35 }, { 43, 44, 45, 46 }, { 47, 48, 49 }, { 62, 61 },
				{ 34, 22, 63 } };
		this.firstVisible = 0;
		this.lastVisible = 0;
		this.selectedRow = 0;
		this.savedPageIds = new byte[4];
		this.savedPageFlags = new byte[4];
		this.savedPagePositions = new byte[4];
		// -1 lies outside every valid index, so nothing counts as selected or active until one is
		// set.
		this.pageStackTop = -1;
		this.rowGap = 0x0f;
		this.menuLoaded = false;
		this.arrowSpace = 8;
		this.arrowInset = 2;
		// Inner size of a cell after a border on each side: 8 - (2 << 1) = 4.
		this.arrowSize = this.arrowSpace - (this.arrowInset << 1);
		this.lastDirection = -1;
		this.listTop = -1;
		this.introPainted = false;
		this.heldDirection = -1;
		this.codeIndex = 0;
		this.cheatUnlocked = false;
		this.cheatCode = new char[] { '9', '7', '1', '0', '3' };
		this.setFullScreen(true);
		// These fields are static, so constructing a canvas resets page, substate, screen state
		// and input mode for all code that reads them.
		introStep = 0;
		subState = 0;
		screenState = 0;
		pageId = 0;
	}

	/**
	 * Called from the constructor so the canvas takes the whole screen before its first paint.
	 */
	private void setFullScreen(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
	}

	/**
	 * Does nothing unless a load is in progress. serviceRepaints blocks until the queued paint has
	 * run, so the loading screen advances between the blocking resource reads. loadTicks counts
	 * these steps.
	 */
	private void refresh() {
		if (GameCanvas.loading) {
			GameCanvas.loadTicks++;
			this.repaint();
			this.serviceRepaints();
		}
	}

	/**
	 * Sets stage 3 and resets loadTicks before the first refresh, so progress drawn for this stage
	 * starts from zero. Ends with loading false, which makes later refresh calls no-ops.
	 */
	private void loadSplashImages() {
		GameCanvas.loading = true;
		GameCanvas.loadStage = 3;
		GameCanvas.loadTicks = 0;
		this.refresh();
		ResourceLoader.getInstance();
		logoImage = ResourceLoader.loadImage("playw.png");
		GameCanvas.logoWidth = GameCanvas.logoImage.getWidth();
		GameCanvas.logoHeight = GameCanvas.logoImage.getHeight();
		// Centres the image on the point (88, 104). A 64 by 32 image gets x = 88 - 32 = 56 and y =
		// 104 - 16 = 88.
		GameCanvas.logoX = 88 - (GameCanvas.logoWidth >> 1);
		GameCanvas.logoY = 104 - (GameCanvas.logoHeight >> 1);
		this.refresh();
		// secondLogoWidth is set from the image width only in the else branch. With a second logo
		// it keeps its current value (85 from 0x55 unless changed), and secondLogoX below is computed
		// from that value.
		if (Mid.hasSecondLogo) {
			ResourceLoader.getInstance();
			GameCanvas.secondLogoImage = ResourceLoader.loadImage("zed.png");
		} else {
			// Both fields now refer to the same Image, so releaseSplashImages must clear both
			// before the image can be collected.
			GameCanvas.secondLogoImage = GameCanvas.logoImage;
			GameCanvas.secondLogoWidth = GameCanvas.secondLogoImage.getWidth();
		}
		GameCanvas.secondLogoHeight = GameCanvas.secondLogoImage.getHeight();
		// Same centring on (88, 104) as above, using secondLogoWidth as the width and
		// secondLogoHeight as the height. With secondLogoWidth at 85: 88 - 42 = 46.
		GameCanvas.secondLogoX = 88 - (GameCanvas.secondLogoWidth >> 1);
		GameCanvas.secondLogoY = 104 - (GameCanvas.secondLogoHeight >> 1);
		this.refresh();
		GameCanvas.loading = false;
	}

	/**
	 * Nulls both references before System.gc so the splash images are unreachable from this class
	 * when collection is requested. Other references to them would keep them alive.
	 */
	private static void releaseSplashImages() {
		GameCanvas.logoImage = null;
		GameCanvas.secondLogoImage = null;
		System.gc();
	}

	private void loadStripImage() {
		ResourceLoader.getInstance();
		backdropImage = ResourceLoader.loadImage("s.png");
		ResourceLoader.getInstance();
		this.refresh();
	}

	/**
	 * Unlike releaseSplashImages, this does not request collection. The image is freed only by a
	 * later gc.
	 */
	private static void releaseStripImage() {
		backdropImage = null;
	}

	/**
	 * Returns at once if menuLoaded is already true. Each asset below is loaded only while its
	 * field is null, so assets kept from an earlier load are reused rather than read again.
	 */
	private void loadMenuImages() {
		if (this.menuLoaded) {
			return;
		}

		GameCanvas.loading = true;
		// Stage 4 and a zeroed tick count let the loading screen tell menu loading apart from the
		// splash stage.
		GameCanvas.loadStage = 4;
		GameCanvas.loadTicks = 0;
		this.refresh();

		ResourceLoader.getInstance();
		this.refresh();
		if (menuBodyImage == null) {
			ResourceLoader.getInstance();
			menuBodyImage = ResourceLoader.loadImage("b_m.png");
		}
		ResourceLoader.getInstance();
		this.refresh();
		if (bottomBarImage == null) {
			ResourceLoader.getInstance();
			bottomBarImage = ResourceLoader.loadImage("m_b.png");
		}
		ResourceLoader.getInstance();
		this.refresh();
		if (topBarImage == null) {
			ResourceLoader.getInstance();
			topBarImage = ResourceLoader.loadImage("m_t.png");
		}
		ResourceLoader.getInstance();
		this.refresh();
		if (font == null) {
			font = TextRenderer.load(ResourceLoader.getInstance().readResource("f1.pifont"));
			ResourceLoader.getInstance();
		}
		this.refresh();
		if (menuSprites == null) {
			menuSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("menu.ajo"), 0);
		}
		// -1 means the sounds have not been loaded. Only the menu id is tested, so all five sounds
		// are loaded together or not at all.
		if (menuMusicId == -1) {
			menuMusicId = SoundPlayer.getInstance().loadSound(menuMusicFile);
			hitSoundId = SoundPlayer.getInstance().loadSound(hitSoundFile);
			missSoundId = SoundPlayer.getInstance().loadSound(missSoundFile);
			finishSoundId = SoundPlayer.getInstance().loadSound(finishSoundFile);
			endMusicId = SoundPlayer.getInstance().loadSound(endMusicFile);
		}
		this.refresh();
		this.menuLoaded = true;
		GameCanvas.loading = false;
	}

	/**
	 * Drops the references to the menu assets and to the shared SoundPlayer instance, then
	 * requests collection. loadMenuImages reloads an image, font or sprite sheet only when its
	 * field is null, and the sounds because their id is -1 again.
	 */
	public final void unloadMenu() {
		menuBodyImage = null;
		bottomBarImage = null;
		topBarImage = null;
		font = null;
		menuSprites = null;
		SoundPlayer.instance = null;
		menuMusicId = -1;
		this.refresh();
		this.menuLoaded = false;
		System.gc();
	}

	private static void clearLargeImages() {
		startSprite = null;
		finishImage = null;
	}

	/**
	 * Every release helper runs before System.gc, so the collection request comes after all
	 * references have been dropped.
	 */
	public final void releaseAll(boolean flag) {
		clearLargeImages();
		releaseCatapultAssets();
		releaseRaceAssets();
		releaseJavelinAssets();
		releaseSwimmingAssets();
		releaseWinAssets();
		System.gc();
	}

	/**
	 * Drops the previous event's level and finish images before an event loads its own.
	 */
	private static void resetMatch() {
		clearLargeImages();
		System.gc();
	}

	/**
	 * Called with false when a played event is left: its sounds stop before the menu comes back.
	 */
	private static void setActive(boolean active) {
		if (!active) {
			SoundPlayer.getInstance().stopAll();
		}
	}

	/**
	 * Enters the main menu the way every other move into state 1 does: the board is shown and
	 * cleared by advance().
	 */
	private static void resetBoard() {
		subState = 2;
		initBoard(false);
	}

	static {
		GameCanvas.arrowPartBase = 10;
		GameCanvas.upKey = 0;
		GameCanvas.downKey = 1;
		GameCanvas.leftKey = 3;
		GameCanvas.rightKey = 2;
		GameCanvas.runSequence = 1;
		GameCanvas.runUpSequence = 3;
		GameCanvas.spriteFrameC = 7;
		GameCanvas.spriteFrameD = 11;
		GameCanvas.spriteFrameE = 12;
		GameCanvas.javelinStandSequence = 8;
		GameCanvas.startWaitSequence = 0;
		GameCanvas.dipSequence = 10;
		GameCanvas.idleFrame = 0;
		GameCanvas.diveSequence = 0;
		GameCanvas.jumpFrame = 1;
		GameCanvas.swimSequence = 2;
		GameCanvas.brakeFrame = 4;
		GameCanvas.finishSequence = 6;
		GameCanvas.finishedSequence = 7;
		GameCanvas.wallTurnSequence = 3;
		GameCanvas.wallWaitPart = 19;
		GameCanvas.javelinX = 0;
		GameCanvas.javelinY = 0;
		GameCanvas.flightX = 0;
		GameCanvas.flightY = 0;
		GameCanvas.javelinAngle = 0;
		GameCanvas.autoMode = 0;
		GameCanvas.javelinSpeed = 0;
		GameCanvas.attemptIndex = 0;
		GameCanvas.throwDistance = 0;
		GameCanvas.launchTimer = 0;
		GameCanvas.launchCount = 0;
		GameCanvas.stage = -1;
		GameCanvas.difficulty = -1;
		// sine of 0..90 degrees, scaled by 1024
		sineTable = new long[] { 0L, 17L, 35L, 53L, 71L, 89L, 107L, 124L, 142L, 160L, 177L, 195L, 212L, 230L, 247L, 265L, 282L,
				299L, 316L, 333L, 350L, 366L, 383L, 400L, 416L, 432L, 448L, 464L, 480L, 496L, 511L, 527L, 542L, 557L,
				572L, 587L, 601L, 616L, 630L, 644L, 658L, 671L, 685L, 698L, 711L, 724L, 736L, 748L, 760L, 772L, 784L,
				795L, 806L, 817L, 828L, 838L, 848L, 858L, 868L, 877L, 886L, 895L, 904L, 912L, 920L, 928L, 935L, 942L,
				949L, 955L, 962L, 968L, 973L, 979L, 984L, 989L, 993L, 997L, 1001L, 1005L, 1008L, 1011L, 1014L, 1016L,
				1018L, 1020L, 1021L, 1022L, 1023L, 1023L, 1024L };
		GameCanvas.recordStoreName = "mou";
		GameCanvas.markJudged = false;
		GameCanvas.boostTimer = -1;
		GameCanvas.pressedNearMark = false;
		GameCanvas.idleTicks = -1;
		GameCanvas.boardAnimating = false;
		GameCanvas.running = false;
		GameCanvas.dirty = false;
		GameCanvas.lastSoundTime = 0L;
		GameCanvas.totalTime = 0L;
		GameCanvas.phaseTime = 0;
	}

	/**
	 * The index is set before the reload, and both files are picked by the language's name suffix.
	 */
	private static void loadLanguage(int languageIndex) {
		Mid.langIndex = languageIndex;
		Mid.rememberLanguage();
		texts = loadLines("lang" + Mid.languageSuffixes[Mid.langIndex] + ".dat");
		recordTexts = loadLines("highscores" + Mid.languageSuffixes[Mid.langIndex] + ".dat");
	}

	/**
	 * Returns str unchanged when str or the pattern is empty; an empty pattern would match at
	 * index 0 forever and never advance. Example: "a^b" with "^" and "\n" gives "a\nb".
	 */
	private static String replaceAll(String str, String pattern, String replacement) {
		int patternLength;
		int matchIndex;
		if (str.length() == 0) {
			return str;
		}
		if ((patternLength = pattern.length()) == 0) {
			return str;
		}
		StringBuffer sb = new StringBuffer();
		while ((matchIndex = str.indexOf(pattern)) != -1) {
			if (matchIndex != 0) {
				sb.append(str.substring(0, matchIndex) + replacement);
			} else {
				sb.append(replacement);
			}

			// Skips past the match so the next search starts after it.
			str = str.substring(matchIndex + patternLength);
		}

		sb.append(str);
		return sb.toString();
	}

	/**
	 * Splits a resource into UTF-8 lines. Bytes after the last '\n' are never added, so a final
	 * line needs a trailing newline to be kept. Returns null on any exception, so callers may get
	 * null.
	 */
	private static String[] loadLines(String filename) {
		try {
			byte[] inputBytes = ResourceLoader.getInstance().readResource(filename);
			Vector fileLines = new Vector();
			ByteArrayInputStream input = new ByteArrayInputStream(inputBytes);
			ByteArrayOutputStream lineBOS = new ByteArrayOutputStream();

			int b;
			while ((b = input.read()) != -1) {
				// Splitting on raw bytes is valid for UTF-8, because multi-byte sequences never
				// contain 0x0A.
				if (b != '\n') {
					lineBOS.write(b);
				}
				if (b == '\n') {
					fileLines.addElement(new String(lineBOS.toByteArray(), "UTF-8"));
					lineBOS.reset();
				}
			}
			String[] outStrings = new String[fileLines.size()];
			for (int i = 0; i < fileLines.size(); i++) {
				outStrings[i] = (String) fileLines.elementAt(i);

				// '^' in the file becomes a line break inside one entry.
				outStrings[i] = replaceAll(outStrings[i], "^", "\n");

				// Strips the '\r' left by CRLF files; the '^' replacement above does not touch it.
				if (outStrings[i].endsWith("\r")) {
					outStrings[i] = outStrings[i].substring(0, outStrings[i].length() - 1);
				}

			}
			return outStrings;
		} catch (Exception e) {
			return null;
		}
	}

	public final void showNotify() {
		textInput.clearQueue();
	}

	/**
	 * Clears queued keys so input typed while hidden is not replayed on return.
	 */
	public final void hideNotify() {
		Mid.pause();
		textInput.clearQueue();
	}

	private void setupList(int[] rect, int itemCount, int itemHeight, int spacing, boolean fitWholeRows, int scrollKind,
			boolean b2) {
		// Defaults: cursor on row 0, and -1 lets the list origin be computed.
		setupList(rect, itemCount, itemHeight, spacing, fitWholeRows, scrollKind, b2, 0, -1);
	}

	private void setupList(int[] rect, int itemCount, int itemHeight, int spacing, boolean fitWholeRows, int scrollKind,
			boolean b2, int startRow, int topY) {
		int[] itemHeights = new int[itemCount];
		for (int i = 0; i < itemHeights.length; i++) {
			itemHeights[i] = itemHeight;
		}
		setupList(rect, itemHeights, spacing, fitWholeRows, scrollKind, b2, startRow, topY);
	}

	private void setupList(int[] rect, int[] itemHeights, int spacing, boolean fitWholeRows, int scrollKind, boolean b2) {
		setupList(rect, itemHeights, spacing, fitWholeRows, scrollKind, b2, 0, -1);
	}

	/**
	 * Needs at least one item, because itemHeights[0] is read below. rect is {x, y, width,
	 * height}.
	 */
	private void setupList(int[] rect, int[] itemHeights, int spacing, boolean fitWholeRows, int scrollKind, boolean b2, int startRow,
			int topY) {
		listX = rect[0];
		// Reserves arrowSpace (8) pixels above and below for the scroll arrows.
		listY = rect[1] + arrowSpace;
		listWidth = rect[2];
		listHeight = rect[3] - (arrowSpace << 1);

		this.itemHeights = itemHeights;
		// This field holds the gap between rows.
		itemGap = spacing;
		this.scrollMode = scrollKind;
		cursorRow = startRow;
		listFirstRow = 0;
		this.listTop = topY;

		// Height of the whole list, with gaps between rows but none after the last.
		contentHeight = calculateTotalHeight(itemHeights.length - 1, true);
		boolean sameHeight = true;
		int h = itemHeights[0];
		for (int i = 1; i < itemHeights.length && sameHeight; i++) {
			if (h != itemHeights[i]) {
				sameHeight = false;
			}
		}

		// The list fits, so it is centred, and any passed origin is ignored.
		if (contentHeight <= listHeight) {
			// the whole list fits: center it vertically
			listTop = listY + ((listHeight - contentHeight) >> 1);
		} else {
			if (fitWholeRows && sameHeight) {
				// shrink the visible area to a whole number of rows
				int n = listHeight / (itemHeights[0] + spacing);
				int totalHeight = n * (itemHeights[0] + spacing);
				if (totalHeight + itemHeights[0] <= listHeight) {
					totalHeight += itemHeights[0];
				} else {
					totalHeight -= spacing;
				}

				listY += ((listHeight - totalHeight) >> 1);
				listHeight = totalHeight;
			}

			if (this.listTop == -1) {
				// listFirstRow is 0 here, so this puts the first row at listY.
				listTop = listY - calculateTotalHeight(listFirstRow - 1, true);
			}
		}

		updateListVisibleRange();
	}

	// Finds the first and last item that lie inside the visible area.
	private void updateListVisibleRange() {
		listFirstRow = -1;
		listLastRow = itemHeights.length - 1;

		int rowY = listTop;
		for (int i = 0; i < itemHeights.length; i++) {
			if (listFirstRow == -1) {
				if (rowY + itemHeights[i] > listY) {
					listFirstRow = i;
				}
			}
			if (rowY >= listY + listHeight) {
				listLastRow = i - 1;
				return;
			}

			rowY += itemHeights[i] + itemGap;
		}
	}

	/**
	 * Sums rows 0..index. A gap follows each row except the list's last one, and follows row index
	 * only if includeSpacing. Example: heights {10,10,10}, gap 2: index 1 gives 24 with spacing,
	 * 22 without, and index -1 gives 0.
	 */
	private int calculateTotalHeight(int index, boolean includeSpacing) {
		int total = 0;
		for (int i = 0; i <= index && i < itemHeights.length; i++) {
			total += itemHeights[i];

			if (i < itemHeights.length - 1 && (i < index || includeSpacing)) {
				total += itemGap;
			}
		}
		return total;
	}

	/**
	 * direction 0 moves down and 1 moves up. With scrollMode 0 the cursor row is kept visible;
	 * with 1 the list slides 2px per call, but only when it overflows.
	 */
	public final void moveSelection(int direction) {

		lastDirection = direction;
		if (scrollMode == 0) {

			if (lastDirection == 0) {
				if (cursorRow < itemHeights.length - 1) {
					cursorRow++;
				}

				// When the list overflows and the cursor reaches the last visible row, one more
				// row is revealed.
				if (contentHeight > listHeight && cursorRow >= listLastRow) {
					listLastRow = cursorRow + 1;
					if (listLastRow > itemHeights.length - 1) {
						listLastRow = itemHeights.length - 1;
					}
				} else if (cursorRow < listLastRow - 1
						|| listTop + calculateTotalHeight(listLastRow, false) <= listY + listHeight) {
					return;
				}

				// Aligns the bottom of row listLastRow with the area's bottom.
				listTop = listY + listHeight - calculateTotalHeight(listLastRow, false);
				int rowTop = calculateTotalHeight(cursorRow - 1, true);

				// Keeps the top of the cursor row visible.
				if (listTop + rowTop < listY) {
					listTop = listY - rowTop;
				}

				// Never leaves a gap above the first row.
				if (listTop > listY) {
					listTop = listY;
				}
			} else if (lastDirection == 1) {
				if (cursorRow > 0) {
					cursorRow--;
				}

				// Mirror of the downward case: reveals one more row above.
				if (contentHeight > listHeight && cursorRow <= listFirstRow) {
					listFirstRow = cursorRow - 1;

					if (listFirstRow < 0) {
						listFirstRow = 0;
					}
				} else if (cursorRow != listFirstRow + 1
						|| listTop + calculateTotalHeight(listFirstRow - 1, false) >= listY) {
					return;
				}

				// Aligns the top of row listFirstRow with listY.
				listTop = listY - calculateTotalHeight(listFirstRow - 1, true);

				int rowBottom = calculateTotalHeight(cursorRow, false);
				// Keeps the bottom of the cursor row inside the area.
				if (listTop + rowBottom > listY + listHeight) {
					listTop = listY + listHeight - rowBottom;
				}

				if (listTop + contentHeight < listY + listHeight) {
					listTop = listY;
				}
			}
		} else if (scrollMode == 1 && listHeight < contentHeight) {
			if (lastDirection == 0) {
				listTop -= 2;
				// Stops once the list's end meets the area's bottom.
				if (listTop + contentHeight < listY + listHeight) {
					listTop = listY + listHeight - contentHeight;
				}
			} else if (lastDirection == 1) {
				listTop += 2;
				// Stops once the first row meets listY.
				if (listTop > listY) {
					listTop = listY;
				}
			}
		}

		updateListVisibleRange();
	}

	public final void drawList(Graphics g) {
		int y = listTop;
		// Advances y from the list origin to the first visible row.
		for (int i = 0; i < listFirstRow; i++) {
			y += itemHeights[i] + itemGap;
		}

		switch (screenState) {
			case 3:
				if (subState != 1 && subState != 2) {
					if (subState == 4 || subState == 5) {
						font.draw(g, texts[60], 176 >> 1, topBarImage.getHeight() >> 1,
								Graphics.HCENTER | Graphics.VCENTER);
					}
				} else {
					font.draw(g, texts[42 + stage], 176 >> 1, topBarImage.getHeight() >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				drawButtons(g, 1);
				break;
			default:
				break;
		}

		// Clipping cuts off rows that are only partly inside the area.
		g.setClip(0, listY, 176, listHeight);

		for (int i = listFirstRow; i <= listLastRow; i++) {
			switch (screenState) {
				case 3:
					switch (subState) {
						case 1:
						case 2:
							drawStandingRow(g, i, y, ranking[i] == 3, ranking[i]);
							break;
						case 4:
						case 5:
							drawTotalRow(g, i, y, ranking[i] == 3, ranking[i]);
							break;
					}
					break;
				case 6:
					drawStandingEntry(g, i, y, recordRows[i].place == ownPlace);
					break;
				default:
					break;
			}

			y += itemHeights[i] + itemGap;
		}
		g.setClip(0, 0, 176, 208);

		// The up arrow appears only when rows are hidden above the area.
		if (listTop < listY) {
			drawScrollArrow(g, listX + (listWidth >> 1), listY - arrowSpace + arrowInset, arrowSize, true,
					0xff000000);
		}

		// The down arrow appears only when the list runs past the area's bottom.
		if (listTop + contentHeight > listY + listHeight) {
			drawScrollArrow(g, listX + (listWidth >> 1), listY + listHeight + arrowInset, arrowSize, false,
					0xff000000);
		}
	}

	// Draws a small filled arrow, pointing up or down, as a scroll hint.
	private static void drawScrollArrow(Graphics g, int cx, int y, int height, boolean up, int color) {
		g.setColor(color);
		int w = 0;
		if (!up) {
			w = height - 1;
		}
		for (int i = 0; i < height; i++) {
			g.drawLine(cx - (w - i), y + i, cx + (w - i), y + i);
		}
	}

	public final void paint(Graphics g) {
		if (!running) {
			g.setColor(0xff000000);
			g.fillRect(0, 0, 176, 208);
			return;
		}

		if (loading) {
			drawProgressBar(g);
		}

		// The overlay replaces the whole screen, but the progress bar is drawn first.
		if (overlay != null) {
			overlay.draw(g);
			return;
		}
		switch (screenState) {
			case 0:
				drawSplash(g);
				return;
			case 1:
				drawBackground(g);
				drawMainMenu(g);

				g.setColor(0xff9999);
				g.setClip(0, 0, 176, 208);
				g.setClip(0, 0, 176, 208);

				g.setColor(0xff0000);

				if (subState == 2) {
					drawBoard(g, boardAnimating);
				}
				return;
			case 2:
				switch (stage) {
					case 1:
						switch (subState) {
							case 1:
							case 2:
							case 3:
							case 5:
							case 6:
							case 9:
							case 10:
							case 11:
								renderScene(g);
								drawTimer(g);

								if (subState == 2) {
									// Returns -1 when the intro sequence has ended. Painting then
									// moves to subState 3 and restarts phaseTime.
									if (-1 == startSprite.drawSequenceTimed(g, 0, phaseTime, 88, 104, (byte) 0,
											false)) {
										subState = 3;
										phaseTime = 0;
										// athleteState holds six ints per athlete. The record
										// starting at index 18 never gets the random speed bonus.
										for (int j = 0; j < athleteState.length; j += 6) {
											athleteState[j + 4] = 2;
											athleteState[j + 5] = randomInt(0, 200);

											if (randomInt(0, 100) < ScaledConstants.startBoostChances[difficulty] && j != 18) {
												athleteState[j + 3] += ScaledConstants.START_BOOST;
											}
										}

									}
								}
								if (6 == subState) {
									g.drawImage(finishImage, 88, finishImageY, Graphics.HCENTER | Graphics.VCENTER);
								}
								if (subState == 3) {
									if (phaseTime < 300) {
										startSprite.drawSequenceTimed(g, 1, phaseTime, 88, 104, (byte) 0, false);
									}
									if (dipState == 1) {
										objectSprites.drawSequence(g, 2, gameClock, 88, 104, (byte) 0);
									}
								}
								if (subState == 10) {
									drawBoard(g, false);
								}
								break;
							default:
								break;
						}
						break;
					case 2:
						switch (subState) {
							case 1:
							case 2:
							case 3:
							case 5:
							case 6:
							case 11:
								drawSwimmingView(g);
								drawTimer(g);

								if (turnArrowsTimer >= 0) {
									for (int i = 0; i < turnArrows.length; i += turnArrowStride) {
										swimObjectSprites.drawParts(g, turnArrows[i + 1], turnArrows[i + 2], 65, (byte) 0);
										swimObjectSprites.drawParts(g, turnArrows[i] + arrowPartBase, turnArrows[i + 2], 65,
												(byte) 0);
									}
								}

								if (6 == subState) {
									g.drawImage(finishImage, 88, finishImageY, Graphics.HCENTER | Graphics.VCENTER);
								}

								if (subState == 2) {
									if (-1 == startSprite.drawSequenceTimed(g, 0, phaseTime, 88, 104, (byte) 0,
											false)) {
										subState = 3;
										phaseTime = 0;
										for (int j = 0; j < athleteState.length; j += 6) {
											athleteState[j + 4] = 1;
										}

									}
								}

								if (subState == 3 && phaseTime < 500 && turnArrowsTimer == -1) {
									startSprite.drawSequenceTimed(g, 1, phaseTime, 88, 104, (byte) 0, false);
								}

								break;
							default:
								break;
						}
						break;
					case 3:
						switch (subState) {
							case 1:
							case 2:
							case 3:
							case 5:
							case 7:
							case 9:
							case 11:
								drawJavelinView(g);

								if (subState == 2) {
									if (-1 == startSprite.drawSequenceTimed(g, 0, phaseTime, 88, 104, (byte) 0,
											false)) {
										subState = 3;
										for (int j = 0; j < athleteState.length; j += 6) {
											athleteState[j + 4] = 6;
										}
										phaseTime = 0;
									}
								} else if (subState == 11) {
									font.draw(g, texts[58] + " " + (attemptIndex + 1) + "/3", 176 >> 1,
											84, Graphics.HCENTER | Graphics.TOP);
								} else if (subState == 3 && phaseTime < 500 && throwPower == -1) {
									startSprite.drawSequenceTimed(g, 1, phaseTime, 88, 104, (byte) 0, false);
								} else if (subState == 9 && attemptIndex == 2) {
									g.drawImage(finishImage, 88, finishImageY, Graphics.HCENTER | Graphics.VCENTER);
								}

								int rowY = 12;

								for (int j = 0; j < attemptDistances.length; j++) {
									if (j == attemptIndex && javelinReleased && !distanceRecorded
											&& athleteState[4] != 10 && athleteState[4] != 11) {
										// the running player's time flickers with random digits
										int seconds = randomInt(10, 99);
										int hundredths = randomInt(10, 99);
										hudFont.draw(g, (j + 1) + "º: " + seconds + "." + hundredths, 0, rowY,
												Graphics.LEFT | Graphics.TOP);
									} else {
										// Shows the whole part as attemptDistances/1000 and the
										// fraction from the remainder.
										hudFont.draw(g,
												(j + 1) + "º: " + attemptDistances[j] / 1000 + "."
														+ formatTwoDigits(attemptDistances[j] % 1000), 0, rowY,
												Graphics.LEFT | Graphics.TOP);
									}
									rowY += 12;
								}

								break;
							default:
								break;
						}
						break;
					case 4:
						switch (subState) {
							case 1:
							case 2:
							case 3:
							case 6:
								drawCatapultView(g);
								if (subState == 2) {
									if (-1 == startSprite.drawSequenceTimed(g, 0, phaseTime, 88, 104, (byte) 0, false)) {
										subState = 3;
										phaseTime = 0;
									}
								}
								if (6 == subState) {
									g.drawImage(finishImage, 88, finishImageY, Graphics.HCENTER | Graphics.VCENTER);
								}
								if (subState == 3) {
									if (phaseTime < 500) {
										startSprite.drawSequenceTimed(g, 1, phaseTime, 88, 104, (byte) 0, false);
									}
								}
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}

				// The corner triangle is white on stage 4 and black elsewhere. It is hidden in
				// subStates 0 and 10.
				if (subState != 10 && subState != 0) {
					if (stage == 4) {
						g.setColor(0xffffff);
					} else {
						g.setColor(0x000000);
					}
					drawInvertedTriangle(g, 176 - 10, 208 - 5, 10, 5);
				}

				if (subState == 10) {
					drawBoard(g, false);
				}
				return;
			case 3:
				if (subState != 0 && subState != 3) {
					drawBackground(g);
					drawList(g);

					if (subState == 2 || subState == 5) {
						drawBoard(g, boardAnimating);
					}
				}
				return;
			case 4:
				drawBoard(g, true);
				return;
			case 6:
				drawBackground(g);

				drawList(g);
				return;
			case 7:
				if (subState > 0) {
					drawWinScreen(g);

					font.draw(
							g,
							texts[65 + indexOf(ranking, 3)],
							176 - eventTime / 20
									% (176 + font.measure(texts[65 + indexOf(ranking, 3)].toCharArray())),
							163, Graphics.LEFT | Graphics.TOP);
					font.draw(g, texts[36], 2, 208 - (bottomBarImage.getHeight() >> 1),
							Graphics.LEFT | Graphics.VCENTER);
				}

				if (subState == 4) {
					drawBoard(g, false);
				}
				return;
			case 8:
				g.drawImage(backdropImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				g.setClip(0, 0, 176, 208);

				font.draw(g, texts[64], 0, 163, 176, 45, Graphics.HCENTER | Graphics.VCENTER);
				return;
			default:
				return;
		}
	}

	private void drawSplash(Graphics g) {
		// Stays false if painting stops early, so true means a full frame was drawn.
		introPainted = false;
		switch (introStep) {
			case 1:
				if (Mid.splashImageEnabled) {
					g.setColor(0xff9ece0e);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(secondLogoImage, secondLogoX, secondLogoY, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(0xffff9900);
					g.fillRect(0, 0, 176, 208);
				}
				break;
			case 2:
				g.setColor(0xff000000);
				if (Mid.splashImageEnabled)
					drawTriangle(g, secondLogoX + secondLogoWidth - 14, secondLogoY + secondLogoHeight, 14);
				// flashTimer has 10 fractional bits; 5120 extends each line 5px past the corners.
				g.drawLine(secondLogoX - (flashTimer >> 10), secondLogoY, secondLogoX + secondLogoWidth + (flashTimer >> 10), secondLogoY);
				g.drawLine(secondLogoX - (flashTimer >> 10), secondLogoY + secondLogoHeight, secondLogoX + secondLogoWidth + (flashTimer >> 10),
						secondLogoY + secondLogoHeight);
				g.drawLine(secondLogoX, secondLogoY - (flashTimer >> 10), secondLogoX, secondLogoY + secondLogoHeight + (flashTimer >> 10));
				g.drawLine(secondLogoX + secondLogoWidth, secondLogoY - (flashTimer >> 10), secondLogoX + secondLogoWidth,
						secondLogoY + secondLogoHeight + (flashTimer >> 10));

				break;
			case 3:
				g.setClip(0, 0, 176, 208);
				g.setColor(0xff000000);
				// Here flashTimer is a 0..7 index choosing which region around the rectangle is blacked
				// out.
				switch (flashTimer) {
					case 0:
						g.fillRect(0, secondLogoY + secondLogoHeight, secondLogoX, 208 - (secondLogoY + secondLogoHeight));
						break;
					case 1:
						g.fillRect(secondLogoX, 0, secondLogoWidth, secondLogoY);
						break;
					case 2:
						g.fillRect(secondLogoX + secondLogoWidth, secondLogoY + secondLogoHeight, 176 - (secondLogoX + secondLogoWidth),
								208 - (secondLogoY + secondLogoHeight));
						break;
					case 3:
						g.fillRect(secondLogoX + secondLogoWidth, 0, 176 - (secondLogoX + secondLogoWidth), secondLogoY);
						break;
					case 4:
						g.fillRect(0, secondLogoY, secondLogoX, secondLogoHeight);
						break;
					case 5:
						g.fillRect(secondLogoX, secondLogoY + secondLogoHeight, secondLogoWidth, 208 - (secondLogoY + secondLogoHeight));
						break;
					case 6:
						g.fillRect(0, 0, secondLogoX, secondLogoY);
						break;
					case 7:
						g.fillRect(secondLogoX + secondLogoWidth, secondLogoY, 176 - (secondLogoX + secondLogoWidth), secondLogoHeight);
						break;
				}

				break;
			case 4:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				// Clips drawing to the rectangle at secondLogoX, secondLogoY.
				g.setClip(secondLogoX, secondLogoY, secondLogoWidth, secondLogoHeight);
				if (Mid.splashImageEnabled) {
					g.drawImage(secondLogoImage, secondLogoX, secondLogoY, Graphics.LEFT | Graphics.TOP);
					drawTriangle(g, secondLogoX + secondLogoWidth - 14, secondLogoY + secondLogoHeight, 14);
				}
				drawGrid(g, secondLogoX, secondLogoY, secondLogoImage.getWidth(), secondLogoHeight);
				break;
			case 5:
				g.setColor(0);
				g.drawImage(logoImage, logoX, logoY, Graphics.LEFT | Graphics.TOP);
				drawGrid(g, logoX, logoY, logoWidth, logoHeight);
				break;
			case 6:
				g.setColor(0);
				g.drawImage(logoImage, logoX, logoY, Graphics.LEFT | Graphics.TOP);
				break;
			case 8:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(logoImage, logoX, logoY, Graphics.LEFT | Graphics.TOP);
				break;
		}
		introPainted = true;
	}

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

	private void drawMainMenu(Graphics graphics) {

		graphics.setClip(0, 0, 176, 208);
		drawBackground(graphics);

		graphics.setClip(0, 0, 176, 208);

		if (pageId == 3)
			font.draw(graphics, Mid.languageTitles[Mid.titleIndex],
					88,
					(topBarImage.getHeight()) >> 1, Graphics.HCENTER | Graphics.VCENTER);
		else
			font.draw(graphics, texts[pageId],
					88,
					(topBarImage.getHeight()) >> 1, Graphics.HCENTER | Graphics.VCENTER);

		int iconX = 176 - menuSprites.getWidth(6);
		int iconY = 208 - menuSprites.getHeight(6)
				- topBarImage.getHeight();

		menuSprites.draw(graphics, 6, iconX, iconY, (byte) 0);

		menuSprites.drawFrame(graphics, 1, gameClock, iconX, iconY,
				true);

		int rowY = menuTopY + (menuSprites.getPartHeight(4) >> 1);

		// An arrow is drawn one row step above the first row only when earlier items are scrolled
		// off.
		if (firstVisible > 0)

			drawScrollArrow(graphics, 44,

			rowY

			- (menuSprites.getPartHeight(4) >> 1) - rowGap, 5, true, 0);

		// The range firstVisible to lastVisible must be valid in currentPage, and also in
		// Mid.languageNames when pageId is 3.
		for (int index = firstVisible; index <= lastVisible; index++) {

			int rowWidth = 25

			+ (pageId == 3 ? font.measure(Mid.languageNames[index].toCharArray())

					: font.measure(texts[currentPage[index]]

							.toCharArray()));

			// rowSlide is a percentage of the row width. For example, 50 with a width of 80
			// shifts the row by 40 px.
			int slideX = rowSlide * rowWidth / 100;

			if (index == selectedRow) {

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

			if (pageId == 3)

				font.draw(graphics, Mid.languageNames[index], 10,

				rowY, Graphics.LEFT | Graphics.VCENTER);

			else {

				font.setStyle(1);

				font.draw(graphics, texts[currentPage[index]],

				10, rowY, Graphics.LEFT | Graphics.VCENTER);

			}

			rowY += (menuSprites.getPartHeight(4) >> 1) + rowGap;

		}

		// The down arrow follows the last drawn row when later items are hidden.
		if (lastVisible < currentPage.length - 1)

			drawScrollArrow(graphics, 44, rowY, 5, false, 0);

		drawButtons(graphics, pageFlags);

	}

	public static void drawBackground(Graphics graphics) {

		// The body image goes first, below the top bar, and both bars are drawn over it.
		graphics.drawImage(menuBodyImage, 0, topBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(bottomBarImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);

	}

	public static void drawButtons(Graphics graphics, int flags) {

		font.setStyle(0);

		if ((flags & 1) == 1)

			font.draw(graphics, texts[36], 2,

			208 - (bottomBarImage.getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);

		// Bits 2, 4 and 8 all draw at the same right-hand spot, so setting more than one overlaps
		// the labels.
		if ((flags & 2) == 2)

			font.draw(graphics, texts[37], 174,

			208 - (bottomBarImage.getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);

		if ((flags & 4) == 4)

			font.draw(graphics, texts[38],
					174,
					208 - (bottomBarImage.getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);

		if ((flags & 8) == 8)

			font.draw(graphics, texts[39],
					174,
					208 - (bottomBarImage.getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);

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
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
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
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

		try {
			int i;
			int count;
			// Unlike loadTrackPoints, the header product here counts segments. Each segment takes
			// two slots: a scaled position and a random 1 or 2. Results go only to segments and
			// enabledFlags. The method always returns null.
			segments = new int[count = input.readByte() * input.readByte() * 2];

			for (i = 0; i < count; i += 2) {
				segments[i] = input.readInt() * 176 / 10 << 10;
				segments[i + 1] = randomInt(0, 1) == 0 ? 1 : 2;
			}

			int flagCount;
			// One flag byte per segment follows all the position ints, so the file order is every
			// int first, then every byte. Only a byte equal to 1 enables a segment.
			enabledFlags = new boolean[flagCount = count >> 1];

			for (int flagIndex = 0; flagIndex < flagCount; flagIndex++) {
				enabledFlags[flagIndex] = input.readByte() == 1;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return null;
	}

	private static void releaseRaceAssets() {
		ranking = null;
		bgImage = null;
		particles = null;
		enabledFlags = null;
		fence = null;
		// The release methods reset fencePositions to a zeroed array rather than null. They use 5
		// slots here and 8 in releaseJavelinAssets, matching the loader for each mode.
		fencePositions = new int[5];
		athleteSprites = null;
		trackObjects = null;
		nextMarks = null;
		objectSprites = null;
		hudFont = null;
		colorBands = null;
	}

	private void loadStartFinishAssets() {
		startSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("21go.ajo"), 0);
		refresh();
		finishImage = ResourceLoader.getInstance().loadImage("finish.png");
		finishImageY = -finishImage.getHeight();
		refresh();
	}

	private void loadRaceAssets() {
		eventTime = 0;
		runUpPhase = 0;
		eventResults = new int[4];
		ranking = new int[4];
		startPressed = false;
		refresh();
		dipState = 0;

		if (bgImage == null) {
			bgImage = ResourceLoader.getInstance().loadImage("b_g.png");
		}

		refresh();

		if (fence == null) {
			fence = ResourceLoader.getInstance().loadImage("valla.png");
		}

		bgHeight = bgImage.getHeight();
		refresh();
		refresh();

		loadTrackData(new StringBuffer().append("1_p_").append(difficulty)
				.append(".dat").toString());
		refresh();

		particles = new int[20];

		for (int i = 0; i < particles.length; i += 2) {
			// Each pair is a position and a per-tick delta that is always negative, between -51200
			// and -30720. updateParticles adds the delta to the position each tick.
			particles[i] = randomInt(-particleRange << 10, particleRange << 10);
			particles[i + 1] = randomInt(-50 << 10, -30 << 10);
		}

		refresh();
		fencePositions = new int[5];

		for (int i = 0; i < fencePositions.length; i++) {
			// The five checkpoints are spaced evenly from 0 up to 4/5 of the last segment
			// position. For example, an end of 1000 gives 0, 200, 400, 600, 800. This needs
			// loadTrackData to have run first.
			fencePositions[i] = i * segments[segments.length - 2] / fencePositions.length;
		}

		if (athleteSprites == null) {
			athleteSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo.aej"), -1, false);
		}

		refresh();
		trackObjects = loadTrackPoints("1_o.dat");
		refresh();
		nextMarks = new int[4];

		if (objectSprites == null) {
			objectSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("objetos.ajo"), 0);
		}

		refresh();
		refresh();

		if (hudFont == null) {
			hudFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn.ajofont"));
		}

		refresh();
		athleteState = new int[24];

		for (int i = 0; i < 24; i += 6) {
			athleteState[i + 0] = 0;
			athleteState[i + 2] = 3 - i / 6;
			// stage must be at least 1, or the index goes negative. For example, stage 2 with
			// difficulty 1 reads index 8.
			athleteState[i + 3] = ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2];
			athleteState[i + 1] = 3 - i / 6;
		}

		refresh();
		colorBands = new int[20];
		colorBands[1] = 12557359;
		colorBands[3] = 15254873;
		colorBands[5] = 12557359;
		colorBands[7] = 15254873;
		colorBands[9] = 56576;
		colorBands[11] = 47872;
		colorBands[13] = 56576;
		colorBands[15] = 47872;
		colorBands[17] = 56576;
		colorBands[19] = 15254873;
		updateRacers(18);
		layoutTrackA();
		refresh();
	}

	private static void releaseWinAssets() {
		athleteSprites = null;
		winSprite = null;
		colorBands = null;
	}

	private void initWinScreen() {
		if (athleteSprites == null) {
			athleteSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo.aej"), -1, false);
		}

		loadTrackData(new StringBuffer().append("1_p_").append(difficulty).append(".dat").toString());
		bgHeight = 48;
		athleteState = new int[6];

		// With a step of 6 over 6 slots, this loop runs once and sets up a single athlete.
		for (int i = 0; i < 6; i += 6) {
			athleteState[i + 0] = 0;
			athleteState[i + 2] = 0;
			athleteState[i + 3] = ScaledConstants.vaseCounts[difficulty];
			athleteState[i + 1] = 0 - i / 6;

			// ranking must still be allocated here. releaseRaceAssets and releaseCatapultAssets set
			// it to null.
			if (ranking[3] == 3) {
				athleteState[i + 4] = 2;
			} else {
				athleteState[i + 4] = 12;
			}
		}

		winSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("win.ajo"), 0);
		// The negative part height starts the banner just above the top edge.
		bannerOffset = -winSprite.getPartHeight(0);

		colorBands = new int[20];
		colorBands[1] = 13087870;
		colorBands[3] = 13087870;
		colorBands[5] = 13087870;
		colorBands[7] = 7036213;
		colorBands[9] = 10655083;
		colorBands[11] = 7036213;
		colorBands[13] = 10655083;
		colorBands[15] = 7036213;
		colorBands[17] = 10655083;
		colorBands[19] = 7036213;
		layoutTrackD();
	}

	private static void releaseJavelinAssets() {
		attemptDistances = null;
		bgImage = null;
		fence = null;
		fencePositions = new int[8];
		javelinReleased = false;
		hudFont = null;
		smallFont = null;
		enabledFlags = null;
		distanceMarks = null;
		particles = null;
		athleteSprites = null;
		trackObjects = null;
		nextMarks = null;
		objectSprites = null;
		angleSprite = null;
		colorBands = null;
		javelinOffsets = null;
	}

	private void initJavelin() {
		refresh();
		eventTime = 0;
		autoMode = 0;
		javelinAngle = 0;
		distanceRecorded = false;
		powerLocked = false;
		boostTimer = 0;
		javelinReleased = false;

		// Results are only allocated for the first player, so later players add to the same array
		// until releaseJavelinAssets clears it.
		if (attemptIndex == 0) {
			attemptDistances = new int[3];
		}

		runUpPhase = 0;
		throwPower = -1;
		refresh();

		if (bgImage == null) {
			bgImage = ResourceLoader.getInstance().loadImage("b_g.png");
		}

		bgHeight = bgImage.getHeight();
		refresh();
		// Unlike the other assets, this sheet is always reloaded rather than kept when non-null.
		athleteSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo.aej"), -1, false);

		if (objectSprites == null) {
			objectSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("objetos.ajo"), 0);
		}

		refresh();

		if (angleSprite == null) {
			angleSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("anglei.ajo"), 0);
		}

		refresh();

		if (fence == null) {
			fence = ResourceLoader.getInstance().loadImage("valla.png");
		}

		refresh();
		startPressed = false;
		dipState = 0;
		refresh();

		if (smallFont == null) {
			smallFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn3.ajofont"));
		}

		if (hudFont == null) {
			hudFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn.ajofont"));
		}

		refresh();
		loadTrackData(new StringBuffer().append("3_p_").append(difficulty).append(".dat").toString());
		refresh();
		distanceMarks = new int[15];

		for (int i = 0; i < 15; i++) {
			// Fifteen values start at the last segment position and go up by distanceMarkSpacing each
			// time, so segments must already be loaded.
			distanceMarks[i] = segments[segments.length - 2] + i * distanceMarkSpacing;
		}

		particles = new int[20];

		for (int i = 0; i < particles.length; i += 2) {
			particles[i] = randomInt(-particleRange << 10, particleRange << 10);
			particles[i + 1] = randomInt(-50 << 10, -30 << 10);
		}

		refresh();
		refresh();
		trackObjects = loadTrackPoints("3_o.dat");
		fencePositions = new int[8];

		for (int i = 0; i < fencePositions.length; i++) {
			// The eight checkpoints span twice the last segment position. For example, an end of
			// 1000 gives 0, 250, ..., 1750.
			fencePositions[i] = i * (segments[segments.length - 2] * 2) / fencePositions.length;
		}

		refresh();
		nextMarks = new int[1];
		refresh();
		athleteState = new int[6];

		for (int i = 0; i < 6; i += 6) {
			athleteState[i + 0] = 0;
			athleteState[i + 2] = 0;
			athleteState[i + 3] = ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2];
			athleteState[i + 1] = 0 - i / 6;
			athleteState[i + 4] = 5;
		}

		refresh();
		colorBands = new int[20];
		colorBands[1] = 1426725;
		colorBands[3] = 15254873;
		colorBands[5] = 1426725;
		colorBands[7] = 15254873;
		colorBands[9] = 56576;
		colorBands[11] = 47872;
		colorBands[13] = 56576;
		colorBands[15] = 47872;
		colorBands[17] = 56576;
		colorBands[19] = 15254873;
		refresh();
		updateRacers(0);
		layoutTrackC();
		refresh();
		javelinOffsets = new int[56];
		javelinOffsets[18] = -23;
		javelinOffsets[19] = -34;
		javelinOffsets[20] = -20;
		javelinOffsets[21] = -34;
		javelinOffsets[22] = -20;
		javelinOffsets[23] = -34;
		javelinOffsets[24] = -20;
		javelinOffsets[25] = -33;
		javelinOffsets[26] = -17;
		javelinOffsets[27] = -33;
		javelinOffsets[28] = -16;
		javelinOffsets[29] = -32;
		javelinOffsets[30] = -17;
		javelinOffsets[31] = -29;
		javelinOffsets[32] = -11;
		javelinOffsets[33] = -10;
		javelinOffsets[34] = -20;
		javelinOffsets[35] = -42;
		javelinOffsets[36] = -32;
		javelinOffsets[37] = -33;
		javelinOffsets[38] = -22;
		javelinOffsets[39] = -37;
		javelinOffsets[40] = -34;
		javelinOffsets[41] = -26;
		javelinOffsets[42] = 0;
		javelinOffsets[43] = 0;
		javelinOffsets[44] = 0;
		javelinOffsets[45] = 0;
		javelinOffsets[46] = 0;
		javelinOffsets[47] = 0;
		javelinOffsets[48] = -30;
		javelinOffsets[49] = -32;
		javelinOffsets[50] = -39;
		javelinOffsets[51] = -26;
		javelinOffsets[52] = -30;
		javelinOffsets[53] = -32;
		javelinOffsets[54] = -39;
		javelinOffsets[55] = -26;
		refresh();
	}

	private static void releaseCatapultAssets() {
		ranking = null;
		catapultBgImage = null;
		catapultAthleteSprites = null;
		catapultSprites = null;
		cursorSprites = null;
		vaseSprites = null;
		hudFont = null;
		colorBands = null;
		vasePaths = null;
		catapults = null;
		vases = null;
	}

	private void initCatapult() {
		eventTime = 0;
		launchCount = 0;
		shotTimer = -1;
		eventResults = new int[4];
		refresh();

		// Every slot but the last starts at -1. The last slot starts at 0.
		for (int i = 0; i < eventResults.length - 1; i++) {
			eventResults[i] = -1;
		}

		eventResults[3] = 0;
		ranking = new int[4];
		refresh();
		catapultBgImage = ResourceLoader.getInstance().loadImage("b_g4.png");
		bgHeight = catapultBgImage.getHeight();
		refresh();
		refresh();
		catapultAthleteSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo4.ajo"), 0);
		refresh();
		catapultSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("catapult.ajo"), 0);
		refresh();
		cursorSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("cursor.aej"), -1, false);
		refresh();

		refresh();
		vaseSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("vase.ajo"), 0);
		refresh();
		hudFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn.ajofont"));
		refresh();
		colorBands = new int[20];
		colorBands[1] = 7373875;
		colorBands[3] = 7703606;
		colorBands[5] = 7373875;
		colorBands[7] = 6845230;
		colorBands[9] = 7503410;
		colorBands[11] = 6121513;
		colorBands[13] = 6319402;
		colorBands[15] = 5199398;
		colorBands[17] = 5594662;
		colorBands[19] = 4278561;
		refresh();
		layoutTrackB();
		vasePaths = new int[15];
		vasePaths[0] = 20480;
		vasePaths[1] = 98304;
		vasePaths[2] = 10240;
		vasePaths[3] = -9216;
		vasePaths[4] = 650;
		vasePaths[5] = 20480;
		vasePaths[6] = 133120;
		vasePaths[7] = 10240;
		vasePaths[8] = -9216;
		vasePaths[9] = 650;
		vasePaths[10] = 20480;
		vasePaths[11] = 174080;
		vasePaths[12] = 10240;
		vasePaths[13] = -9216;
		vasePaths[14] = 650;
		catapults = new int[12];
		int srcIndex = 0;

		// Each 4-slot entry takes the first two values of a 5-slot jump entry, scaled down from fixed point
		for (int dstIndex = 0; dstIndex < catapults.length; dstIndex += 4) {
			// With the values above this gives (20, 96), (20, 130) and (20, 170). Slot 3 is never
			// set and stays 0.
			catapults[dstIndex + 0] = vasePaths[srcIndex + 0] >> 10;
			catapults[dstIndex + 1] = vasePaths[srcIndex + 1] >> 10;
			catapults[dstIndex + 2] = 0;
			srcIndex += 5;
		}

		refresh();
		vases = new int[30];

		for (int j = 0; j < vases.length; j += 5) {
			// Slot 1 of the six 5-int entries is 2 - entry/2, so the entries get 2, 2, 1, 1, 0, 0.
			// Slot 0 starts at -1.
			vases[j + 1] = (vasePaths.length - 5) / 5 - j / 5 / 2;
			vases[j + 0] = -1;
		}

		refresh();
	}

	private static void releaseSwimmingAssets() {
		trackObjects = null;
		poolBgImage = null;
		athleteSprites = null;
		swimmerSprites = null;
		nextMarks = null;
		swimObjectSprites = null;
		colorBands = null;
	}

	private void initSwimming() {
		turnArrowsTimer = -1;
		eventTime = 0;
		eventResults = new int[4];
		poolBgImage = ResourceLoader.getInstance().loadImage("b_g2.png");
		refresh();
		startPressed = false;
		runUpPhase = 0;
		dipState = 0;
		hudFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn.ajofont"));
		refresh();
		// This leaves out the bottom 15% of the image height. For example, 200 gives 200 - 30 =
		// 170.
		bgHeight = poolBgImage.getHeight() - 15 * poolBgImage.getHeight() / 100;
		loadTrackData(new StringBuffer().append("2_p_").append(difficulty).append(".dat").toString());
		refresh();
		swimmerSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo2.aej"), -1, false);
		refresh();
		trackObjects = loadTrackPoints("2_o.dat");
		// The last object is moved onto the last segment position, so it sits exactly at the track
		// end. This needs segments from loadTrackData above and a non-null trackObjects array.
		trackObjects[trackObjects.length - 2] = segments[segments.length - 2];
		nextMarks = new int[4];

		if (swimObjectSprites == null) {
			swimObjectSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("objetosNatacion.ajo"), 0);
		}

		refresh();
		athleteState = new int[24];
		finished = new boolean[4];

		for (int i = 0; i < 24; i += 6) {
			// Each of the four racers starts at -20 in 10-bit fixed point (-20480), and finished
			// is cleared per racer.
			athleteState[i + 0] = -20 << 10;
			athleteState[i + 2] = 3 - i / 6;
			athleteState[i + 3] = ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2];
			athleteState[i + 1] = 3 - i / 6;
			athleteState[i + 4] = 0;
			finished[i / 6] = false;
		}

		refresh();
		colorBands = new int[14];
		colorBands[1] = 14404007;
		colorBands[3] = 13740156;
		colorBands[5] = 44999;
		colorBands[7] = 13740156;
		colorBands[9] = 14404007;
		colorBands[11] = 15261117;
		colorBands[13] = 12303291;
		refresh();
		updateSwimmers();
		layoutTrackE();
		refresh();
	}

	private static void updateParticles() {
		if (particles != null) {
			// particles is nulled by the release methods, hence the check.
			for (int i = 0; i < particles.length; i += 2) {
				particles[i] += particles[i + 1];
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

	// Moves one racer along the track according to its state.
	private static void advanceRacer(int index) {
		int[] racers;
		int base;
		int pos;
		int vel;
		// States 2, 6 and 12 move at full speed. States 3, 4 and 7 move at half speed. State 10
		// moves at half speed and returns early. Other states do not move.
		switch (athleteState[index + 4]) {
			case 2:
			case 6:
			case 12:
				racers = athleteState;
				base = index + 0;
				pos = racers[base];
				vel = athleteState[index + 3];
				break;
			case 3:
				racers = athleteState;
				base = index + 0;
				pos = racers[base];
				vel = athleteState[index + 3] >> 1;
				break;
			case 9:
				// Falls through on purpose: state 9 first adds full speed plus 5120, then the
				// state 4/7 code adds half speed again. Speed 2048 moves 2048 + 5120 + 1024 = 8192
				// per tick.
				athleteState[index + 0] += athleteState[index + 3] + 5120;
			case 4:
			case 7:
				racers = athleteState;
				base = index + 0;
				pos = racers[base];
				vel = athleteState[index + 3] >> 1;
				break;
			case 10:
				athleteState[index + 0] += athleteState[index + 3] >> 1;
				return;
			case 11:
				// State 11 waits until the page state is not 7 and phaseTime has passed 3000.
				if (screenState == 7 || phaseTime <= 3000) {
					return;
				}
				throwDistance = 0;
				attemptIndex++;
				if (throwDistance > eventResults[3]) {
					eventResults[3] = throwDistance;
				}
				byte target;
				// Every third attempt resets the counter and goes to page 3. Otherwise it goes to
				// page 2.
				if (attemptIndex < 3) {
					target = 2;
				} else {
					attemptIndex = 0;
					target = 3;
				}
				changePage(target, (byte) 0);
				return;
			default:
				return;
		}
		racers[base] = pos + vel;
	}

	private static void updateRacers(int playerBase) {
		int half;
		int racerIndex = 0;
		// The boost timer only counts down while positive and can end at or below zero.
		if (boostTimer > 0) {
			boostTimer -= 40;
		}

		// i is the racer's base offset in steps of 6, and racerIndex is its number for nextMarks and
		// eventResults.
		for (int i = 0; i < athleteState.length; i += 6, racerIndex++) {
			// The state timer advances by a fixed 40 per tick.
			athleteState[i + 5] += 40;
			advanceRacer(i);

			if (stage == 3) {
				half = nextMarks[racerIndex] / 2;
				// segments holds pairs, so (length - 2) / 2 is the number of the last pair.
				// With length 12 that is 5, starting at index 10.
				int lastSection = (segments.length - 2) / 2;
				if (runUpPhase == 2 && throwPower < 0) {
					phaseTime = 0;
					throwPower = 100;
				} else {
					// runUpPhase = 3 - min(3, lastSection - half). With lastSection 5 and half 4 it
					// becomes 2.
					runUpPhase = lastSection - half;
					runUpPhase = runUpPhase >= 3 ? 3 : runUpPhase;
					runUpPhase = 3 - runUpPhase;
				}
				int sectionStart = segments[(lastSection - 1) * 2];
				// Percentage through the last section: 100 * (pos - start) / (end - start). The
				// two entries must differ, and 100 * distance must fit in an int.
				runUpPercent = 100 * (athleteState[i + 0] - sectionStart) / (segments[lastSection * 2] - sectionStart);

				// Keeps the racer at the finish value and puts it into state 8.
				if (athleteState[i + 0] > segments[segments.length - 2]) {
					athleteState[i + 4] = 8;
					athleteState[i + 0] = segments[segments.length - 2];
				}
			} else {
				// Half the gap between the last two even entries. zoneStart is the midpoint of
				// that gap.
				half = (segments[segments.length - 2] - segments[segments.length - 4]) >> 1;
				int zoneStart = segments[segments.length - 2] - half;

				if (athleteState[i + 0] > zoneStart && athleteState[i + 4] == 2) {
					// The racer at playerBase only gets the shake flag. Others switch to state 9
					// once past a difficulty percentage of the half-gap.
					if (i == playerBase) {
						dipState = 1;
					} else if (athleteState[i + 0] > zoneStart + half * ScaledConstants.dipPercents[difficulty] / 100) {
						athleteState[i + 4] = 9;
					}
				}
			}

			// nextMarks holds the even index of the racer's next checkpoint. At length - 2 there
			// are no checkpoints left.
			if (nextMarks[racerIndex] < segments.length - 2) {
				if (athleteState[i + 0] > segments[nextMarks[racerIndex] + 0] + ScaledConstants.NEAR_MARK_RANGE) {
					if (i == playerBase && (stage != 3 || nextMarks[racerIndex] < segments.length - 6)) {
						// pressedNearMark cancels exactly one boost. Both flags are cleared either way.
						if (!pressedNearMark) {
							athleteState[i + 3] += ScaledConstants.RACE_SLOWDOWN_MIN;
							if (stage == 3) {
								athleteState[i + 4] = 7;
							} else {
								athleteState[i + 4] = 4;
							}
							athleteState[i + 5] = 0;
							playSound(missSoundId);
						}
						pressedNearMark = false;
						markJudged = false;
					}

					if (i != playerBase) {
						int speedChange;
						// The random roll is split into bands: below raceChangeOdds[difficulty] uses
						// the first range of the event, below raceChangeOdds[difficulty + 3] the
						// second, otherwise no change. speedChanges has 4 entries per event and
						// stage starts at 1.
						int roll = randomInt(0, 0x64);
						if (roll < ScaledConstants.raceChangeOdds[difficulty]) {
							speedChange = randomInt(ScaledConstants.speedChanges[(stage - 1) * 4 + 0 * 2], ScaledConstants.speedChanges[(stage - 1) * 4 + 0 * 2 + 1]);
						} else if (roll < ScaledConstants.raceChangeOdds[difficulty + 3]) {
							speedChange = randomInt(ScaledConstants.speedChanges[(stage - 1) * 4 + 1 * 2], ScaledConstants.speedChanges[(stage - 1) * 4 + 1 * 2 + 1]);
						} else {
							speedChange = 0;
						}
						athleteState[i + 3] += speedChange;
						// Only a negative change sends the racer into state 4 and restarts its
						// timer.
						if (speedChange < 0) {
							athleteState[i + 4] = 4;
							athleteState[i + 5] = 0;
						}
					}

					// The index always advances, so each checkpoint triggers once, even when no
					// boost was given.
					nextMarks[racerIndex] += 2;
				}
			} else if (stage == 1) {
				// State 3 guards this branch, so eventTime is stored only once per racer.
				if (hasReachedFinish(i) && athleteState[i + 4] != 3) {
					athleteState[i + 4] = 3;
					if (i == playerBase) {
						subState = 6;
						phaseTime = 0;
						playSound(finishSoundId);
					}
					eventResults[racerIndex] = eventTime;
				}
			}

			// speedLimits has 6 entries per event, a min/max pair per difficulty. For event 2 at
			// difficulty 1 it reads indices 8 and 9.
			athleteState[i + 3] = clamp(athleteState[i + 3], ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2], ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2 + 1]);
		}
	}

	private static void updateSwimmers() {
		int direction;
		int racer;

		if (boostTimer > 0) {
			boostTimer -= 40;
		}

		if (turnArrowsTimer >= 0) {
			turnArrowsTimer += 40;
			if (turnArrowsTimer > 3000) {
				turnArrowsTimer = -1;
			}
		}

		int racerIndex = 0;
		for (racer = 0; racer < athleteState.length; racer += 6, ++racerIndex) {
			// A speed of zero counts as direction -1.
			direction = athleteState[racer + 3] > 0 ? 1 : -1;

			switch (athleteState[racer + 4]) {
				case 1:
				case 2:
				case 6:
					athleteState[racer + 0] += athleteState[racer + 3];
					break;
				case 5:
					athleteState[racer + 0] += athleteState[racer + 3] >> 1;
					break;
				case 7:
					// After 2000 (50 ticks of 40) state 7 reverses the speed and returns to state
					// 2. If the racer now moves forward, the current checkpoint is skipped.
					if (athleteState[racer + 5] > 2000) {
						athleteState[racer + 4] = 2;
						athleteState[racer + 3] *= -1;
						if (athleteState[racer + 3] > 0) {
							nextMarks[racerIndex] += 2;
						}
						// 18 is the base of racer 3 (3 * 6). This method treats that racer
						// as the one under control. When it turns, every turnArrows record whose
						// second slot is 9 becomes 15.
						if (racer == 18) {
							int index = 0;
							while (index < turnArrows.length) {
								if (turnArrows[index + 1] == 9) {
									turnArrows[index + 1] = 15;
								}
								index += turnArrowStride;
							}
						}
					}
					break;
				case 9:
				case 10:
					athleteState[racer + 0] += athleteState[racer + 3] + ScaledConstants.TURN_BONUS_SPEED * direction;
					if (athleteState[racer + 5] > 2000) {
						athleteState[racer + 4] = 2;
					}
					break;
				default:
					break;
			}
			// The timer grows after the switch, so the 2000 checks above see the value from before
			// this tick.
			athleteState[racer + 5] += 40;

			// Recomputed because the state 7 branch may have just flipped the sign of the speed.
			direction = athleteState[racer + 3] > 0 ? 1 : -1;
			if (direction == 1) {
				if (nextMarks[racerIndex] < (segments.length - 2)) {
					if (athleteState[racer + 0] > segments[nextMarks[racerIndex]] + ScaledConstants.NEAR_MARK_RANGE) {
						// The first checkpoint and the last two give no boost or random change,
						// but the index below still advances.
						if (nextMarks[racerIndex] > 0 && nextMarks[racerIndex] < segments.length - 4) {
							if (racer == 18) {
								if (!pressedNearMark) {
									athleteState[racer + 3] += ScaledConstants.RACE_SLOWDOWN_MIN;
									athleteState[racer + 4] = 5;
									athleteState[racer + 5] = 0;
								}
								pressedNearMark = false;
								markJudged = false;
							}

							if (racer != 18) {
								int speedChange;
								int roll = randomInt(0, 0x64);
								if (roll < ScaledConstants.swimChangeOdds[difficulty]) {
									speedChange = randomInt(ScaledConstants.speedChanges[(stage - 1) * 4 + 0 * 2], ScaledConstants.speedChanges[(stage - 1) * 4 + 0 * 2 + 1]);
								} else if (roll < ScaledConstants.swimChangeOdds[difficulty + 3]) {
									speedChange = randomInt(ScaledConstants.speedChanges[(stage - 1) * 4 + 1 * 2], ScaledConstants.speedChanges[(stage - 1) * 4 + 1 * 2 + 1]);
								} else {
									speedChange = 0;
								}
								athleteState[racer + 3] += speedChange;
								if (speedChange < 0) {
									athleteState[racer + 4] = 5;
									athleteState[racer + 5] = 0;
								}
							}
						}

						nextMarks[racerIndex] += 2;
					}
				} else {
					// At the far end, only states 2 and 5 switch to 3. Other states keep moving
					// until they return to one of those.
					if (athleteState[racer + 4] != 3) {
						if (athleteState[racer + 4] == 2 || athleteState[racer + 4] == 5) {
							athleteState[racer + 4] = 3;
							athleteState[racer + 5] = 0;
						}
					}
				}
				athleteState[racer + 3] = clamp(athleteState[racer + 3], ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2], ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2 + 1]);
			} else {
				if (nextMarks[racerIndex] >= 0) {
					// Going backwards, a checkpoint triggers 50 << 10 = 51200 units before its
					// entry. Going forward, it triggers ScaledConstants.NEAR_MARK_RANGE after it.
					if (athleteState[racer + 0] < segments[nextMarks[racerIndex]] - (50 << 10)) {
						if (racer == 18) {
							if (!pressedNearMark) {
								athleteState[racer + 3] -= ScaledConstants.RACE_SLOWDOWN_MIN;
								athleteState[racer + 4] = 5;
								athleteState[racer + 5] = 0;
							}
							pressedNearMark = false;
							markJudged = false;
						}

						if (racer != 18) {
							int speedChange;
							int roll = randomInt(0, 0x64);
							if (roll < ScaledConstants.swimChangeOdds[difficulty]) {
								speedChange = randomInt(ScaledConstants.speedChanges[(stage - 1) * 4 + 0 * 2], ScaledConstants.speedChanges[(stage - 1) * 4 + 0 * 2 + 1]);
							} else if (roll < ScaledConstants.swimChangeOdds[difficulty + 3]) {
								speedChange = randomInt(ScaledConstants.speedChanges[(stage - 1) * 4 + 1 * 2], ScaledConstants.speedChanges[(stage - 1) * 4 + 1 * 2 + 1]);
							} else {
								speedChange = 0;
							}
							// Multiplying by direction (-1 here) turns a negative change into a
							// positive one, which slows a racer whose speed is negative.
							athleteState[racer + 3] += speedChange * direction;
							if (speedChange < 0) {
								athleteState[racer + 4] = 5;
								athleteState[racer + 5] = 0;
							}
						}
						nextMarks[racerIndex] -= 2;
					}
				} else {
					if (athleteState[racer + 4] != 3) {
						if (athleteState[racer + 4] == 2 || athleteState[racer + 4] == 5) {
							// The first arrival below index 0 only sets the flag and state 3. A
							// later arrival sets state 4 and stores eventTime if the stored time is
							// still 0.
							if (finished[racer / 6]) {
								athleteState[racer + 4] = 4;
								if (eventResults[racer / 6] == 0) {
									eventResults[racer / 6] = eventTime;
									if (racer == 18) {
										subState = 6;
										phaseTime = 0;
										playSound(finishSoundId);
									}
								}
							} else {
								finished[racer / 6] = true;
								athleteState[racer + 4] = 3;
							}
							athleteState[racer + 5] = 0;
						}
					}
				}
				// The backward range is the forward range negated and swapped so the minimum stays
				// below the maximum: [a, b] becomes [-b, -a].
				athleteState[racer + 3] = clamp(athleteState[racer + 3], -ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2 + 1], -ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2]);
			}
		}
	}

	private static boolean hasReachedFinish(int index) {
		// The finish is the first value of the last pair in segments.
		return athleteState[index + 0] >= segments[segments.length - 2];
	}

	private static boolean isFinished() {
		// Checks only racer 0.
		return athleteState[0] >= segments[segments.length - 2];
	}

	/**
	 * Swaps so that x1 holds the larger x. It then fills one-pixel rows from x2 to the edge point,
	 * leaving out the row at the larger y.
	 */
	private static void fillTrapezoidLeft(Graphics g, int x1, int y1, int x2, int y2) {
		if (x1 < x2) {
			int t;
			t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		}
		if (y1 < y2) {
			for (int y = y1; y < y2; y++) {
				int x = interpolate(x1, y1, x2, y2, y);
				g.fillRect(x2, y, x - x2, 1);
			}
		} else {
			for (int y = y2; y < y1; y++) {
				int x = interpolate(x1, y1, x2, y2, y);
				g.fillRect(x2, y, x - x2, 1);
			}
		}

	}

	/**
	 * Same scan as the left version, but fills from the edge point out to x1.
	 */
	private static void fillTrapezoidRight(Graphics g, int x1, int y1, int x2, int y2) {
		if (x1 < x2) {
			int t;
			t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		}
		if (y1 < y2) {
			for (int y = y1; y < y2; y++) {
				int x = interpolate(x1, y1, x2, y2, y);
				g.fillRect(x, y, x1 - x, 1);
			}
		} else {
			for (int y = y2; y < y1; y++) {
				int x = interpolate(x1, y1, x2, y2, y);
				g.fillRect(x, y, x1 - x, 1);
			}
		}

	}

	/**
	 * Adds a solid block from x 0 up to the smaller of the two x values, under the sloped part.
	 */
	private static void fillLeftEdge(Graphics graphics, int x1, int y1, int x2, int y2) {
		if (x1 > x2) {
			fillTrapezoidLeft(graphics, x1, y1, x2, y2);
			graphics.fillRect(0, y1, x2, y2 - y1);
		} else {
			fillTrapezoidLeft(graphics, x1, y1, x2, y2);
			graphics.fillRect(0, y1, x1, y2 - y1);
		}
	}

	/**
	 * Adds a solid block from the larger x to x 176.
	 */
	private static void fillRightEdge(Graphics graphics, int x1, int y1, int x2, int y2) {
		if (x1 > x2) {
			fillTrapezoidRight(graphics, x1, y1, x2, y2);
			graphics.fillRect(x1, y1, 176 - x1, y2 - y1);
		} else {
			fillTrapezoidRight(graphics, x1, y1, x2, y2);
			graphics.fillRect(x2, y1, 176 - x2, y2 - y1);
		}
	}

	// Places the track marks at fixed fractions of the space below bgHeight.
	private static void layoutTrackA() {
		// Only even colorBands slots are written. With bgHeight = 48, top is 160, the first mark is
		// 235 * 160 / 2318 = 16, and the last mark equals top.
		int top = 208 - bgHeight;
		colorBands[0 * 2] = 235 * top / 2318;
		colorBands[1 * 2] = 1583 * top / 2318;
		colorBands[2 * 2] = 1768 * top / 2318;
		colorBands[3 * 2] = 1832 * top / 2318;
		colorBands[4 * 2] = 2016 * top / 2318;
		colorBands[5 * 2] = 2135 * top / 2318;
		colorBands[6 * 2] = 2210 * top / 2318;
		colorBands[7 * 2] = 2265 * top / 2318;
		colorBands[8 * 2] = 2307 * top / 2318;
		colorBands[9 * 2] = 2318 * top / 2318;
	}

	// Places the track marks at fixed fractions of the space below bgHeight.
	private static void layoutTrackB() {
		int top = 208 - bgHeight;
		colorBands[0 * 2] = 100 * top / 550;
		colorBands[1 * 2] = 190 * top / 550;
		colorBands[2 * 2] = 270 * top / 550;
		colorBands[3 * 2] = 340 * top / 550;
		colorBands[4 * 2] = 400 * top / 550;
		colorBands[5 * 2] = 450 * top / 550;
		colorBands[6 * 2] = 490 * top / 550;
		colorBands[7 * 2] = 520 * top / 550;
		colorBands[8 * 2] = 540 * top / 550;
		colorBands[9 * 2] = 550 * top / 550;
	}

	// Places the track marks at fixed fractions of the space below bgHeight.
	private static void layoutTrackC() {
		int top = 208 - bgHeight;
		colorBands[0 * 2] = 15 * top / 42;
		colorBands[1 * 2] = 24 * top / 42;
		colorBands[2 * 2] = 27 * top / 42;
		colorBands[3 * 2] = 30 * top / 42;
		colorBands[4 * 2] = 34 * top / 42;
		colorBands[5 * 2] = 37 * top / 42;
		colorBands[6 * 2] = 39 * top / 42;
		colorBands[7 * 2] = 40 * top / 42;
		colorBands[8 * 2] = 41 * top / 42;
		colorBands[9 * 2] = 42 * top / 42;
	}

	// Places the track marks at fixed fractions of the space below bgHeight.
	private static void layoutTrackD() {
		int top = 208 - bgHeight;
		colorBands[0 * 2] = 20 * top / 0x67;
		colorBands[1 * 2] = 40 * top / 0x67;
		colorBands[2 * 2] = 55 * top / 0x67;
		colorBands[3 * 2] = 65 * top / 0x67;
		colorBands[4 * 2] = 74 * top / 0x67;
		colorBands[5 * 2] = 82 * top / 0x67;
		colorBands[6 * 2] = 89 * top / 0x67;
		colorBands[7 * 2] = 95 * top / 0x67;
		colorBands[8 * 2] = 100 * top / 0x67;
		colorBands[9 * 2] = 103 * top / 0x67;
	}

	// Places the track marks at fixed fractions of the space below bgHeight.
	private static void layoutTrackE() {
		// Writes only seven marks. Slots 14 to 18 keep their earlier values.
		int top = 208 - bgHeight;
		colorBands[0 * 2] = 5 * top / 0x30;
		colorBands[1 * 2] = 9 * top / 0x30;
		colorBands[2 * 2] = 0x25 * top / 0x30;
		colorBands[3 * 2] = 0x26 * top / 0x30;
		colorBands[4 * 2] = 0x29 * top / 0x30;
		colorBands[5 * 2] = 0x2d * top / 0x30;
		colorBands[6 * 2] = 0x30 * top / 0x30;
	}

	private static String formatTime(int ms) {
		final int MILLIS_PER_SECOND = 1000, SECONDS_PER_MINUTE = 60;
		int minutes, seconds, hundreds;
		// 83456 ms gives "01:23:45": 1 minute, 23 seconds, 45 hundredths. Minutes above 99 print
		// more digits.
		minutes = ms / (MILLIS_PER_SECOND * SECONDS_PER_MINUTE);
		seconds = ms / MILLIS_PER_SECOND % SECONDS_PER_MINUTE;
		hundreds = (ms % MILLIS_PER_SECOND) / 10;
		return new StringBuffer().append(
				(minutes < 10 ? "0" : "") + minutes).append(":")
				.append((seconds < 10 ? "0" : "") + seconds).append(":")
				.append((hundreds < 10 ? "0" : "") + hundreds).toString();
	}

	private static String formatTwoDigits(int v) {
		String string = "";
		// From 100 upward the value is divided by 10: 345 shows "34" and 1234 shows "123".
		if (v < 10) {
			string += "0" + v;
		} else if (v < 100) {
			string += v;
		} else {
			string += v / 10;
		}
		return string;
	}

	private static void drawTimer(Graphics g) {
		int shownTime = eventTime;

		// Once subState is 6, the stored time of racer 3 replaces the running time.
		if (subState == 6) {
			shownTime = eventResults[3];
		}
		font.draw(g, formatTime(shownTime), 166, 10, Graphics.RIGHT | Graphics.VCENTER);
	}

	// Draws the image twice so that it wraps around the 176-pixel-wide screen.
	private static void drawScrollingImage(Graphics graphics, Image image, int scroll, int y) {
		// Java's % keeps the sign of the dividend, so a negative scroll needs +176. A scroll of
		// -30 gives 146, and a 176-wide image then covers -30 to 146 and 146 to 322.
		int bgTrans = scroll % 176;
		if (bgTrans < 0) {
			bgTrans += 176;
		}
		graphics.drawImage(image, bgTrans, y, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(image, bgTrans, y, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// =========================================================================
	// Scrolling track rendering
	// =========================================================================

	private static void drawRidge(Graphics g, int baseY, int farY, int horizonY) {
		// segments holds pairs of position and type, so i steps by 2 and segments[i + 1] - 1 picks
		// a frame above a base; type 1 with base 4 gives frame 4. With screenState 7 only yellow
		// spans are drawn. Outside stage 1, pairs before the last four use base 19, the pair at
		// length - 8 gets a yellow span, and the last three pairs draw nothing.
		for (int i = 0; i < segments.length; i += 2) {
			if (screenState == 7) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				drawYellowSpan(g, scaledLen, baseY, farY, horizonY);
			} else if (stage == 1) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				int x = drawSpanLine(g, scaledLen, baseY, farY, horizonY);
				// In stage 1 the final pair always shows frame 6, whatever its type.
				int frame = (i == segments.length - 2)
					? 6
					: segments[i + 1] - 1 + 4;
				objectSprites.drawParts(g, frame, x, farY, (byte) 0);
			} else if (i < segments.length - 8) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				int x = drawSpanLine(g, scaledLen, baseY, farY, horizonY);
				int frame = segments[i + 1] - 1 + 19;
				objectSprites.drawParts(g, frame, x, farY, (byte) 0);
			} else if (i == segments.length - 8) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				int x = drawYellowSpan(g, scaledLen, baseY, farY, horizonY);
				int frame = segments[i + 1] - 1 + 4;
				objectSprites.drawParts(g, frame, x, farY, (byte) 0);
			}
		}
	}

	private static void drawMarkers(Graphics g, int baseY, int farY, int horizonY) {
		// distanceMarks entries are single positions, not pairs.
		for (int i = 0; i < distanceMarks.length; i++) {
			int scaledLen = (distanceMarks[i] + scrollX) >> 10;
			drawSpanLine(g, scaledLen, baseY, farY, horizonY);
		}
	}

	private static void drawRidgeLabels(Graphics g, int baseY, int labelY, int horizonY) {
		for (int i = 0; i < segments.length; i += 2) {
			int scaledLen = (segments[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, baseY, 88, horizonY, labelY);
			if (stage == 1) {
				int frame = (i == segments.length - 2)
					? 6
					: segments[i + 1] - 1 + 4;
				objectSprites.drawParts(g, frame, x, labelY, (byte) 0);
			} else if (stage == 2) {
				if (i < segments.length - 4 && i > 0) {
					int frame = segments[i + 1] - 1 + 6;
					swimObjectSprites.drawParts(g, frame, x, labelY, (byte) 0);
				}
			} else if (i < segments.length - 8) {
				// projects the already projected position a second time
				x = interpolate(x, baseY, 88, horizonY, labelY);
				int frame = segments[i + 1] - 1 + 19;
				objectSprites.drawParts(g, frame, x, labelY, (byte) 0);
			} else if (i == segments.length - 8) {
				x = drawYellowSpan(g, scaledLen, baseY, labelY, horizonY);
				int frame = segments[i + 1] - 1 + 4;
				objectSprites.drawParts(g, frame, x, labelY, (byte) 0);
			}
		}
	}

	private static void drawDistanceLabels(Graphics g, int baseY, int labelY, int horizonY) {
		// Starts at 1, so the first marker gets no label; marker i reads i * 10, drawn 21 pixels
		// above labelY.
		for (int i = 1; i < distanceMarks.length; i++) {
			int scaledLen = (distanceMarks[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, baseY, 88, horizonY, labelY);
			objectSprites.drawParts(g, 21, x, labelY, (byte) 0);
			smallFont.draw(g, "" + i * 10, x, labelY - 21, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private static void drawPosts(Graphics g, int[] bandHeights, int baseY, int horizonY, int bandIndex) {
		// Skips the first pair and the last two pairs, so segments needs more than six entries
		// before anything is drawn.
		for (int i = 2; i < segments.length - 4; i += 2) {
			int scaledLen = (segments[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, baseY, 88, horizonY, 208 - bandHeights[bandIndex]);
			swimObjectSprites.drawSequence(g, 4, gameClock, x, 208 - bandHeights[bandIndex], (byte) 0);
		}
	}

	private static void drawFinishMarks(Graphics g, int[] bandHeights, int baseY, int horizonY, int bandIndex) {
		// -153600 is 150 pixels behind the scroll origin; the second mark sits 100 pixels (102400)
		// past the last segment.
		int scaledLen = (-153600 + scrollX) >> 10;
		int x = interpolate(scaledLen, baseY, 88, horizonY, 208 - bandHeights[bandIndex]);
		// Centres the lower part on the lane line; part 21 is stacked one part-20 height above it.
		int markY = 208 - bandHeights[bandIndex] - (swimObjectSprites.getPartHeight(20) >> 1);
		swimObjectSprites.drawParts(g, 19, x, markY, (byte) 0);
		swimObjectSprites.drawParts(g, 21, x, markY - swimObjectSprites.getPartHeight(20), (byte) 0);
		int scaledLen2 = (segments[segments.length - 2] + 102400 + scrollX) >> 10;
		int x2 = interpolate(scaledLen2, baseY, 88, horizonY, 208 - bandHeights[bandIndex]);
		swimObjectSprites.drawParts(g, 20, x2, markY, (byte) 0);
		swimObjectSprites.drawParts(g, 21, x2, markY - swimObjectSprites.getPartHeight(20), (byte) 0);
	}

	private static void drawRidgeBars(Graphics g, int baseY, int horizonY, int rowY) {
		for (int i = 2; i < segments.length - 4; i += 2) {
			int scaledLen = (segments[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, baseY, 88, horizonY, rowY);
			int frame = segments[i + 1] - 1 + 6;
			swimObjectSprites.drawParts(g, frame, x, rowY, (byte) 0);
		}
	}

	private static void drawTrackObjects(Graphics g, int y1, int horizonY) {
		g.setColor(0);
		// Only even particles entries are read, as positions, and all of them sit on the
		// colorBands[16] row.
		for (int i = 0; i < particles.length; i += 2) {
			int rowY = 208 - colorBands[16];
			int scaledLen = (particles[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, rowY);
			objectSprites.drawFrame(g, 0, gameClock, x, 208 - colorBands[16], true);
		}
		for (int i = 0; i < trackObjects.length; i += 2) {
			int y = 0;
			// Types 0 to 3 pick the row, and the type is also the icon frame; any other type
			// leaves y at 0, the top of the screen.
			switch (trackObjects[i + 1]) {
			case 0:
				y = 208 - colorBands[10];
				break;
			case 1:
				y = 208 - colorBands[14];
				break;
			case 2:
				y = 208 - colorBands[6];
				break;
			case 3:
				y = 208 - colorBands[6];
				break;
			}
			int scaledLen = (trackObjects[i + 0] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, y);
			objectSprites.drawParts(g, trackObjects[i + 1], x, y, (byte) 0);
		}
	}

	private static void drawSprites(Graphics g, int y1, int horizonY) {
		// Clips sprites to 3 pixels below the colorBands[4] line; the full 176 by 208 clip is
		// restored afterwards because later draws rely on it.
		g.setClip(0, 0, 176, 208 - colorBands[4] + 3);
		for (int i = 0; i < trackObjects.length; i += 2) {
			int y = 208 - colorBands[6];
			int scaledLen = (trackObjects[i + 0] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, y);
			swimObjectSprites.drawSequence(g, trackObjects[i + 1], gameClock, x, y, (byte) 0);
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * athleteState holds six ints per entry: position, lane, sequence, mirror sign, state and
	 * timer, so index 18 is the fourth entry. The lane indexes bandHeights and must be 0 to 3.
	 */
	private static void drawAthlete(Graphics g, int[] bandHeights, int horizonY, int baseY, int index) {
		g.setClip(0, 0, 176, 208 - colorBands[2]);
		// Places the sprite midway between its lane line and the one below (colorBands[0] for lane
		// 0). With bgHeight 0, lane 1 gives (98 - 63) >> 1 = 17 and y = 208 - 98 + 17 = 127.
		int y = (bandHeights[athleteState[index + 1]]
				- (athleteState[index + 1] != 0
						? bandHeights[-1 + athleteState[index + 1]]
						: colorBands[0])) >> 1;
		y = 208 - bandHeights[athleteState[index + 1]] + y;
		int scaledLen = (athleteState[index + 0] + scrollX) >> 10;
		int cx = interpolate(scaledLen, baseY, 88, horizonY, y);
		int seq = (boostTimer > 0 && index == 18)
			? 4
			: athleteState[index + 2];
		swimmerSprites.setSequence(seq);
		boolean rev = athleteState[index + 3] < 0;
		switch (athleteState[index + 4]) {
		case 0: {
			swimmerSprites.drawParts(g, idleFrame, cx, y, (byte) (rev ? 1 : 0));
			break;
		}
		case 1: {
			int res = swimmerSprites.drawSequenceTimed(g, diveSequence, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			// A result of -1 marks the end of a one-shot sequence, and the state moves on. Only
			// the moves from 1 to 6 and from 3 to 7 reset the timer.
			if (-1 == res) {
				athleteState[index + 4] = 6;
				athleteState[index + 5] = 0;
			}
			break;
		}
		case 2: {
			int res = swimmerSprites.drawSequenceTimed(g, swimSequence, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), true);
			if (-1 == res) {
				athleteState[index + 4] = 2;
			}
			break;
		}
		case 3: {
			int res = swimmerSprites.drawSequenceTimed(g, wallTurnSequence, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				athleteState[index + 4] = 7;
				athleteState[index + 5] = 0;
				if (index == 18) {
					turnArrowIndex = 0;
					turnArrowsTimer = 0;
					// Lays out three buttons of part-9 width with 7-pixel margins. With width 40
					// the total is 134, the gap 21 and the centres 27, 88 and 149.
					int totalW = swimObjectSprites.getPartWidth(9) * 3 + 14;
					int gap = (176 - totalW) / 2;
					// Each button takes turnArrowStride slots (random value, part 9, centre x), so
					// turnArrowStride must be at least 3 for the slots to stay inside their group.
					turnArrows = new int[3 * turnArrowStride];
					for (int i = 0; i < turnArrows.length - 1; i = i + turnArrowStride) {
						turnArrows[i + 1] = 9;
						turnArrows[i] = randomInt(0, 3);
						turnArrows[i + 2] = 7 + swimObjectSprites.getPartWidth(9) / 2 + (i / turnArrowStride) * (gap + swimObjectSprites.getPartWidth(9));
					}
					phaseTime = 0;
				}
			}
			break;
		}
		case 4: {
			int res = swimmerSprites.drawSequenceTimed(g, finishSequence, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				athleteState[index + 4] = 8;
			}
			break;
		}
		case 5: {
			int res = swimmerSprites.drawSequenceTimed(g, brakeFrame, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				athleteState[index + 4] = 2;
			}
			break;
		}
		case 6: {
			int res = swimmerSprites.drawSequenceTimed(g, jumpFrame, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				athleteState[index + 4] = 2;
			}
			break;
		}
		case 7: {
			swimmerSprites.drawParts(g, wallWaitPart, cx, y, (byte) (rev ? 1 : 0));
			break;
		}
		case 8: {
			swimmerSprites.drawSequenceTimed(g, finishedSequence, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), true);
			break;
		}
		case 9: {
			int res = swimmerSprites.drawSequenceTimed(g, jumpFrame, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				athleteState[index + 4] = 10;
			}
			break;
		}
		case 10: {
			swimmerSprites.drawSequenceTimed(g, swimSequence, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), true);
			break;
		}
		}
	}

	/**
	 * Same six-int entries and lane placement as drawAthlete, drawn with athleteSprites.
	 */
	private static void drawAthletes(Graphics g, int[] bandHeights, int horizonY, int baseY, boolean drawLabels) {
		for (int i = 0; i < athleteState.length; i = i + 6) {
			int y = bandHeights[athleteState[i + 1]]
				- (athleteState[i + 1] != 0
						? bandHeights[-1 + athleteState[i + 1]]
						: colorBands[0]);
			y = y >> 1;
			y = 208 - bandHeights[athleteState[i + 1]] + y;
			int scaledLen = (athleteState[i + 0] + scrollX) >> 10;
			int cx = interpolate(scaledLen, baseY, 88, horizonY, y);
			// While boostTimer runs, entry 18 in stage 1 or entry 0 in stage 3 is forced to
			// sequence 4.
			int seq = (boostTimer > 0 && (i == 18 && stage == 1 || i == 0 && stage == 3))
				? 4
				: athleteState[i + 2];
			athleteSprites.setSequence(seq);
			boolean rev = athleteState[i + 3] < 0;
			if (drawLabels) {
				// One label per entry, starting at frame 7, drawn 40 pixels (40960) before the
				// last segment.
				int labelFrame = 7 + i / 6;
				int labelX = (segments[segments.length - 2] + scrollX - 40960) >> 10;
				labelX = interpolate(labelX, baseY, 88, horizonY, y);
				objectSprites.drawParts(g, labelFrame, labelX, y, (byte) 0);
			}
			switch (athleteState[i + 4]) {
			case 0: {
				int res = athleteSprites.drawSequenceTimed(g, 0, 0L, cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == res) {
					athleteState[i + 4] = 2;
				}
				break;
			}
			case 1: {
				athleteSprites.drawSequenceTimed(g, startWaitSequence, athleteState[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				break;
			}
			case 2:
			case 3: {
				athleteSprites.drawSequence(g, runSequence, gameClock, cx, y, (byte) (rev ? 1 : 0));
				break;
			}
			case 4: {
				int res = athleteSprites.drawSequenceTimed(g, 2, athleteState[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == res) {
					if (7 == screenState) {
						athleteState[i + 4] = 11;
						phaseTime = 0;
					} else {
						athleteState[i + 4] = 2;
					}
				}
				break;
			}
			case 5: {
				athleteShape = athleteSprites.drawSequenceTimed(g, javelinStandSequence, 0L, cx, y, (byte) (rev ? 1 : 0), false);
				athleteShape = athleteSprites.getShapeByte(javelinStandSequence, athleteShape);
				javelinX = cx;
				javelinY = y;
				break;
			}
			case 6: {
				if (runUpPhase == 3) {
					athleteShape = athleteSprites.drawSequenceTimed(g, runUpSequence + runUpPhase, runUpPercent * 10, cx, y, (byte) (rev ? 1 : 0), true);
					// The first frame past 6 sets javelinReleased once; after that javelinX and javelinY
					// are no longer overwritten with screen pixels.
					boolean justFinished = athleteShape > 6 && !javelinReleased;
					if (justFinished) {
						javelinReleased = true;
						javelinSpeed = 10;
					} else if (athleteShape > 9) {
						athleteState[i + 4] = 8;
					}
					athleteShape = athleteSprites.getShapeByte(runUpSequence + runUpPhase, athleteShape);
					if (!javelinReleased) {
						javelinX = cx;
						javelinY = y;
					}
					if (justFinished) {
						// From here javelinX and javelinY are fixed point (<<10), plus the javelinOffsets
						// offset for the shape; javelinOffsets holds x,y pairs indexed by shape byte.
						javelinX = cx << 10;
						javelinY = y << 10;
						javelinX += javelinOffsets[athleteShape * 2] << 10;
						javelinY += javelinOffsets[athleteShape * 2 + 1] << 10;
						break;
					}
					break;
				}
				athleteShape = athleteSprites.drawSequenceTimed(g, runUpSequence + runUpPhase, gameClock, cx, y, (byte) (rev ? 1 : 0), true);
				athleteShape = athleteSprites.getShapeByte(runUpSequence + runUpPhase, athleteShape);
				javelinX = cx;
				javelinY = y;
				break;
			}
			case 7: {
				athleteShape = athleteSprites.drawSequenceTimed(g, spriteFrameC, athleteState[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == athleteShape) {
					athleteState[i + 4] = 6;
					// On -1 the shape comes from lastFrame, since -1 is not a frame.
					athleteShape = athleteSprites.getShapeByte(spriteFrameC, athleteSprites.lastFrame);
					break;
				}
				athleteShape = athleteSprites.getShapeByte(spriteFrameC, athleteShape);
				break;
			}
			case 8: {
				athleteShape = athleteSprites.drawSequenceTimed(g, 9, gameClock, cx, y, (byte) (rev ? 1 : 0), true);
				break;
			}
			case 9: {
				athleteSprites.setSequence(5);
				athleteSprites.drawSequenceTimed(g, dipSequence, gameClock, cx, y, (byte) (rev ? 1 : 0), true);
				break;
			}
			case 10: {
				athleteShape = athleteSprites.drawSequenceTimed(g, spriteFrameC, athleteState[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == athleteShape) {
					athleteState[i + 4] = 11;
					javelinReleased = true;
					athleteShape = athleteSprites.getShapeByte(spriteFrameC, athleteSprites.lastFrame);
					// Same fixed-point handoff as state 6, which also sets the follow-on flags and
					// timers.
					javelinX = cx << 10;
					javelinY = y << 10;
					javelinAngle = 1;
					javelinSpeed = 20;
					autoMode = 13;
					javelinX += javelinOffsets[athleteShape * 2] << 10;
					javelinY += javelinOffsets[athleteShape * 2 + 1] << 10;
					break;
				}
				athleteShape = athleteSprites.getShapeByte(spriteFrameC, athleteShape);
				break;
			}
			case 11: {
				athleteSprites.drawSequenceTimed(g, spriteFrameD, athleteState[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == athleteShape) {
					athleteState[i + 4] = 11;
				}
				break;
			}
			case 12: {
				athleteSprites.setSequence(6);
				athleteSprites.drawSequenceTimed(g, spriteFrameE, gameClock, cx, y, (byte) (rev ? 1 : 0), true);
				break;
			}
			}
		}
	}

	/**
	 * Draws a line three pixels wide from x1 at y1 to its projection at y2, skipping each stroke
	 * whose far end is 176 or more. It returns the projection of x1 - 1, the last one computed.
	 */
	private static int drawSpanLine(Graphics g, int x1, int y1, int y2, int horizonY) {
		int x2 = interpolate(x1, y1, 88, horizonY, y2);
		g.setColor(0xffffff);
		if (x2 < 176) {
			g.drawLine(x1, y1, x2, y2);
		}
		if ((x2 = interpolate(x1 + 1, y1, 88, horizonY, y2)) < 176) {
			g.drawLine(x1 + 1, y1, x2, y2);
		}
		if ((x2 = interpolate(x1 - 1, y1, 88, horizonY, y2)) < 176) {
			g.drawLine(x1 - 1, y1, x2, y2);
		}
		return x2;
	}

	/**
	 * Yellow strokes at ±1 and ±20 around x1, then the white centre stroke. Both the centre stroke
	 * and the return value depend on the x1 - 20 projection test.
	 */
	private static int drawYellowSpan(Graphics g, int x1, int y1, int y2, int horizonY) {
		g.setColor(0xffff00);
		int x2;
		if ((x2 = interpolate(x1 + 1, y1, 88, horizonY, y2)) < 176) {
			g.drawLine(x1 + 1, y1, x2, y2);
		}
		if ((x2 = interpolate(x1 - 1, y1, 88, horizonY, y2)) < 176) {
			g.drawLine(x1 - 1, y1, x2, y2);
		}
		if ((x2 = interpolate(x1 + 20, y1, 88, horizonY, y2)) < 176) {
			g.drawLine(x1 + 20, y1, x2, y2);
		}
		if ((x2 = interpolate(x1 - 20, y1, 88, horizonY, y2)) < 176) {
			g.drawLine(x1 - 20, y1, x2, y2);
		}
		g.setColor(0xffffff);
		if (x2 < 176) {
			x2 = interpolate(x1, y1, 88, horizonY, y2);
		}
		if (x2 < 176) {
			g.drawLine(x1, y1, x2, y2);
		}
		return x2;
	}

	// =========================================================================
	// Main scene renderer
	// =========================================================================

	private static void renderScene(Graphics g) {
		// The four lane-line heights, as fixed fractions of the space above bgHeight. With bgHeight
		// 0 they are 63, 98, 124 and 142.
		int v = 208 - bgHeight;
		int[] bandHeights = {
			705 * v / 2318,
			1098 * v / 2318,
			1388 * v / 2318,
			1583 * v / 2318
		};
		// Equals v, written in the same form as the table.
		int v20 = 2318 * v / 2318;
		int prevEdge = 0;
		// colorBands holds pairs of height and colour with heights ascending. Each band fills from
		// its height down to the previous one, and later draws read up to colorBands[16], so at
		// least 17 entries are needed.
		for (int i = 0; i < colorBands.length; i += 2) {
			g.setColor(colorBands[i + 1]);
			g.fillRect(0, 208 - colorBands[i], 176, colorBands[i] - prevEdge);
			prevEdge = colorBands[i];
		}
		// Flashes the band below the first lane line white for 200 of every 400 frames while
		// subState is 11.
		if (subState == 11 && phaseTime % 400 >= 200) {
			v = 208 - bandHeights[0];
			int flashHeight = bandHeights[0] - colorBands[0];
			g.setColor(0xffffff);
			g.fillRect(0, v, 176, flashHeight);
		}
		v = 208 - v20;
		// The image's bottom edge lies at 208 - v20.
		g.drawImage(bgImage, 0, 208 - v20, Graphics.BOTTOM | Graphics.LEFT);
		// Lines 80 pixels before the last segment and 40 pixels past the scroll origin.
		drawSpanLine(g, (segments[segments.length - 2] + scrollX - 81920) >> 10, 208 - colorBands[0], 208 - colorBands[2], v);
		drawSpanLine(g, (scrollX + 40960) >> 10, 208 - colorBands[0], 208 - colorBands[2], v);
		int baseY = 208 - colorBands[0];
		g.setColor(7829295);
		g.fillRect(0, 208 - colorBands[6], 176, 1);
		g.fillRect(0, 208 - colorBands[16], 176, 1);
		g.setColor(10066991);
		g.fillRect(0, 208 - bandHeights[3] - 1, 176, 1);
		g.fillRect(0, 208 - colorBands[6] - 1, 176, 1);
		g.fillRect(0, 208 - colorBands[16] - 1, 176, 1);
		drawTrackObjects(g, baseY, v);
		int halfGap = (colorBands[4] - colorBands[2]) >> 1;
		for (int cell = 0; cell < fencePositions.length; cell++) {
			int rowY = 208 - colorBands[4] + halfGap;
			int baseX = (fencePositions[cell] + scrollX) >> 10;
			int drawX = interpolate(baseX, baseY, 88, v, rowY);
			// The projected x is the fence's right edge.
			g.drawImage(fence, drawX, rowY, Graphics.BOTTOM | Graphics.RIGHT);
		}
		drawRidge(g, 208 - colorBands[0], 208 - colorBands[2], v);
		g.setColor(0xffffff);
		g.fillRect(0, 208 - colorBands[0], 176, 1);
		g.fillRect(0, 208 - bandHeights[0], 176, 2);
		g.fillRect(0, 208 - bandHeights[1], 176, 2);
		g.fillRect(0, 208 - bandHeights[2], 176, 2);
		g.fillRect(0, 208 - bandHeights[3], 176, 1);
		g.setColor(7895160);
		g.fillRect(0, 208 - colorBands[0] + 2, 176, 1);
		g.fillRect(0, 208 - bandHeights[3] + 2, 176, 1);
		g.setColor(11842740);
		g.fillRect(0, 208 - colorBands[0] + 1, 176, 1);
		g.fillRect(0, 208 - bandHeights[3] + 1, 176, 1);
		// Drawn after the lane lines so athletes cover them; labels go last, on top of everything.
		drawAthletes(g, bandHeights, v, baseY, true);
		drawRidgeLabels(g, 208 - colorBands[0], 208 - (colorBands[0] >> 1), v);
	}

	private static void drawJavelin(Graphics graphics) {
		int originX = 0;
		int originY = 0;
		if (!javelinReleased) {
			originX = javelinX + javelinOffsets[athleteShape * 2];
			originY = javelinY + javelinOffsets[athleteShape * 2 + 1];
		} else {
			originX = javelinX >> 10;
			originY = javelinY >> 10;
		}
		int angle;
		if (subState == 9) {
			originX = flightX >> 10;
			originY = flightY >> 10;
			angle = javelinAngle;
		} else if (athleteState[4] == 8) {
			originX = javelinX >> 10;
			originY = javelinY >> 10;
			angle = javelinAngle;
		} else if (runUpPhase > 0 && nextMarks[0] < segments.length && !javelinReleased) {
			// This needs nextMarks[0] >= 2. The angle drops by 15 per runUpPhase step, plus a share
			// of 15 for progress through the segment: runUpPhase 2 at half a segment gives -7 - 30
			// = -37. It is saved in javelinAngle so the other branches keep the last angle.
			int segStart = segments[nextMarks[0] - 2];
			int segEnd = segments[nextMarks[0]];
			int delta = athleteState[0] - segStart;
			int dFrac = delta * -15 / (segEnd - segStart);
			angle = dFrac + runUpPhase * -15;
			javelinAngle = angle;
		} else {
			angle = javelinAngle;
		}

		// The product is shifted right by 10, so cosine and sine are read as scaled by 1024: a
		// value of 1024 gives a 40-pixel arm.
		int tipX = originX + (int)((cosine(angle) * 40L) >> 10);
		int tipY = originY + (int)((sine(angle) * 40L) >> 10);
		graphics.setColor(0x000000);
		drawThickLine(graphics, originX, originY, tipX, tipY);

		// Each inner arm is drawn after its outer arm, so the second colour covers the part near
		// the centre.
		int innerX = originX + (int)((cosine(angle) * 30L) >> 10);
		int innerY = originY + (int)((sine(angle) * 30L) >> 10);
		graphics.setColor(0x555555);
		drawThickLine(graphics, originX, originY, innerX, innerY);

		int rearX = originX - (int)((cosine(angle) * 40L) >> 10);
		int rearY = originY - (int)((sine(angle) * 40L) >> 10);
		graphics.setColor(0xAAAAAA);
		drawThickLine(graphics, originX, originY, rearX, rearY);
		graphics.drawLine(originX, originY, rearX, rearY);

		int rearInnerX = originX - (int)((cosine(angle) * 30L) >> 10);
		int rearInnerY = originY - (int)((sine(angle) * 30L) >> 10);
		graphics.setColor(0xFFFF00);
		drawThickLine(graphics, originX, originY, rearInnerX, rearInnerY);
	}

	/**
	 * Drawing the line at four one-pixel offsets gives a stroke two pixels wide.
	 */
	private static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
		graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
	}

	private static void drawRidgeLine(Graphics graphics, int y) {
		// These are three one-pixel rows: white at y, light grey at y + 1 and dark grey at y + 2.
		// The rows do not overlap, so the call order does not matter.
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, y, 176, 1);
		graphics.setColor(0x787878);
		graphics.fillRect(0, y + 2, 176, 1);
		graphics.setColor(0xB4B4B4);
		graphics.fillRect(0, y + 1, 176, 1);
	}

	// Interpolates the position at the given time (ms) along the path stored at base; result in pathX/pathY.
	private static void samplePath(int time, int base) {
		// Positions are computed only at whole seconds and blended linearly in between, so at time
		// 2500 the result lies halfway between t=2 and t=3. Each path is five ints: start x, start
		// y, x velocity, y velocity and y acceleration, all with 10 fractional bits, as the >> 10
		// at every draw shows.
		int whole = time / 1000;
		int frac = time % 1000;
		pathX = vasePaths[base + 0] + vasePaths[base + 2] * whole;
		pathY = vasePaths[base + 1] + vasePaths[base + 3] * whole
				+ (vasePaths[base + 4] * whole * whole >> 1);
		whole++;
		int nextX = vasePaths[base + 0] + vasePaths[base + 2] * whole;
		int nextY = vasePaths[base + 1] + vasePaths[base + 3] * whole
				+ (vasePaths[base + 4] * whole * whole >> 1);
		pathX += (nextX - pathX) * frac / 1000;
		pathY += (nextY - pathY) * frac / 1000;
	}

	private static void drawPathDots(Graphics graphics) {
		for (int row = 0; row < vasePaths.length; row += 5) {
			for (int step = 0; step < 50000; step += 1000) {
				samplePath(step, row);
				graphics.setColor(0);
				graphics.fillRect(pathX >> 10, pathY >> 10, 2, 2);
			}
		}
	}

	private static void drawVases(Graphics graphics) {
		for (int index = 0; index < vases.length; index += 5) {
			// vases holds five ints per vase: path time, path number, animation clock, speed and
			// state (0 idle, 1 moving, 2 one-shot sequence). The path number times 5 indexes
			// vasePaths, and times 4 indexes catapults.
			if (vases[index + 4] == 1) {
				int kind = 2 - vases[index + 1];
				int pathBase = vases[index + 1] * 5;
				samplePath(vases[index + 0], pathBase);
				int frame = (vases[index + 2] / 10) % vaseSprites.shapeTotals[kind];
				int flag;
				if (frame <= 60) flag = 0; else flag = 1;
				vaseSprites.drawSequenceTimed(graphics, kind, vases[index + 2],
						pathX >> 10, pathY >> 10, (byte) flag, true);
				// Once the vase drops below the height it started at, the slot goes back to idle
				// with time -1, which is the free marker launchVase searches for.
				if (pathY > vasePaths[pathBase + 1]) {
					vases[index + 4] = 0;
					vases[index + 0] = -1;
				}
			} else if (vases[index + 4] == 2) {
				int pathBase = vases[index + 1] * 5;
				samplePath(vases[index + 0], pathBase);
				int kind = 5 - vases[index + 1];
				// A -1 return is taken as the end of the sequence and frees the slot in the same
				// way.
				if (-1 == vaseSprites.drawSequenceTimed(graphics, kind, vases[index + 2],
						pathX >> 10, pathY >> 10, (byte) 0, false)) {
					vases[index + 4] = 0;
					vases[index + 0] = -1;
				}
			}
		}
	}

	private static void drawCatapults(Graphics graphics) {
		int kind = 0;
		// catapults holds four ints per entry: x, y, timer and the vases index it releases.
		// Entry k draws sequence 2 - k, so sequence indexes stay non-negative only for up to three
		// entries.
		for (int index = 0; index < catapults.length; index += 4) {
			if (catapultSprites.drawSequenceTimed(graphics, 2 - kind, catapults[index + 2],
					catapults[index + 0], catapults[index + 1], (byte) 0, false) == -1) {
				catapults[index + 2] = 0;
			}
			kind++;
		}
	}

	private static void updateCatapults() {
		for (int index = 0; index < catapults.length; index += 4) {
			// A timer of 0 is inactive. launchVase starts it at 1, so it passes 200 on the fifth 40
			// ms update (41, 81, 121, 161, 201), and from then on it keeps the linked vase in state
			// 1.
			if (catapults[index + 2] > 0) {
				catapults[index + 2] += 40;
				if (catapults[index + 2] > 200) {
					vases[catapults[index + 3] + 4] = 1;
				}
			}
		}
	}

	private static void drawCursor(Graphics graphics) {
		// The cursor rides the path at offset cursorPath, 10 seconds in and shifted by cursorSwing.
		samplePath(10000 + cursorSwing, cursorPath);
		cursorSprites.setSequence(vaseUnderCursor ? 1 : 0);
		// While the timer is between 0 and 200, the crash frame at hitTimer replaces the normal
		// parts. Otherwise the timer is reset to 0.
		if (hitTimer > 0 && hitTimer < 200) {
			cursorSprites.drawFrame(graphics, 0, hitTimer, pathX >> 10, pathY >> 10, true);
			return;
		}
		hitTimer = 0;
		cursorSprites.drawParts(graphics, 2, pathX >> 10, pathY >> 10, (byte) 0);
	}

	private static void updateVases() {
		boolean allDone = true;
		// This is cleared on every update, so vaseUnderCursor is true only while a vase is inside
		// the window during the current update.
		vaseUnderCursor = false;
		for (int index = 0; index < vases.length; index += 5) {
			vases[index + 2] += 40;
			int pathNumber = vases[index + 1];
			int pathBase;
			// Only vases on the cursor's path (base offset cursorPath) are tested. half is a
			// quarter of width plus height, so a 20 by 12 sprite gives a window of 8 pixels on
			// either side of the vase.
			if ((pathBase = vases[index + 1] * 5) == cursorPath) {
				samplePath(vases[index + 0], pathBase);
				int vaseX = pathX;
				int vaseY = pathY;
				samplePath(10000 + cursorSwing, pathBase);
				int aimX = pathX;
				int half = (vaseSprites.getHeight(5 * (2 - pathNumber))
						+ vaseSprites.getWidth(5 * (2 - pathNumber))) >> 2;
				if (crossedThreshold((vaseX >> 10) - half, (vaseX >> 10) + half, aimX >> 10)) {
					vaseUnderCursor = true;
					cursorVase = index;
				}
				if (vaseY > vasePaths[pathBase + 1]) {
					vases[index + 0] = -1;
					vases[index + 4] = 0;
				}
			}
			if (vases[index + 4] == 1) {
				vases[index + 0] += vases[index + 3];
			}
			if (vases[index + 4] != 0 || vases[index + 0] != -1) {
				allDone = false;
			}
		}
		// The run ends only after every spawn for this difficulty has been issued and no slot is
		// still taken, waiting to fly, or active.
		if (launchCount >= ScaledConstants.vaseCounts[difficulty] && allDone && subState == 3) {
			subState = 6;
			phaseTime = 0;
			playSound(finishSoundId);
		}
	}

	private static void launchVase() {
		// The scan starts at a random slot and wraps with the modulo, so free slots are taken in
		// random order. When no slot is free the call does nothing, even though updateCatapultEvent has
		// already counted the spawn.
		int startIndex = randomInt(0, vases.length / 5) * 5;
		for (int step = 0; step < vases.length; step += 5) {
			int index = (startIndex + step) % vases.length;
			if (vases[index + 0] == -1 && vases[index + 4] == 0) {
				// The vase stays in state 0 until its effect timer passes 200 in updateCatapults.
				// Setting time to 0 here is what stops launchVase from picking this slot again,
				// since a free slot needs time -1.
				vases[index + 0] = 0;
				vases[index + 4] = 0;
				catapults[vases[index + 1] * 4 + 2] = 1;
				catapults[vases[index + 1] * 4 + 3] = index;
				vases[index + 3] = ScaledConstants.vaseSpeeds[difficulty];
				return;
			}
		}
	}

	private static void updateCatapultEvent() {
		// Every timer here advances in 40 ms steps, one step per update.
		launchTimer -= 40;
		if (hitTimer > 0) hitTimer += 40;
		updateVases();
		if (launchTimer <= 0 && launchCount < ScaledConstants.vaseCounts[difficulty]) {
			launchCount++;
			launchTimer = randomInt(
					ScaledConstants.spawnIntervals[difficulty * 2],
					ScaledConstants.spawnIntervals[difficulty * 2 + 1]);
			launchVase();
		}
		if (!cursorReversing) {
			// The cursor position swings between -cursorSwingLimits and +cursorSwingLimits in
			// steps of 50. The direction flips only after a bound is passed, so it can overshoot
			// by up to 50.
			cursorSwing += 50;
			if (cursorSwing > ScaledConstants.cursorSwingLimits[difficulty]) {
				cursorReversing = true;
			}
		} else {
			cursorSwing -= 50;
			if (cursorSwing < -ScaledConstants.cursorSwingLimits[difficulty]) {
				cursorReversing = false;
			}
		}
		// -1 means no key animation is running; any other value is that animation's clock.
		if (shotTimer != -1) shotTimer += 40;
		updateCatapults();
	}

	private static void drawCatapultView(Graphics graphics) {
		int horizon = 208 - bgHeight;
		int bandShift = 42 * horizon / 42;
		int prevEdge = 0;
		// colorBands holds pairs of (edge height above the bottom of the 208-pixel screen, colour).
		// Each band spans from its edge down to the previous edge, so edges must rise: edges 20
		// and 50 fill rows 188-207 and 158-187.
		for (int band = 0; band < colorBands.length; band += 2) {
			graphics.setColor(colorBands[band + 1]);
			graphics.fillRect(0, 208 - colorBands[band], 176, colorBands[band] - prevEdge);
			prevEdge = colorBands[band];
		}
		graphics.drawImage(catapultBgImage, 0, 208 - bandShift, Graphics.BOTTOM | Graphics.LEFT);
		drawPathDots(graphics);
		drawCatapults(graphics);
		drawVases(graphics);
		drawCursor(graphics);
		if (shotTimer == 0) {
			catapultAthleteSprites.drawFrame(graphics, 0, gameClock, 176, 208, true);
		} else if (-1 == catapultAthleteSprites.drawSequenceTimed(graphics, 0, shotTimer, 176, 208, (byte) 0, false)) {
			shotTimer = -1;
		}
		hudFont.draw(graphics,
				new StringBuffer().append(eventResults[3]).append("/")
						.append(ScaledConstants.vaseCounts[difficulty]).toString(),
				10, 198, Graphics.BOTTOM | Graphics.LEFT);
	}

	private static void drawSky(Graphics graphics) {
		int prevEdge = 0;
		for (int band = 0; band < colorBands.length; band += 2) {
			graphics.setColor(colorBands[band + 1]);
			graphics.fillRect(0, 208 - colorBands[band], 176, colorBands[band] - prevEdge);
			prevEdge = colorBands[band];
		}
	}

	private static void drawWinScreen(Graphics graphics) {
		int horizon = 208 - bgHeight;
		int[] bandHeights = new int[1];
		bandHeights[0] = horizon * 24 / 42;
		int bandTop = 208 - horizon * 42 / 42;
		drawSky(graphics);
		drawRidge(graphics, 208 - colorBands[0], 208 - colorBands[2], bandTop);
		drawRidgeLine(graphics, 208 - colorBands[0]);
		drawRidgeLine(graphics, 208 - colorBands[6]);
		drawRidgeLine(graphics, 208 - colorBands[4]);
		drawRidgeLine(graphics, 208 - colorBands[2]);
		drawAthletes(graphics, bandHeights, bandTop, 208 - colorBands[0], false);
		graphics.setColor(0);
		// Black bars over the top and bottom 48 rows leave 112 visible rows in the middle.
		graphics.fillRect(0, 0, 176, 48);
		graphics.fillRect(0, 160, 176, 48);
		if (subState == 2) {
			winSprite.drawParts(graphics, 0, 88, bannerOffset, (byte) 0);
		} else if (subState == 3) {
			winSprite.drawSequence(graphics, indexOf(ranking, 3), phaseTime, 88, bannerOffset, (byte) 0);
		}
	}

	private static void drawJavelinView(Graphics graphics) {
		int horizon = 208 - bgHeight;
		int[] bandHeights = new int[1];
		bandHeights[0] = horizon * 24 / 42;
		int bandShift = 42 * horizon / 42;
		drawSky(graphics);
		graphics.drawImage(bgImage, 0, 208 - bandShift, Graphics.BOTTOM | Graphics.LEFT);
		int baseY = 208 - colorBands[0];
		int bottomRowY = 208 - colorBands[6];
		int shiftedY = 208 - bandShift;
		int edgeX = interpolate(segments[segments.length - 2] + scrollX >> 10, baseY, 88, shiftedY, bottomRowY);
		graphics.setColor(1292580);
		fillRightEdge(graphics, edgeX, bottomRowY, segments[segments.length - 2] + scrollX >> 10, baseY);
		graphics.setColor(1426725);
		graphics.fillRect(0, 208 - colorBands[4], 176, colorBands[4] - colorBands[2]);
		drawRidgeLine(graphics, 208 - colorBands[4]);
		drawRidgeLine(graphics, 208 - colorBands[6]);
		drawTrackObjects(graphics, baseY, shiftedY);
		int midOffset = colorBands[4] - colorBands[2] >> 1;
		for (int cell = 0; cell < fencePositions.length; cell++) {
			int rowY = 208 - colorBands[4] + midOffset;
			int drawX;
			// Fence posts projected past the right screen edge at x 176 are skipped.
			if ((drawX = interpolate(fencePositions[cell] + scrollX >> 10, baseY, 88, shiftedY, rowY)) < 176) {
				graphics.drawImage(fence, drawX, rowY, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		drawRidge(graphics, 208 - colorBands[0], 208 - colorBands[2], shiftedY);
		drawRidgeLine(graphics, 208 - colorBands[0]);
		drawRidgeLine(graphics, 208 - colorBands[2]);
		drawMarkers(graphics, 208 - colorBands[0], 208 - colorBands[2], shiftedY);
		drawAthletes(graphics, bandHeights, shiftedY, baseY, false);
		drawJavelin(graphics);
		if (throwPower >= 0 && subState == 3 && phaseTime < 2000) {
			// throwPower is a fraction of 1024 of the part width. With throwPower 512 and a 100-pixel
			// part, the marker sits 50 pixels from the part's left edge.
			int offset = throwPower * angleSprite.getPartWidth(0) / 1024;
			if (throwPower == 924) {
				angleSprite.drawParts(graphics, 11, 88, 60, (byte) 0);
				angleSprite.drawSequenceTimed(graphics, 2, phaseTime,
						88 - (angleSprite.getPartWidth(0) >> 1) + offset, 60, (byte) 0, false);
			} else {
				angleSprite.drawParts(graphics, 0, 88, 60, (byte) 0);
				graphics.setColor(0);
				graphics.fillRect(88 - (angleSprite.getPartWidth(0) >> 1) + offset, 55, 1, 10);
				angleSprite.drawSequence(graphics, 1, phaseTime,
						88 - (angleSprite.getPartWidth(0) >> 1) + offset, 60, (byte) 0);
			}
		}
		drawDistanceLabels(graphics, 208 - colorBands[0], 208 - colorBands[0], shiftedY);
		drawRidgeLabels(graphics, 208 - colorBands[0], 208 - colorBands[0], shiftedY);
	}

	private static void drawSwimmingView(Graphics graphics) {
		int horizon = 208 - bgHeight;
		int[] bandHeights = new int[4];
		bandHeights[0] = horizon * 19 / 48;
		bandHeights[1] = horizon * 27 / 48;
		bandHeights[2] = horizon * 33 / 48;
		bandHeights[3] = horizon * 37 / 48;
		int bandShift = 48 * horizon / 48;
		int prevEdge = 0;
		for (int stripe = 4; stripe < colorBands.length - 2; stripe += 2) {
			graphics.setColor(colorBands[stripe + 1]);
			graphics.fillRect(0, 208 - colorBands[stripe], 176, colorBands[stripe] - prevEdge);
			if (stripe == 4) {
				int capH = 3 * horizon / 48;
				graphics.setColor(234407);
				graphics.fillRect(0, 208 - colorBands[stripe], 176, capH);
			}
			prevEdge = colorBands[stripe];
		}
		if (subState == 11 && phaseTime % 400 >= 200) {
			int flashY = 208 - bandHeights[0];
			int flashH = bandHeights[0] - colorBands[0];
			graphics.setColor(2237183);
			graphics.fillRect(0, flashY, 176, flashH);
		}
		graphics.setColor(colorBands[1]);
		graphics.fillRect(0, 208 - colorBands[2], 176, colorBands[2]);
		// Only band values 0 to 2 pass the test, so lines are drawn for bandHeights[2], [1] and
		// [0], and bandHeights[3] never gets one.
		for (int band = 0; band < 4; band++) {
			if (band + 1 > 0 && 3 - (band + 1) >= 0) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 208 - bandHeights[3 - (band + 1)] - 1, 176, 1);
				graphics.setColor(13421772);
				graphics.fillRect(0, 208 - bandHeights[3 - (band + 1)], 176, 1);
				graphics.setColor(39079);
				graphics.fillRect(0, 208 - bandHeights[3 - (band + 1)] + 1, 176, 1);
			}
		}
		int baseY = 208 - colorBands[0];
		int shiftedY = 208 - bandShift;
		int midY = 208 - colorBands[2];
		int topY = 208 - colorBands[4];
		int leftMidX = interpolate(scrollX >> 10, baseY, 88, shiftedY, midY);
		int leftTopX = interpolate(leftMidX, midY, 88, shiftedY, topY);
		int lowY = 208 - colorBands[10];
		int backdropX = interpolate(scrollX >> 10, baseY, 88, shiftedY, lowY);
		graphics.setColor(colorBands[1]);
		fillLeftEdge(graphics, leftTopX, topY, leftMidX, midY);
		graphics.setColor(colorBands[3]);
		int rightMidX;
		fillRightEdge(graphics, interpolate(
				rightMidX = interpolate(segments[segments.length - 2] + scrollX >> 10, 208 - colorBands[0],
						88, shiftedY, midY),
				midY, 88, shiftedY, topY), topY, rightMidX, midY);
		drawScrollingImage(graphics, poolBgImage, backdropX, lowY);
		drawSprites(graphics, baseY, shiftedY);
		for (int band = 0; band < 4; band++) {
			if (band + 1 > 0 && 3 - (band + 1) >= 0) {
				drawFinishMarks(graphics, bandHeights, baseY, shiftedY, 3 - (band + 1));
			}
		}
		drawRidgeBars(graphics, baseY, shiftedY, topY);
		for (int lane = 0; lane < 4; lane++) {
			drawAthlete(graphics, bandHeights, shiftedY, baseY, lane * 6);
			// The clip is reset after each entry so that later drawing is not cut by any clip
			// drawAthlete leaves behind.
			graphics.setClip(0, 0, 176, 208);
			if (lane + 1 > 0 && 3 - (lane + 1) >= 0) {
				drawPosts(graphics, bandHeights, baseY, shiftedY, 3 - (lane + 1));
			}
		}
		drawRidgeLabels(graphics, 208 - colorBands[0], 208 - (colorBands[0] >> 1), shiftedY);
		int[] distanceLeft = new int[4];
		// athleteState holds six ints per racer, for up to four racers. A racer not yet on its
		// second lap gets twice the track length added. When field 3 is positive, position counts
		// as track length plus the distance left.
		for (int racer = 0; racer < athleteState.length; racer += 6) {
			if (distanceLeft[racer / 6] == 0) {
				int toFarEnd = segments[segments.length - 2] - athleteState[racer + 0];
				int toStart = athleteState[racer + 0];
				int secondLap = 0;
				if (!finished[racer / 6]) {
					secondLap = segments[segments.length - 2] << 1;
				}
				int posPart;
				if (athleteState[racer + 3] > 0) {
					posPart = toFarEnd + segments[segments.length - 2];
				} else {
					posPart = toStart;
				}
				distanceLeft[racer / 6] = secondLap + posPart;
			}
		}
		int place = 1;
		// The player is racer 3. Place is one plus the number of racers with a smaller value, so
		// ties do not push the player down.
		for (int other = 0; other < 3; other++) {
			if (distanceLeft[3] > distanceLeft[other]) place++;
		}
		// Exceptions from drawing the HUD text are dropped so the frame still completes.
		try {
			hudFont.draw(graphics, new StringBuffer().append("POS ").append(place).append("/4").toString(),
					0, 10, Graphics.LEFT | Graphics.VCENTER);
			hudFont.draw(graphics,
					new StringBuffer().append("LAP ").append(finished[3] ? 2 : 1).append("/2").toString(),
					0, 198, Graphics.LEFT | Graphics.VCENTER);
		} catch (Exception ex) {
		}
	}

	private static int rowHeight() {
		return font.height + 9 + menuSprites.getPartHeight(5);
	}

	private static void drawRowBar(Graphics graphics, boolean highlight, int y) {
		int firstSprite = 5;
		int otherSprite = 4;
		if (highlight) {
			firstSprite = 1; otherSprite = 0;
		}
		// When highlighted, the row blinks: it is shown only in the second half of each 600 ms
		// cycle.
		if (!highlight || gameClock % 600 > 300) {
			menuSprites.drawParts(graphics, firstSprite, 173, y, (byte) 0);
			int partX = 173;
			// Parts are tiled leftward from x 173 until x goes negative, which ends the loop only
			// if part 4 has a positive width.
			while (true) {
				if (partX < 0) return;
				menuSprites.drawParts(graphics, otherSprite, partX, y, (byte) 0);
				partX = partX - menuSprites.getPartWidth(4);
			}
		}
	}

	private static int drawNameRow(Graphics graphics, int place, boolean isCurrent, int athleteIndex, int y) {
		font.setColourIndex(isCurrent ? 0 : 1);
		font.draw(graphics, new StringBuffer().append(place + 1).append(". ").append(texts[54 + athleteIndex]).toString(), 0, y, Graphics.LEFT | Graphics.TOP);
		int nextY = y + (font.height + 3 + (menuSprites.getPartHeight(5) >> 1));
		drawRowBar(graphics, isCurrent, nextY);
		return nextY;
	}

	private static void drawStandingRow(Graphics graphics, int place, int y, boolean isCurrent, int index) {
		int rowY = drawNameRow(graphics, place, isCurrent, index, y + 3);
		font.draw(graphics, "" + eventPoints[index], 2, rowY, Graphics.LEFT | Graphics.VCENTER);
		if (stage == 3) {
			font.draw(graphics,
					new StringBuffer().append(eventResults[index] / 1000).append(",").append(formatTwoDigits(eventResults[index] % 1000)).toString(),
					168, rowY, Graphics.RIGHT | Graphics.VCENTER);
		} else if (stage == 4) {
			font.draw(graphics, "" + eventResults[index], 168, rowY, Graphics.RIGHT | Graphics.VCENTER);
		} else {
			font.draw(graphics, formatTime(eventResults[index]), 168, rowY, Graphics.RIGHT | Graphics.VCENTER);
		}
	}

	private static void drawStandingEntry(Graphics graphics, int index, int y, boolean isCurrent) {
		int textY = y + 3;
		font.draw(graphics, new StringBuffer().append(recordRows[index].place).append(". ").append(recordRows[index].name).toString(), 0, textY, Graphics.LEFT | Graphics.TOP);
		int nextY = textY + (font.height + 3 + (menuSprites.getPartHeight(5) >> 1));
		drawRowBar(graphics, isCurrent, nextY);
		font.draw(graphics, "" + recordRows[index].code, 2, nextY, Graphics.LEFT | Graphics.VCENTER);
		font.draw(graphics, "" + recordRows[index].points, 168, nextY, Graphics.RIGHT | Graphics.VCENTER);
	}

	private static void drawTotalRow(Graphics graphics, int place, int y, boolean isCurrent, int index) {
		int rowY = drawNameRow(graphics, place, isCurrent, index, y + 3);
		font.draw(graphics, "" + totalPoints[index], 29, rowY, Graphics.LEFT | Graphics.VCENTER);
	}

	/**
	 * Fills {@link #ranking} with the indices of the given values in ascending order of value.
	 */
	private static void sortIndices(int[] values) {
		int[] sorted = new int[4];
		int[] order = new int[4];
		for (int i = 0; i < values.length; i++) {
			sorted[i] = values[i];
			order[i] = i;
		}
		for (int i = 0; i < values.length; i++) {
			for (int j = i; j < values.length; j++) {
				if (sorted[i] > sorted[j]) {
					int value = sorted[i];
					sorted[i] = sorted[j];
					sorted[j] = value;
					int index = order[i];
					order[i] = order[j];
					order[j] = index;
				}
			}
		}
		ranking = new int[4];
		for (int i = 0; i < ranking.length; i++) {
			ranking[i] = -1;
		}
		// ranking ends up as the order array itself, which replaces the array filled with -1 just
		// above.
		ranking = order;
	}

	/**
	 * Returns the first matching slot, or -1 when the value is absent. After sortIndices on four
	 * values, ranking holds each of 0..3, so every lookup below finds a slot.
	 */
	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Advances the game by one 40 ms frame.
	 */
	private void tickGame() {
		phaseTime += 40;
		gameClock += 40;
		// restart the menu music once the track has had time to finish
		if (Mid.soundEnabled && screenState == 1 && subState == 0 && System.currentTimeMillis() - lastSoundTime > 26000L) {
			playMusic(menuMusicId);
		}
		// A negative idleTicks keeps the hint timer stopped.
		if (idleTicks >= 0) {
			idleTicks += 40;
		}
		processQueuedKeys();
		tick: switch (screenState) {
			case 0:
				tickIntro();
				return;
			case 1:
				if (subState == 2 && advance()) {
					subState = 0;
				}
				slideMenuIn();
				return;
			case 2:
				SoundPlayer.getInstance().stop(menuMusicId);
				switch (subState) {
					case 0:
						// The flag is held while assets load and cleared before the board is
						// shown.
						loading = true;
						loadStage = 25;
						loadTicks = 0;
						resetMatch();
						switch (stage) {
							case 1:
								loadStartFinishAssets();
								loadRaceAssets();
								scrollX = -segments[segments.length - 2];
								break;
							case 2:
								loadStartFinishAssets();
								eventResults = new int[4];
								ranking = new int[4];
								initSwimming();
								scrollX = -segments[segments.length - 2];
								break;
							case 3:
								// Results reset only on the first of the three attempts. Slots
								// left at -1 are filled with generated results on the results
								// screen.
								if (attemptIndex == 0) {
									eventResults = new int[4];
									for (int i = 0; i < eventResults.length; i++) {
										eventResults[i] = -1;
									}
								}
								ranking = new int[4];
								markHits = 0;
								markMisses = 0;
								loadStartFinishAssets();
								initJavelin();
								scrollX = -segments[segments.length - 2];
								break;
							case 4:
								eventResults = new int[4];
								ranking = new int[4];
								loadStartFinishAssets();
								initCatapult();
								break;
							default:
								break;
						}
						loading = false;
						screenState = 2;
						// The flow is 0 then 10 (wait for advance), then 1 (camera pan), then 11
						// (2000 ms hold), then 2, then 3.
						subState = 10;
						initBoard(false);
						return;
					case 1:
						{
							updateParticles();
							eventTime = 0;
							byte newSubState;
							switch (stage) {
								case 1:
									// Positions use 10 fractional bits (they are shifted right by
									// 10 elsewhere), so 40960 pans 40 whole units per frame.
									scrollX += 40960;
									if (scrollX >= 51200 - athleteState[18]) {
										scrollX = 51200 - athleteState[18];
										// Athlete records are six ints wide. Index 18 is the first
										// field of the fourth record, and i / 6 is the athlete
										// number.
										for (int i = 0; i < athleteState.length; i += 6) {
											athleteState[i + 4] = 1;
											athleteState[i + 5] = 0;
										}
										newSubState = 11;
										break;
									}
									return;
								case 2:
									scrollX += 40960;
									if (scrollX >= 88 - athleteState[18]) {
										scrollX = 88 - athleteState[18];
										for (int i = 0; i < athleteState.length; i += 6) {
											athleteState[i + 4] = 1;
											athleteState[i + 5] = 0;
										}
										newSubState = 11;
										break;
									}
									return;
								case 3:
									scrollX += 40960;
									if (scrollX >= 90112 - athleteState[0]) {
										scrollX = 90112 - athleteState[0];
										newSubState = 11;
										break;
									}
									return;
								case 4:
									newSubState = 2;
									break;
								default:
									return;
							}
							subState = newSubState;
							phaseTime = 0;
							return;
						}
					case 2:
						{
							updateParticles();
							int base;
							int index;
							switch (stage) {
								case 1:
									updateRacers(18);
									base = 51200;
									index = 18;
									break;
								case 2:
									base = 90112;
									index = 18;
									break;
								case 3:
									base = 90112;
									index = 0;
									break;
								default:
									return;
							}
							// The camera is kept at a fixed offset from the followed athlete's
							// position.
							scrollX = base - athleteState[index];
							return;
						}
					case 3:
						updateParticles();
						eventTime += 40;
						switch (stage) {
							case 1:
								updateRacers(18);
								scrollX = 51200 - athleteState[18];
								break tick;
							case 2:
								updateSwimmers();
								scrollX = 90112 - athleteState[18];
								break tick;
							case 3:
								updateRacers(0);
								// Power rises each frame until the cap of 924. Reaching the cap
								// locks it, sets the athlete's fields 4 and 5 to 10 and 0, and
								// restarts phaseTime.
								if (throwPower >= 0 && !powerLocked) {
									throwPower += powerSpeeds[difficulty];
									if (throwPower >= 924) {
										throwPower = 924;
										athleteState[5] = 0;
										athleteState[4] = 10;
										phaseTime = 0;
										powerLocked = true;
									}
								}
								if (autoMode != 0) {
									javelinAngle++;
								}
								if (javelinReleased) {
									javelinX += (int) (cosine(javelinAngle) * javelinSpeed);
									javelinY += (int) (sine(javelinAngle) * javelinSpeed);
								}
								if (athleteState[4] != 8) {
									scrollX = 90112 - athleteState[0];
								}
								if (isFinished() && javelinX > 512000) {
									// For bgHeight 0 this is 24 * 208 / 42 = 118. The
									// subtraction on the next line binds before the shift, so
									// margin is half the difference.
									int groundSpan = 24 * (208 - bgHeight) / 42;
									int margin = groundSpan - colorBands[0] >> 1;
									int groundY = 208 - groundSpan + margin;
									flightX = 90112 - (int) (cosine(30) * 200L);
									flightY = (groundY << 10) - (int) (sine(30) * 200L);
									// Assumes segments.length / 2 is not 3, because the division
									// by divisor would then be by zero.
									int divisor = segments.length / 2 - 3;
									int hits = markHits - markMisses;
									int bonus = ScaledConstants.javelinResultRanges[difficulty * 2 + 1] * hits / divisor;
									int result;
									// A result under 10000, or at most one net hit, is replaced by
									// randomInt(10000, 12000).
									if ((result = throwPower * bonus / 1000 + randomInt(0, 999)) < 10000 || hits <= 1) {
										result = randomInt(10000, 12000);
									}
									throwDistance = result;
									javelinAngle = 30;
									javelinSpeed = 15;
									subState = 9;
									break tick;
								}
								break;
							case 4:
								updateCatapultEvent();
								break;
							default:
								break;
						}
						return;
					case 6:
						eventTime += 40;
						updateParticles();
						finishImageY += 20;
						if (finishImageY > 104) {
							finishImageY = 104;
						}
						switch (stage) {
							case 1:
								updateRacers(18);
								if (phaseTime > 6000) {
									break;
								}
								break tick;
							case 2:
								updateSwimmers();
								if (phaseTime > 6000) {
									break;
								}
								break tick;
							case 4:
								updateCatapultEvent();
								if (phaseTime > 6000) {
									break;
								}
								break tick;
							default:
								break tick;
						}
						changePage((byte) 3, (byte) 0);
						break;
					case 9:
						{
							// The product is taken in long so that throwDistance * distanceMarkSpacing
							// cannot overflow int before the divide.
							int targetOffset = (int) ((long) throwDistance * distanceMarkSpacing / 10000L);
							// Until the target scroll is reached, the camera steps back 20480 per
							// frame (see the end of this case). After that it is clamped and the
							// object is flown.
							if (scrollX <= 90112 - segments[segments.length - 2] - targetOffset && javelinReleased && javelinY < 300) {
								scrollX = 90112 - segments[segments.length - 2] - targetOffset;
								int groundSpan = 24 * (208 - bgHeight) / 42;
								int margin = groundSpan - colorBands[0] >> 1;
								// The shift applies to the whole sum. The object keeps moving
								// while its projected height stays above the ground line.
								if (flightY + sine(javelinAngle) * 40L >> 10 < 208 - groundSpan + margin) {
									flightX += (int) (cosine(javelinAngle) * javelinSpeed);
									flightY += (int) (sine(javelinAngle) * javelinSpeed);
									phaseTime = 0;
									if (attemptIndex == 3) {
										playSound(finishSoundId);
										break;
									}
								} else {
									// Records the distance only once per attempt, even though this
									// branch runs on every frame until the hold ends.
									if (!distanceRecorded) {
										distanceRecorded = true;
										attemptDistances[attemptIndex] = throwDistance;
									}
									finishImageY += 20;
									if (finishImageY > 104) {
										finishImageY = 104;
									}
									// After 2000 ms on the ground, eventResults[3] keeps the longest
									// distance so far. The third attempt resets the counter and
									// moves to state 3.
									if (phaseTime > 2000) {
										attemptIndex++;
										if (throwDistance > eventResults[3]) {
											eventResults[3] = throwDistance;
										}
										byte newState;
										if (attemptIndex >= 3) {
											attemptIndex = 0;
											newState = 3;
										} else {
											newState = 2;
										}
										changePage(newState, (byte) 0);
									}
								}
								return;
							}
							scrollX -= 20480;
							return;
						}
					case 10:
						if (advance()) {
							subState = 1;
							screenState = 2;
							return;
						}
						break;
					case 11:
						{
							updateParticles();
							int base;
							int index;
							if (stage != 1) {
								base = 90112;
								index = 0;
							} else {
								base = 51200;
								index = 18;
							}
							scrollX = base - athleteState[index];
							if (phaseTime > 2000) {
								phaseTime = 0;
								subState = 2;
								return;
							}
							break;
						}
					default:
						break;
				}
				break;
			case 3:
				switch (subState) {
					case 0:
						releaseAll(false);
						switch (stage) {
							case 1:
								for (int i = 0; i < athleteState.length; i += 6) {
									// A zero time means the athlete did not finish, so a time is
									// built from eventTime plus a penalty.
									if (eventResults[i / 6] == 0) {
										// 180224 is 176 shifted left by 10, the same scale as the
										// / 176 in event 2. Each 176 units still to go adds 1000
										// to the time. For example, 352 units left gives a penalty
										// of 2000.
										int penalty = 1000 * (segments[segments.length - 2] - athleteState[i]) / 180224;
										eventResults[i / 6] = eventTime + penalty;
									}
								}
								sortIndices(eventResults);
								eventPoints = new int[4];
								for (int i = 0; i < eventPoints.length; i++) {
									// eventPoints[i] is read from placePoints at athlete i's
									// rank, where rank 0 is the lowest time.
									eventPoints[i] = ScaledConstants.placePoints[indexOf(ranking, i)];
								}
								break;
							case 2:
								for (int i = 0; i < athleteState.length; i += 6) {
									if (eventResults[i / 6] == 0) {
										int remaining = segments[segments.length - 2] - athleteState[i] >> 10;
										int penalty = 1000 * (athleteState[i] >> 10) / 176;
										if (finished[i / 6]) {
											penalty += 1000 * (segments[segments.length - 2] >> 10) / 176;
										}
										if (athleteState[i + 3] > 0) {
											penalty += 1000 * remaining / 176;
										}
										eventResults[i / 6] = eventTime + penalty;
									}
								}
								sortIndices(eventResults);
								eventPoints = new int[4];
								for (int i = 0; i < eventPoints.length; i++) {
									eventPoints[i] = ScaledConstants.placePoints[indexOf(ranking, i)];
								}
								break;
							case 3:
								eventPoints = new int[4];
								ranking = new int[4];
								if (difficulty == 2) {
									for (int i = 0; i < eventPoints.length; i++) {
										// Slots still at -1 get a generated result. On difficulty
										// 2 the upper bound is fixed at 83000 instead of coming
										// from javelinResultRanges.
										if (eventResults[i] == -1) {
											eventResults[i] = randomInt(ScaledConstants.javelinResultRanges[difficulty * 2], 83000);
										}
									}
								} else {
									for (int i = 0; i < eventPoints.length; i++) {
										if (eventResults[i] == -1) {
											eventResults[i] = randomInt(ScaledConstants.javelinResultRanges[difficulty * 2],
													ScaledConstants.javelinResultRanges[difficulty * 2 + 1]);
										}
									}
								}
								sortIndices(eventResults);
								eventPoints = new int[4];
								// highest result ranks first
								for (int i = 0; i < ranking.length >> 1; i++) {
									int swap = ranking[ranking.length - i - 1];
									ranking[ranking.length - i - 1] = ranking[i];
									ranking[i] = swap;
								}
								try {
									for (int i = 0; i < eventPoints.length; i++) {
										eventPoints[i] = ScaledConstants.placePoints[indexOf(ranking, i)];
									}
									break;
								} catch (Exception e) {
									System.out.println("Error");
									break;
								}
							case 4:
								{
									eventPoints = new int[4];
									ranking = new int[4];
									for (int i = 0; i < eventPoints.length; i++) {
										if (eventResults[i] == -1) {
											// The width of the span between the two catapultHitPercents
											// percentages of vaseCounts[difficulty]. Generated
											// values start at lowest.
											int range = -(ScaledConstants.vaseCounts[difficulty] * ScaledConstants.catapultHitPercents[difficulty * 2] / 100)
													+ ScaledConstants.vaseCounts[difficulty] * ScaledConstants.catapultHitPercents[difficulty * 2 + 1] / 100;
											int start = randomInt(0, range);
											int lowest = ScaledConstants.vaseCounts[difficulty] * ScaledConstants.catapultHitPercents[difficulty * 2] / 100;
											int candidate = 0;
											// pick a value that no other competitor already has
											for (int step = 0; step < range && ((candidate = lowest + (start + step) % range)
													== eventResults[(i + 1) % eventPoints.length] || candidate == eventResults[(i + 2) % eventPoints.length]
													|| candidate == eventResults[(i + 3) % eventPoints.length]); step++) {}
											eventResults[i] = candidate;
										}
									}
									sortIndices(eventResults);
									for (int i = 0; i < ranking.length >> 1; i++) {
										int swap = ranking[ranking.length - i - 1];
										ranking[ranking.length - i - 1] = ranking[i];
										ranking[i] = swap;
									}
									eventPoints = new int[4];
									try {
										for (int i = 0; i < eventPoints.length; i++) {
											eventPoints[i] = ScaledConstants.placePoints[indexOf(ranking, i)];
										}
										break;
									} catch (Exception e) {
										System.out.println("Error");
										break;
									}
								}
							default:
								break;
						}
						setupList(new int[]{5, topBarImage.getHeight() + 3, 166, 208 - topBarImage.getHeight() - 6 - bottomBarImage.getHeight()}, 4, rowHeight(),
								0, false, 1, false);
						initBoard(false);
						subState = 2;
						break;
					case 3:
						{
							// Accumulates the points for this event onto the running totals.
							// Sorting and then reversing puts the highest total first.
							for (int i = 0; i < totalPoints.length; i++) {
								totalPoints[i] += eventPoints[i];
							}
							sortIndices(totalPoints);
							for (int i = 0; i < ranking.length >> 1; i++) {
								int swap = ranking[ranking.length - i - 1];
								ranking[ranking.length - i - 1] = ranking[i];
								ranking[i] = swap;
							}
							int[] rowHeights = {rowHeight(), rowHeight(), rowHeight(), rowHeight()};
							setupList(new int[]{5, topBarImage.getHeight() + 3, 166, 208 - topBarImage.getHeight() - 6 - bottomBarImage.getHeight()}, rowHeights,
									0, false, 1, false);
							initBoard(false);
							subState = 5;
							break;
						}
					default:
						break;
				}
				// advance() decides when the shown board is done, and then the substate steps back
				// by one.
				if (subState == 2 && advance()) {
					subState = 1;
				}
				if (subState == 5 && advance()) {
					subState = 4;
				}
				// heldDirection 1 and 2 map to moveSelection(1) and moveSelection(0).
				if (heldDirection == 1) {
					moveSelection(1);
					return;
				}
				if (heldDirection == 2) {
					moveSelection(0);
					return;
				}
				break;
			case 4:
				if (advance()) {
					// The state pair staged in nextState and nextSubState takes effect only
					// after the transition completes.
					subState = nextSubState;
					screenState = nextState;
					initBoard(false);
					return;
				}
				break;
			case 5:
				{
					initBoard(false);
					// Message text 50 + stage - 1, so events 1..4 use texts 50..53.
					MessageScreen.showModal(0, 1, texts[50 + stage - 1].toCharArray(), texts[28].toCharArray(), font, this, 1);
					changePage((byte) 2, (byte) 0);
					return;
				}
			case 7:
				eventTime += 40;
				switch (subState) {
					case 0:
						initWinScreen();
						initBoard(false);
						subState = 4;
						playSound(endMusicId);
						phaseTime = 0;
						eventTime = 0;
						break tick;
					case 1:
						advanceRacer(0);
						scrollX = 90112 - athleteState[0];
						if (phaseTime > 2000) {
							// The podium rises only if slot 3 of ranking does not hold athlete 3.
							// Otherwise the view holds until 5000 ms and switches to substate 5.
							if (ranking[3] == 3) {
								if (phaseTime > 5000) {
									subState = 5;
									athleteState[4] = 4;
									break tick;
								}
								break;
							}
							subState = 2;
							break tick;
						}
						break;
					case 2:
						advanceRacer(0);
						scrollX = 90112 - athleteState[0];
						// bannerOffset climbs by 10 per frame and is clamped at 0, which ends the
						// rise.
						bannerOffset += 10;
						if (bannerOffset >= 0) {
							bannerOffset = 0;
							phaseTime = 0;
							subState = 3;
							break tick;
						}
						break;
					case 3:
					case 5:
						advanceRacer(0);
						athleteState[5] += 40;
						scrollX = 90112 - athleteState[0];
						break tick;
					case 4:
						advanceRacer(0);
						scrollX = 90112 - athleteState[0];
						if (advance()) {
							subState = 1;
							phaseTime = 0;
						}
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	/**
	 * Cosine from the sine table.
	 * @param angle the angle in degrees
	 * @return the scaled cosine of the angle
	 */
	private static long cosine(final int angle) {
		// cos(a) = sin(a + 90). For example, cosine(30) reads sine(120), which is sineTable[60].
		return sine(angle + 90);
	}

	/**
	 * Sine of an angle, read from the quarter-wave table using its symmetries.
	 * @param angle the angle in degrees
	 * @return the scaled sine of the angle
	 */
	private static long sine(final int angle) {
		// Java's % keeps the sign, so negative angles are shifted up by 360, giving 0..359. Each
		// quadrant is then folded onto 0..90. For example, 210 reads -sineTable[30] and 300 reads
		// -sineTable[60]. The table therefore needs entries 0 through 90.
		int actualAngle = angle % 360;
		int sign = 1;
		if(actualAngle < 0) actualAngle = 360 + actualAngle;
		if((actualAngle > 360) || (actualAngle < 0)) {
			System.out.println("Funci\u00f3n seno incorrecta->");
		}
		if((actualAngle > 90) && (actualAngle <= 180)) {
			sign = 1;
			actualAngle = (180 - actualAngle);
		}
		else if((actualAngle > 180) && (actualAngle <= 270)) {
			sign = -1;
			actualAngle = (actualAngle - 180);
		}
		else if((actualAngle > 270) && (actualAngle <= 360)) {
			actualAngle = (360 - actualAngle);
			sign = -1;
		}
		return sign * sineTable[actualAngle];
	}

	/**
	 * Restarts the step timer and moves the intro on by the given number of steps, which lets
	 * callers skip steps.
	 */
	private static void advanceIntro(final int steps) {
		introStepTime = gameClock;
		introStep += steps;
	}

	/**
	 * Runs the steps of the intro sequence each frame.
	 */
	private void tickIntro() {
		switch (introStep) {
			case 0:
				loadSplashImages();
				advanceIntro(1);
				return;
			case 1:
				// Without fullIntro, step 2 is skipped.
				if (introPainted && gameClock - introStepTime > 1000L) {
					if (Mid.fullIntro) {
						advanceIntro(1);
						return;
					}
					advanceIntro(2);
					return;
				}
				break;
			case 2:
				// 1802 is about 1.76 units per frame with 10 fractional bits. The step ends only
				// when the counter passes both scroll limits.
				flashTimer += 1802;
				if (flashTimer >> 10 > secondLogoX && flashTimer >> 10 > secondLogoY) {
					advanceIntro(1);
					flashTimer = 0;
					return;
				}
				break;
			case 3:
				// The counter counts to 8, one every 100 ms. Without fullIntro, steps 4 and 5 are
				// skipped by jumping to 6.
				if (introPainted && gameClock - introStepTime > 100L && flashTimer < 8) {
					flashTimer++;
					introStepTime = gameClock;
				}
				if (Mid.fullIntro) {
					if (flashTimer >= 8 && gameClock - introStepTime > 1000L) {
						advanceIntro(1);
						return;
					}
					break;
				}
				if (flashTimer >= 8) {
					advanceIntro(3);
					return;
				}
				break;
			case 4:
				if (introPainted && gameClock - introStepTime > 100L) {
					advanceIntro(1);
					return;
				}
				break;
			case 5:
				if (introPainted && gameClock - introStepTime > 100L) {
					advanceIntro(1);
					return;
				}
				break;
			case 6:
				if (introPainted && gameClock - introStepTime > 1000L) {
					advanceIntro(1);
					return;
				}
				break;
			case 7:
				{
					loadStripImage();
					loadMenuImages();
					byte page;
					// A savedLanguage of -1 means none has been chosen. It is set to 0 and page 3
					// is opened instead of page 4.
					if (Mid.savedLanguage != -1) {
						loadLanguage(Mid.savedLanguage);
						releaseSplashImages();
						page = 4;
					} else {
						Mid.savedLanguage = 0;
						loadLanguage(Mid.savedLanguage);
						releaseSplashImages();
						page = 3;
					}
					openPage(page, (byte) 1);
					screenState = 8;
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Slides the menu back into place.
	 */
	private static void slideMenuIn() {
		// From -100 the offset goes -85, -70, ..., -10 and then 5 for one frame, before snapping
		// to 0.
		rowSlide = (rowSlide < 0)? (rowSlide + 15) : 0;
	}

	/**
	 * Resets selection and scroll and sets rowSlide to -100, so the new page slides in through
	 * slideMenuIn.
	 */
	public final void openPage(final byte page, final byte flags) {
		// flag 4 keeps the current page so it can be returned to
		if((flags & 4) == 4)
			pushPage();
		else
			pageStackTop = -1;
		rowSlide = -100;
		selectedRow = 0;
		firstVisible = 0;
		pageId = page;
		currentPage = pageTable[page];
		pageFlags = flags;
		layoutPage();
	}

	private void popPage() {
		rowSlide = -100;
		// Unpacks the position saved by pushPage: the high nibble is the first visible row and the
		// low nibble is the selection.
		firstVisible = savedPagePositions[pageStackTop] >> 4;
		selectedRow = savedPagePositions[pageStackTop] & 0xf;
		pageId = savedPageIds[pageStackTop];
		currentPage = pageTable[savedPageIds[pageStackTop]];
		pageFlags = savedPageFlags[pageStackTop];
		layoutPage();
		pageStackTop--;
	}

	private void layoutPage() {
		// The row pitch is an item height plus rowGap. The menu block has no gap after its
		// last row and is centred in the space between the bars.
		final int availableHeight = 178 - topBarImage.getHeight() - bottomBarImage.getHeight();
		visibleRowCount = availableHeight / (menuSprites.getPartHeight(4) + rowGap);
		if(visibleRowCount > currentPage.length)
			visibleRowCount = currentPage.length;
		final int menuHeight = visibleRowCount * (menuSprites.getPartHeight(4) + rowGap) - rowGap;
		menuTopY = 15 + topBarImage.getHeight() + ((availableHeight - menuHeight) >> 1);
		updateVisibleRange();
	}

	private void pushPage() {
		pageStackTop++;
		savedPageIds[pageStackTop] = pageId;
		savedPageFlags[pageStackTop] = pageFlags;
		// first visible row in the high nibble, selection in the low nibble
		savedPagePositions[pageStackTop] = (byte) (firstVisible << 4);
		// & binds before |, so only the low four bits of selection are merged in.
		savedPagePositions[pageStackTop] = (byte) (savedPagePositions[pageStackTop] | selectedRow & 0xf);
	}

	private void updateVisibleRange() {
		// This gives the last visible index as min(firstVisible + visibleRowCount, length) - 1. For
		// example, with first row 2, 5 visible rows and 6 items it is 5.
		lastVisible = ((firstVisible + visibleRowCount - 1) < currentPage.length ? (firstVisible + visibleRowCount) : currentPage.length) - 1;
	}

	private static void playMusic(byte track) {
		if (Mid.soundEnabled) {
			SoundPlayer.getInstance().play(track);
			// The start time feeds the 26000 ms restart check in tickGame.
			lastSoundTime = System.currentTimeMillis();
		}
	}

	public final void keyPressed(final int keyCode) {
		// Raw key codes go to the multi-tap decoder, which maps digit keys to letter groups.
		textInput.keyPressed(keyCode);
	}

	public final void keyReleased(final int keyCode) {
		textInput.keyReleased(keyCode);
	}

	private void processQueuedKeys() {
		if (textInput == null)
			return;
		while (textInput.pending) {
			char keyCode = textInput.readKey();
			switch (textInput.eventType) {
				case 0:
					checkCheatKey(keyCode);
					handleKeyPress(keyCode);
					break;
				case 1:
					handleKeyRelease(keyCode);
					break;
				default:
					// other event types are read and skipped
					continue;
			}
			textInput.eventType = -100;
		}
	}
	private void handleKeyRelease(char keyValue) {
		switch (screenState) {
			case 1:
				return;
			case 2:
				return;
			default:
				return;
			case 3:
				heldDirection = -1;
		}
	}
	private static void playSound(byte soundIndex) {
		if (Mid.soundEnabled)
			SoundPlayer.getInstance().play(soundIndex);
	}
	private void resetGame() {
		if (Mid.recordsEnabled) {
			int selection = MessageScreen.showModal(1, 1, recordTexts[0].toCharArray(), texts[14].toCharArray(), font, this, 3);
			if (selection == 1 && fetchRecords((byte) 1))
				showRecordList(14);
		}
		Mid.deleteRecord(recordStoreName);
		setActive(false);
		releaseAll(false);
		openPage((byte) 0, (byte) 1);
		changePage((byte) 1, (byte) 2);
	}
	// key codes: '\0'/'\u0002'/'5' fire, '\u0001' soft key, '\u0003'/'4' left, '\u0004'/'6' right, '\u0005'/'2' up, '\u0006'/'8' down
	private void handleKeyPress(char keyCode) {
		switch (screenState) {
			case 0:
				return;
			case 1:
				handleNavigationKey(keyCode);
				return;
			case 2:
				if (subState == 5) {
					setActive(false);
					releaseAll(false);
					screenState = 3;
					pageStackTop = -1;
					openPage((byte) 0, (byte) 1);
					return;
				}
				if (subState == 1) {
					subState = stage == 4 ? (byte) 2 : (byte) 11;
					phaseTime = 0;
					return;
				}
				if (subState == 6) {
					if (phaseTime > 3000) {
						changePage((byte) 3, (byte) 0);
						return;
					}
					break;
				}
				if (stage == 3) {
					if (subState == 11) {
						subState = 2;
						phaseTime = 0;
						return;
					}
					if (
							runUpPhase >= 2 && powerLocked ||
							subState == 10 ||
							subState == 2 ||
							subState == 1)
						break;
					updateEntityMovement(keyCode, 0, 1);
					break;
				}
				if (subState != 3)
					break;
				if (stage == 4) {
					handleCatapultKey(keyCode);
					return;
				}
				if (stage == 2) {
					if (athleteState[22] == 7) {
						boolean keyHit = false;
						switch (keyCode) {
							case '\u0003':
							case '4':
								keyHit = turnArrows[turnArrowIndex] == leftKey;
								break;
							case '\u0004':
							case '6':
								keyHit = turnArrows[turnArrowIndex] == rightKey;
								break;
							case '\u0005':
							case '2':
								keyHit = turnArrows[turnArrowIndex] == upKey;
								break;
							case '\u0006':
							case '8':
								keyHit = turnArrows[turnArrowIndex] == downKey;
								break;
						}
						turnArrows[turnArrowIndex + 1] = keyHit ? 14 : 15;
						turnArrowIndex += turnArrowStride;
						if (turnArrowIndex > turnArrows.length - turnArrowStride) {
							boolean solved = true;
							for (int i = 0; i < turnArrows.length; i += turnArrowStride)
								if (turnArrows[i + 1] != 14) {
									solved = false;
									break;
								}
							if (solved) {
								athleteState[22] = 9;
								athleteState[23] = 0;
							} else
								athleteState[22] = 2;
							athleteState[21] *= -1;
							turnArrowIndex = 0;
							if (athleteState[21] > 0)
								nextMarks[3] += 2;
							else
								nextMarks[3] -= 4;
							turnArrowsTimer = 2500;
							return;
						}
						return;
					}
					if (athleteState[22] != 2)
						break;
				}
				updateEntityMovement(keyCode, 18, 4);
				break;
			case 3:
				switch (keyCode) {
					case '\u0005':
					case '2':
						heldDirection = 1;
						return;
					case '\u0006':
					case '8':
						heldDirection = 2;
						return;
					case '5':
					case '\0':
					case '\u0002':
						break;
					default:
						return;
				}
				if (subState == 1) {
					if (practiceMode) {
						EffectPlayer.play(gameClock, 0, 1, 0);
						gameClock = 0;
						int selection = MessageScreen.showModal(1, 1,
								texts[69].toCharArray(), texts[42 + stage].toCharArray(), font, this, 3);
						if (selection == 1)
							changePage((byte) 2, (byte) 0);
						else {
							releaseAll(false);
							openPage((byte) 0, (byte) 1);
							changePage((byte) 1, (byte) 2);
						}
						return;
					}
					changePage((byte) 3, (byte) 3);
					return;
				}
				if (subState == 4
						&& (keyCode == '5' || keyCode == '\0' || keyCode == '\u0002')) {
					if (stage == 4)
						changePage((byte) 7, (byte) 0);
					else {
						setActive(false);
						stage++;
						saveStats();
						changePage((byte) 5, (byte) 0);
					}
					return;
				}
				break;
			case 7:
				if (subState > 0 &&
						(keyCode == '5' || keyCode == '\0' || keyCode == '\u0002')) {
					EffectPlayer.play(gameClock, 0, 4, 0);
					gameClock = 0;
					resetGame();
					return;
				}
				break;
			case 8:
				if (keyCode == '5' || keyCode == '\0' || keyCode == '\u0002') {
					screenState = 1;
					resetBoard();
					return;
				}
				break;
		}
		return;
	}
	private void handleNavigationKey(char keyCode) {
		switch (keyCode) {
			case '\u0005':
			case '2':
				rowSlide = -100;
				selectedRow = selectedRow - 1 >= 0 ? selectedRow - 1 : 0;
				if (selectedRow <= firstVisible) {
					firstVisible = (firstVisible - 1 >= 0 ? firstVisible - 1 : 0);
					updateVisibleRange();
				}
				break;
			case '\u0006':
			case '8':
				rowSlide = -100;
				selectedRow = selectedRow + 1 < currentPage.length ? selectedRow + 1 : currentPage.length - 1;
				if (selectedRow >= lastVisible && currentPage.length > lastVisible + 1) {
					firstVisible = (firstVisible + 1 < currentPage.length - visibleRowCount) ? firstVisible + 1 : currentPage.length - visibleRowCount;
					updateVisibleRange();
				}
				break;
			case '\u0003':
			case '4':
				return;
			case '\u0004':
			case '6':
				return;
			case '5':
			case '\0':
			case '\u0002':
				handleMenuCommand(currentPage[selectedRow]);
				break;
			case '\u0001':
				switch (screenState) {
					case 1:
						if (pageStackTop >= 0)
							popPage();
						break;
				}
				return;
		}
	}
	private static boolean hasSavedData() {
		if (null != Mid.loadRecord(recordStoreName))
			return true;
		else
			return false;
	}
	private static void saveStats() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			dos.writeShort(stage);
			dos.writeShort(difficulty);
			for (int i = 0; i < totalPoints.length; i++)
				dos.writeInt(totalPoints[i]);
			Mid.saveRecord(recordStoreName, bout);
			dos.close();
			bout.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private static boolean loadStats() {
		DataInputStream dis = Mid.loadRecord(recordStoreName);
		if (dis == null)
			return false;
		try {
			stage = dis.readShort();
			difficulty = dis.readShort();
			totalPoints = new int[4];
			for (int i = 0; i < totalPoints.length; i++)
				totalPoints[i] = dis.readInt();
			saveStats();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	private static void resetStats() {
		totalPoints = new int[4];
		practiceMode = false;
		stage = 1;
		changePage((byte) 5, (byte) 0);
		EffectPlayer.play(gameClock, 0, 0, 0);
		gameClock = 0;
	}
	private void showRecordList(int titleIndex) {
		int[] rowHeights = new int[recordRows.length];
		for (int i = 0; i < rowHeights.length; i++)
			rowHeights[i] = rowHeight();
		setupList(new int[]{5, topBarImage.getHeight() + 3, 166, 208 - topBarImage.getHeight() - 6 - bottomBarImage.getHeight()}, rowHeights, 0, false, 1, true);
		initBoard(false);
		screenState = 6;
		MessageScreen.showModal(0, 3, null,
				texts[titleIndex].toCharArray(), font, this, 4);
		screenState = 1;
	}
	private void handleMenuCommand(int itemId) {
		if (pageId == 3) {
			loadLanguage(selectedRow);
			if (pageStackTop < 0)
				openPage((byte) 4, (byte) 1);
			else
				popPage();
			return;
		}
		switch (itemId) {
			case 12:
				openPage((byte) 10, (byte) 5);
				break;
			case 13:
				openPage((byte) 2, (byte) 5);
				break;
			case 14:
				openPage((byte) 6, (byte) 5);
				break;
			case 15:
				if (Mid.extrasEnabled) {
					try {
						int selection = MessageScreen.showModal(1, 1,
								texts[40].toCharArray(), texts[15].toCharArray(), font, this, 3);
						if (selection == 1)
							openMoreGames();
						else
							openPage((byte) 0, (byte) 1);
					} catch (Exception ex) {
						openPage((byte) 0, (byte) 1);
					}
				} else {
					MessageScreen.showModal(0, 1,
							texts[41].toCharArray(), texts[15].toCharArray(), font, this, 4);
					openPage((byte) 0, (byte) 1);
				}
				break;
			case 16:
				openPage((byte) 5, (byte) 5);
				break;
			case 17:
				MessageScreen.showModal(0, 1,
						(texts[32] + " V." + Mid.version + texts[33]).toCharArray(), texts[17].toCharArray(), font, this,
						4);
				break;
			case 18: {
				int selection = MessageScreen.showModal(1, 1,
						texts[42].toCharArray(), texts[18].toCharArray(), font, this, 3);
				if (selection == 1)
					running = false;
				else
					openPage((byte) 0, (byte) 1);
			}
			break;
			case 19: {
				boolean canClear = true;
				if (hasSavedData()) {
					int selection = MessageScreen.showModal(1, 1,
							texts[21].toCharArray(), texts[62].toCharArray(), font, this,
							5);
					if (selection == 1)
						canClear = true;
					else
						canClear = false;
				}
				if (canClear) {
					practiceMode = false;
					openPage((byte) 9, (byte) 1);
				}
			}
			break;
			case 20: {
				loadStats();
				practiceMode = false;
				changePage((byte) 5, (byte) 0);
				pageStackTop = -1;
				attemptIndex = 0;
			}
			break;
			case 22:
				openPage((byte) 4, (byte) 5);
				break;
			case 23:
				openPage((byte) 3, (byte) 5);
				break;
			case 24:
				Mid.soundEnabled = true;
				if (screenState == 1 && subState != 1)
					playSound(menuMusicId);
				lastSoundTime = System.currentTimeMillis();
				if (pageStackTop >= 0)
					popPage();
				else
					openPage((byte) 0, (byte) 1);
				break;
			case 25:
				Mid.soundEnabled = false;
				SoundPlayer.getInstance().stopAll();
				if (pageStackTop >= 0)
					popPage();
				else
					openPage((byte) 0, (byte) 1);
				break;
			case 26:
			case 27:
				EffectPlayer.play(gameClock, 0, 0, 0);
				gameClock = 0;
				if (fetchRecords(itemId == 26 ? (byte) 1 : (byte) 2)) {
					showRecordList(itemId);
				}
				break;
			case 28:
				MessageScreen.showModal(0, 1,
						texts[30].toCharArray(), texts[28].toCharArray(), font, this, 4);
				break;
			case 29:
				MessageScreen.showModal(0, 1,
						texts[31].toCharArray(), texts[29].toCharArray(), font, this, 4);
				break;
			case 34:
				screenState = 2;
				subState = savedSubState;
				pageStackTop = -1;
				break;
			case 35:
			case 63:
				setActive(false);
				releaseAll(false);
				screenState = 1;
				pageStackTop = -1;
				openPage((byte) 0, (byte) 1);
				playMusic(menuMusicId);
				break;
			case 43:
			case 44:
			case 45:
			case 46:
				stage = itemId - 43 + 1;
				openPage((byte) 9, (byte) 5);
				break;
			case 47:
			case 48:
			case 49: {
				difficulty = itemId - 47;
				if (!practiceMode) {
					resetStats();
					saveStats();
				} else
					changePage((byte) 5, (byte) 0);
				pageStackTop = -1;
				attemptIndex = 0;
			}
			break;
			case 61:
				openPage((byte) 8, (byte) 5);
				practiceMode = true;
				break;
			case 62:
				if (hasSavedData()) {
					openPage((byte) 1, (byte) 5);
				} else {
					practiceMode = false;
					openPage((byte) 9, (byte) 5);
				}
				break;
		}
	}
	private static int clampAbs(int value, int cap) {
		int sign = (value > 0 ? 1 : -1);
		if (Math.abs(value) > cap)
			return cap * sign;
		else
			return value;
	}
	private static int raiseToMinAbs(int value, int floor) {
		int sign = (value > 0 ? 1 : -1);
		if (Math.abs(value) < floor)
			return floor * sign;
		else
			return value;
	}
	private static boolean crossedThreshold(int init, int current, int border) {
		return init < border && current > border;
	}
	private void handleCatapultKey(char keyCode) {
		if (keyCode == '\u0001') {
			openPage(!practiceMode ? (byte) 7 : (byte) 11, (byte) 1);
			screenState = 1;
			savedSubState = subState;
			subState = 1;
		}
		switch (keyCode) {
			case '\u0006':
			case '8':
				if (cursorPath < 10)
					cursorPath += 5;
				break;
			case '\u0002':
			case '5':
				if (shotTimer == -1) {
					if (vaseUnderCursor) {
						vases[cursorVase + 4] = 2;
						vases[cursorVase + 2] = 0;
						eventResults[3]++;
						hitTimer = 1;
					}
					shotTimer = 0;
				}
				break;
			case '\u0005':
			case '2':
				if (cursorPath > 0)
					cursorPath -= 5;
				break;
		}
	}
	private void updateEntityMovement(char keyCode, int offset, int control) {
		if (keyCode == '\u0001') {
			openPage(!practiceMode ? (byte) 7 : (byte) 11, (byte) 1);
			screenState = 1;
			savedSubState = subState;
			subState = 1;
		}
		if (nextMarks[control - 1] >= segments.length - 1 ||
				nextMarks[control - 1] + 0 < 0) return;
		int delta = athleteState[offset + 0] - segments[nextMarks[control - 1] + 0];
		boolean hit = false;
		switch (keyCode) {
			case '\u0002':
			case '5':
				if (!startPressed) {
					startPressed = true;
					if (phaseTime < 400 && stage == 1) {
						boostTimer = 350;
						athleteState[21] += ScaledConstants.START_BOOST;
					}
				}
				if (dipState == 1) {
					athleteState[offset + 3] += ScaledConstants.DIP_BOOST;
					athleteState[offset + 4] = 9;
					dipState = 2;
					return;
				}
				if (throwPower >= 0) {
					powerLocked = true;
					return;
				}
				// otherwise handled below as a miss
				break;
			case '\u0003':
			case '4':
				hit = (segments[nextMarks[control - 1] + 1] == 1);
				break;
			case '\u0004':
			case '6':
				hit = (segments[nextMarks[control - 1] + 1] == 2);
				break;
			default:
				return;
		}
		if (phaseTime < 400) {
			return;
		}
		switch (stage) {
			default:
				return;
			case 2:
				if (!pressedNearMark)
					pressedNearMark = Math.abs(delta) < 51200;
				int dir = athleteState[offset + 3] > 0 ? 1 : -1;
				if (hit && Math.abs(delta) < 30720 && !markJudged) {
					idleTicks = 0;
					markJudged = true;
					boostTimer = 350;
					playSound(hitSoundId);
					athleteState[offset + 3] += dir * randomInt(ScaledConstants.speedChanges[(stage - 1) * 4],
							ScaledConstants.speedChanges[(stage - 1) * 4 + 1]);
					athleteState[offset + 3] = clampAbs(athleteState[offset + 3],
							ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2 + 1]);
				} else if (hit && Math.abs(delta) > 51200 && !markJudged) {
					markJudged = true;
					athleteState[offset + 4] = 5;
					athleteState[offset + 5] = 0;
					athleteState[offset + 3] += ScaledConstants.SWIM_SLOWDOWN_MIN * dir;
					athleteState[offset + 3] = clampAbs(athleteState[offset + 3],
							ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2 + 1]);
				} else if (!hit) {
					playSound(missSoundId);
					athleteState[offset + 3] += ScaledConstants.SWIM_SLOWDOWN_MIN * dir;
					athleteState[offset + 4] = 5;
					athleteState[offset + 5] = 0;
				}
				break;
			case 1:
			case 3:
				if (!pressedNearMark) {
					pressedNearMark = Math.abs(delta) < ScaledConstants.NEAR_MARK_RANGE;
				}
				int direction = athleteState[offset + 3] > 0 ? 1 : -1;
				if (hit && Math.abs(delta) < ScaledConstants.HIT_RANGE && !markJudged) {
					idleTicks = 0;
					boostTimer = 350;
					markJudged = true;
					playSound(hitSoundId);
					if (runUpPhase == 0) {
						athleteState[offset + 3] += randomInt(ScaledConstants.speedChanges[(stage - 1) * 4],
								ScaledConstants.speedChanges[(stage - 1) * 4 + 1]);
						athleteState[offset + 3] = clampAbs(athleteState[offset + 3],
								ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2 + 1]);
					}
					if (stage == 3)
						markHits++;
				} else if (hit && Math.abs(delta) > ScaledConstants.NEAR_MARK_RANGE && !markJudged) {
					markJudged = true;
					if (stage == 3) {
						markMisses++;
						athleteState[offset + 4] = 7;
					} else
						athleteState[offset + 4] = 4;
					athleteState[offset + 5] = 0;
					if (runUpPhase == 0) {
						athleteState[offset + 3] += randomInt(ScaledConstants.speedChanges[(stage - 1) * 4 + 2],
								ScaledConstants.speedChanges[(stage - 1) * 4 + 3]) * direction;
						athleteState[offset + 3] = raiseToMinAbs(athleteState[offset + 3],
								ScaledConstants.speedLimits[(stage - 1) * 6 + difficulty * 2]);
					}
				} else if (!hit) {
					if (runUpPhase == 0)
						athleteState[offset + 3] += ScaledConstants.RACE_SLOWDOWN_MIN;
					if (stage == 3) {
						markMisses++;
						athleteState[offset + 4] = 7;
					} else
						athleteState[offset + 4] = 4;
					playSound(missSoundId);
					athleteState[offset + 5] = 0;
				}
				break;
		}
	}
	public static boolean isBoardComplete() {
		return (boardCells[boardCells.length - 1] == 1);
	}

	//#region --- Drawing ---
	/**
	 * Draws the transition board.
	 * @param g graphics of the screen
	 * @param animating whether each cell is drawn at its own size (true) or at the remaining size (false)
	 */
	public static void drawBoard(Graphics g, boolean animating)
	{
		// boardCells holds rows of 11 cells, each 17 px square, plus one last byte used as a completion
		// flag; 144 bytes give 13 rows (i = 0..132).
		int y = 0;
		// stays true while every cell is fully grown
		boolean boardComplete = true;

		g.setColor(0);
		/// Draw the entire board
		for(int i = 0; i < boardCells.length -1; i += 11)
		{
			int x = 0;

			for(int j = 0; j < 11; x +=17, ++j)
			{
				// Positive cells are growing steps 1..17. Zero or negative cells have not started yet,
				// and they clear the completion flag.
				if(boardCells[i + j] > 0)
				{
					if (animating) {
						if (boardCells[i+j] < 17) {

							boardComplete = false;
						}
						// Centres the square in its 17 px cell; for example, a step of 5 draws 5 px at
						// offset 6.
						int offset = (17-boardCells[i+j])>>1;
						g.fillRect(x+offset, y+offset, boardCells[i+j],boardCells[i+j]);

					} else {
						// Inverse drawing: a step of 5 draws 12 px at offset 2, so a fully grown cell
						// (17) draws nothing.
						g.fillRect(x + (boardCells[i + j] >> 1), y + (boardCells[i + j] >> 1), 17 - boardCells[i + j], 17 - boardCells[i + j]);
					}

				}
				else{

					boardComplete = false;
					if (!animating) {
						// Cells that have not started are shown fully covered.
						g.fillRect(x, y, 17, 17);
					}
				}
			}
			y += 17;
		}

		// Set only when no cell is waiting and, while animating, none is below 17. advance reads this
		// flag.
		if (boardComplete) {
			boardCells[boardCells.length-1] = 1;
		}
	}

	/** Advances every cell by one step; returns true once the board is complete. */
	public static boolean advance() {
		// The loop stops before the final flag byte, so it is never incremented.
		int i = 0;
		for (i = 0; i < boardCells.length - 1; i++)
		{
			if (boardCells[i] > 0) {
				if (boardCells[i] < 17)
					boardCells[i]++;
				else continue;

				boardCells[i] = boardCells[i] > 17 ? 17 : boardCells[i];
			} else {
				// Negative cells count up towards 0 as a start delay and only then start growing.
				boardCells[i]++;
			}
		}

		// Only drawBoard sets the flag, so completion is reported after the next draw.
		if(boardCells[boardCells.length-1] == 1) return true;
		else return false;

	}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- Game Initialization ---
	/** Fill the board with the starting step of every cell, in diagonal bands from the corners. */
	private static void initBoard(boolean cornersFirst) {
		// Matches the size drawBoard expects: 13 rows of 11 plus the flag byte, which is cleared here.
		boardCells = new byte[12*12];
		boardCells[boardCells.length-1] = 0;

		// Start delay per diagonal band. With cornersFirst, band 0 starts at once and band 11 waits 11
		// steps; otherwise band 0 waits 12 and band 11 waits 1.
		int n = cornersFirst ? 0 : 12;
		for(int i = 0; i < 12; ++i)
		{
			// For i >= 7, j starts at i-6 so the row distance i-j never exceeds 6, and the top and
			// bottom halves meet at row 6.
			int x0 = (i >= 7) ? i-7+1 : 0;

			for(int j = x0; (i-j >= 0) && (j < 6); ++j)
			{
				// Each (i, j) sets four mirrored cells: rows i-j and 12-(i-j), columns j and 10-j.
				// Column 5 is its own mirror.
				boardCells[(12-(i-j))*11 + j]   = (byte) (-1 * n);
				boardCells[((i-j))*11 + j]   = (byte) (-1 * n);

				boardCells[(12-(i-j))*11 + 10-j] = (byte) (-1 * n);
				boardCells[((i-j))*11 + 10-j] = (byte) (-1 * n);

			}

			n += cornersFirst ? 1 : -1;
		}
	}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- User Input ---
	/** Check for cheat codes. */
	private void checkCheatKey(char keyCode) {
		// Once unlocked, further keys are ignored.
		if (cheatUnlocked) return;

		// A wrong key resets progress and is not taken as a new first key, so the keys 9 9 7 1 0 3 do
		// not unlock.
		if(keyCode == cheatCode[codeIndex]){
			if(++codeIndex == cheatCode.length){
				cheatUnlocked = true;
				codeIndex = 0;
			}
		}
		else codeIndex = 0;
	}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- Game Loop ---
	/** Main loop: runs fixed 40 ms logic steps and repaints when anything changed. */
	public final void runLoop()
	{
		textInput.clearQueue();

		// Reset the clock so the first step does not count time spent before the loop.
		lastTickTime = System.currentTimeMillis();
		elapsed = 0;
		running = true;

		while(running)
		{
			dirty = false;

			// milliseconds passed since last update
			elapsed += elapsedTick();

			// Fixed 40 ms steps. Each gain is capped at 160 ms, so one frame runs at most 4 steps.
			// Checking running lets a step end the loop at once.
			while((elapsed >= 40) && running)
			{
				dirty = true;

				tickGame();

				elapsed -= 40;
			}

			// Repaint only after at least one step ran.
			if(dirty)
			{
				repaint();
				serviceRepaints();
			}

			// sleep a bit to avoid over-using the CPU
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		textInput.clearQueue();
	}

	/** Milliseconds since the previous call, capped at 160; a gap over 2 s is reported to Mid. */
	public static long elapsedTick()
	{
		long timeNow;
		long result = (timeNow = System.currentTimeMillis()) - lastTickTime;
		lastTickTime = timeNow;

		// totalTime adds up the uncapped time.
		totalTime += result;

		if(result > 2000) Mid.onStall();
		// The cap keeps a long stall from causing a burst of catch-up steps.
		return result < 160 ? result : 160;
	}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- String Manipulation ---
	/**
	 * Parses a string into an array of strings split by a certain character.
	 * The character itself isn't included in a result string.
	 */
	public static String[] split(String string, char separator)
	{
		Vector results = new Vector();

		int beginIndex = 0, separatorIndex = string.indexOf(separator);

		while(separatorIndex >= 0)
		{
			String piece = string.substring(beginIndex, separatorIndex);
			// Empty pieces become null; for example, split("a,,b", ',') gives {"a", null, "b"} and an
			// empty input gives {null}.
			results.addElement(piece.equals("") ? null : piece);

			beginIndex = separatorIndex+1;
			separatorIndex = string.indexOf(separator, beginIndex);
		}

		String piece = string.substring(beginIndex, string.length());
		results.addElement(piece.equals("") ? null : piece);

		String[] result = new String[results.size()];

		for(int i = 0; i < result.length; i++)
		{
			result[i] = (String) results.elementAt(i);
		}

		return result;
	}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- Data Transfer -------------------------------------------------
	/** Write a request packet to the given stream. */
	private void writeRequest(byte listId, DataOutputStream out) throws IOException
	{
		// The field order defines the packet layout.
		out.writeByte(listId);

		EffectPlayer.prepareInfo();
		EffectPlayer.writeInfo(out);
		out.writeByte(5);
		out.write(Mid.toBytes(Mid.clientName));
		out.write(Mid.toBytes(Mid.clientVersion));

		// With no selection, totalPoints[3] is sent, so totalPoints needs at least 4 entries at that
		// point.
		if(pageStackTop == -1)
		{
			out.writeInt(totalPoints[3]);
			out.writeByte(4);
		}
		else
		{
			out.writeInt(0);
			out.writeByte(0);
		}
	}

	/** Get number of records and ownPlace counter; read records. */
	private boolean readRecords(ByteArrayInputStream in) throws IOException
	{
		DataInputStream dataIn = new DataInputStream(in);

		// The count is a signed byte, so at most 127 records.
		byte numOfRecords = dataIn.readByte();

		// With no records, ownPlace is not read and keeps its previous value.
		if(numOfRecords == 0) recordRows = new Entity[0];
		if(numOfRecords != 0)
		{
			ownPlace = dataIn.readInt();

			recordRows = new Entity[numOfRecords];
			for(int i = 0; i < recordRows.length; i++)
			{
				recordRows[i] = new Entity();
				recordRows[i].place = dataIn.readInt();

				// Reads from the raw stream. DataInputStream adds no buffering, so the position stays
				// shared with dataIn.
				recordRows[i].name = Mid.readString(in);

				byte[] code = new byte[3];
				dataIn.read(code);
				recordRows[i].code = new String(code);

				recordRows[i].points = dataIn.readLong();

				// An unused per-record int, read to stay aligned with the next record.
				dataIn.readInt();
			}
		}

		// An empty list is not shown: the list board needs at least one row.
		return numOfRecords != 0;
	}
	//#endregion

	//--------------------------------------------------------------------------

	//#region --- Message Boxes ---
	/** @return the number of the pressed button */
	private int askChoice(String message)
	{
		// Callers compare the result with 2.
		return MessageScreen.showModal(
			1, 1,
			message.toCharArray(), texts[14].toCharArray(), font,
			this, 3
			);
	}

	/**
	 * Show a simple animation with a line of message until corresponding thread finishes.
	 * @param message the message shown while waiting
	 * @param thread the thread to be waited to finish
	 */
	private void awaitTransfer(String message, Thread thread) throws Exception
	{
		MessageScreen.runWhileLoading(message.toCharArray(), texts[14].toCharArray(),
				font, thread, this);
	}

	/** Show a message box. */
	private void showMessage(String msg)
	{
		MessageScreen.showModal(
			0, 1, msg.toCharArray(), texts[14].toCharArray(),
			font, this, 1
			);
	}

	/**
	 * Show a prompt string with a small input bar and get a string.
	 * @param prompt the prompt
	 * @param minLen minimum input length
	 * @param maxLen maximum input length
	 * @return string input or empty string
	 */
	private String promptText(String prompt, int minLen, int maxLen)
	{
		return MessageScreen.promptText(
			prompt.toCharArray(), texts[14].toCharArray(),
			font, this, minLen, maxLen
			);
	}
	//#endregion
	//--------------------------------------------------------------------------

	private static void closeTransfer(EffectPlayer transfer)
	{
		// Each close is attempted on its own, so a failing input close still closes the connection. A
		// null transfer is allowed.
		if(transfer != null && transfer.input != null)
		{
			try
			{
				transfer.input.close();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}

		if(transfer != null && transfer.connection != null)
		{
			try
			{
				transfer.connection.close();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}

		System.gc();
	}

	/** Ask for the user name and send it to the server. */
	private boolean promptAndRegisterName()
	{
		Mid.userName = promptText(recordTexts[5], 3, 14);

		// An empty name sends nothing.
		if(!Mid.userName.equals("")) return registerName();
		else return false;
	}

	/** An instance of the connection process. */
	private boolean registerName()
	{
		boolean done = false;
		EffectPlayer transfer = null;

		try
		{
			// Retries until handleStatus reports done; each attempt uses a fresh transfer.
			while(!done)
			{
				// Create a stream to work with
				transfer = new EffectPlayer(2, new ByteArrayOutputStream());

				Thread thread = new Thread(transfer);
				// The name is in the buffer before the thread starts.
				transfer.output.write(Mid.userName.getBytes());
				thread.start();

				// Wait for the transfer to finish
				awaitTransfer(recordTexts[6], thread);
				if(transfer.status == 0)
				{
					Mid.accountName = Mid.userName;
					Mid.saveSettings();

					closeTransfer(transfer);
					return true;
				}

				// handleStatus may prompt again through promptAndRegisterName, which re-enters this method.
				// That result is not passed back, so this call still returns false.
				done = handleStatus(transfer);

				closeTransfer(transfer);
			}
		}
		catch(Exception ex)
		{
			// -2 marks failures of this exchange, -3 those of fetchRecords.
			showMessage(new StringBuffer().append("-2: ").append(recordTexts[7]).toString());

			closeTransfer(transfer);

			return false;
		}

		closeTransfer(transfer);

		return false;
	}

	/** Data exchange method */
	private boolean fetchRecords(byte listId)
	{
		boolean done = false;
		EffectPlayer transfer = null;

		try
		{
			while(!done)
			{
				// Create a stream to work with
				transfer = new EffectPlayer(0, new ByteArrayOutputStream());

				Thread thread = new Thread(transfer);

				DataOutputStream out = new DataOutputStream(transfer.output);
				// The request is fully written before the thread starts.
				writeRequest(listId, out);

				thread.start();

				// Wait for the transfer to finish
				awaitTransfer(recordTexts[6], thread);

				out.close();

				if(transfer.status == 0)
				{
					// readRecords returns false for an empty list; read failures arrive as
					// exceptions caught below.
					boolean result = readRecords(transfer.input);
					closeTransfer(transfer);
					return result;
				}

				done = handleStatus(transfer);

				closeTransfer(transfer);
			}
		}
		catch(Exception ex)
		{
			showMessage(new StringBuffer().append("-3: ").append(recordTexts[7]).toString());

			closeTransfer(transfer);

			return false;
		}

		closeTransfer(transfer);

		return false;
	}

	/**
	 * Interpret and respond to the server exchange status code
	 */
	private boolean handleStatus(EffectPlayer transfer) throws Exception
	{
		// true stops the caller's retry loop and false makes it try again. Status 0 is handled by the
		// callers and never reaches here.
		boolean done = false;

		switch(transfer.status)
		{
			case 1:
				showMessage(recordTexts[9]);

				done = true;
				break;

			case 2:
				showMessage(recordTexts[10]);

				promptAndRegisterName();

				done = true;
				break;

			case 3:
				// If button 2 is not chosen, done stays false and the exchange is retried.
				Mid.userName = Mid.readString(transfer.input).toUpperCase();

				if(askChoice(new StringBuffer()
						.append(recordTexts[11])
						.append(" ").append(Mid.userName)
						.toString()) == 2)
				{
					promptAndRegisterName();

					done = true;
				}

				break;

			case 4:
				Mid.accountName = Mid.readString(transfer.input).toUpperCase();
				Mid.saveSettings();

				showMessage(new StringBuffer()
						.append(recordTexts[13])
						.append(" ").append(Mid.accountName)
						.toString());

				done = true;
				break;

			case 5:
				showMessage(recordTexts[12]);

				Mid.userName = "";

				done = true;
				break;

			case 6:
				// the server sends an error code byte
				if(askChoice(new StringBuffer()
						.append((byte) transfer.input.read())
						.append(": ").append(recordTexts[7])
						.append(". ").append(recordTexts[14])
						.toString()) == 2)
				{
					done = true;
				}

				break;

			default:
				if (askChoice(new StringBuffer()
						.append(recordTexts[7])
						.append(". ").append(recordTexts[14])
						.toString()) == 2)
				{
					done = true;
				}

				break;
		}

		return done;
	}

	private static void openMoreGames() throws Exception
	{
		// deviceCode is three decimal digits followed by hex pairs; for example, "042A1FF" gives id 42
		// and bytes {0xA1, 0xFF}.
		int midletId = Integer.parseInt(Mid.deviceCode.substring(0, 3));
		byte[] phoneId = hexToBytes(Mid.deviceCode.substring(3));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out;
		(out = new DataOutputStream(bytes)).writeShort(midletId);
		out.write(phoneId);
		// write(int) sends only the low 8 bits.
		out.write(120);
		out.write(1);
		out.writeInt(1001);

		String querySubstring = Mid.toUrlText
			(Mid.encodeBytes(bytes.toByteArray()),
			false);

		Mid.instance.platformRequest
			(new StringBuffer()
				.append(Mid.serviceUrl).
				append("?dat=")
			.append(querySubstring).
			toString()
			);

		// Stops the main loop after handing the address to the platform.
		running = false;
	}

	private static byte[] hexToBytes(String hex)
	{
		// An odd length drops the last digit. Values above 7F become negative; for example, "FF" gives
		// -1.
		byte[] bytes = new byte[hex.length() / 2];

		for(int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}

		return bytes;
	}

	/** One record received from the server. */
	public static final class Entity
	{
		/**
		 * Filled by readRecords in stream order: place, name, code, points.
		 */
		public int place;
		public String code;
		public String name;
		public long points;
	}
}
