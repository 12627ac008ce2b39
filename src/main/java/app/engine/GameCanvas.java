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
import javax.microedition.midlet.MIDlet;

import app.engine.playw.olympic.Mid;

public final class GameCanvas extends Canvas {
	public MessageScreen overlay = null;

	/**
	 * Most fields of this class are static and shared by every GameCanvas instance and every
	 * caller. Only the instance fields further down belong to one canvas.
	 */
	public static boolean paused = false;

	public static byte bounceState = 0;

	public static byte screenState;

	public static byte inputMode = 0;

	public static byte subState;

	public static byte savedSubState;

	public static byte nextSubState;

	public static byte nextState;

	public static Image trackImage;

	public static int scoreLimitA;

	public static int lapCount;

	public static int bestTime;

	public static int frameRate = 0x55;

	public static Image highlightImage;

	public static int lastEvent;

	public static int fieldOffset;

	public static int moves;

	public static int heightOffset;

	public static int flashTimer;

	public static long frameTime;

	public static int pageIndex;

	public static String[] driverNames;

	/**
	 * The string holds twelve '^'-separated groups in keypad order 0 to 9, then * and #. Each
	 * group lists the characters for one key, for example "ABC2" for key 2.
	 */
	public static MultiTapInput textInput = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

	public static TextRenderer font;

	public static TextRenderer smallFont;

	public static TextRenderer hudFont;

	public static Image bottomLeftImage;

	public static Image bottomBarImage;

	public static Image topBarImage;

	public static Image backdropImage;

	public static Image bgImage;

	public static Image bgImageAlt;

	public static Image bgImage2;

	public static Image fence;

	public static int[] cellValues;

	public static String menuMusicFile = "m_music.mid";

	/**
	 * Each sound id stays -1 until loadMenuImages fills it in.
	 */
	public static byte menuMusicId = -1;

	public static String creditsMusicFile = "c.mid";

	public static byte creditsMusicId = -1;

	public static String finalMusicFile = "f.mid";

	public static byte finalMusicId = -1;

	public static String winMusicFile = "w.mid";

	public static byte failSound = -1;

	public static String endMusicFile = "end.mid";

	public static byte endMusicId = -1;

	public static byte mode = 0;

	public short[][] pageTable;

	public short[] currentPage;

	public int firstVisible2;

	public int lastVisible;

	public int comboCount;

	public byte[] buffer;

	public byte[] ended;

	public byte[] digitAlpha;

	public int selectedIndex;

	public static int menuTick;

	public int cursorX2;

	public int cursorLimit;

	public static int loadTicks = 0;

	public static int loadStage = 0;

	public static boolean loading = false;

	public boolean menuLoaded;

	private int cellSize;

	private int borderWidth;

	private int cellInner;

	private int cellX;

	private int cellY;

	private int cellW;

	private int cellH;

	private int[] itemHeights;

	private int contentHeight;

	private int itemGap;

	private int dragStart;

	private int activeCell;

	private int moveDelta;

	private int firstVisible;

	private int holdTime;

	private int lastCell;

	public boolean keyHeld;

	public static int blinkTimer = 0;

	public static int animTime = 0;

	/**
	 * Seeded from the clock, so sequences differ between runs and cannot be replayed.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	public static SpriteSheet level;

	public static Image bonusImage;

	public static int bottomY;

	public static SpriteSheet introSprite;

	public static SpriteSheet digitSprites;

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

	/**
	 * 280 << 10 is 286720, i.e. 280 with ten fractional bits (units of 1/1024). The result is
	 * computed once, at class load.
	 */
	public static final int fixedScale = ScaledConstants.scale(280 << 10);

	public static int[] jumpData;

	public static int[] animData;

	public static int[] explosions;

	public static int bonusCount;

	public static boolean bonusArmed;

	public static int bestScore;

	public static int crashTimer;

	public static int bonusTimer;

	public static boolean cameraReversing;

	public static int[] cameraPath;

	public static int selected;

	public static boolean finished2 = false;

	public static boolean gameOver = false;

	public static int countdown = 0;

	public static int bannerY = 0;

	public static boolean finished3 = false;

	public static byte bumperHits = 0;

	public static byte crashCount = 0;

	public static int gameSpeed = 1000;

	/**
	 * Evaluated once when the class loads, so the first entry is 40960 / 1000 = 40 and later
	 * changes to gameSpeed do not alter it. gameSpeed must stay declared above this line, or the
	 * division would see its default of 0 and throw.
	 */
	public static int[] speedTable = { 40960 / GameCanvas.gameSpeed, 0x2d, 58 };

	public static int cursorX = 0;

	public static int cursorY = 0;

	public static int scrollX = 0;

	public static boolean[] finished;

	public static int[] buttonCoords;

	public static int stride = 3;

	public static int cursorPos;

	public static int selectedLevel = -1;

	public static int[] athleteState;

	public static int[] bestTimes;

	public static int[] entries;

	public static int[] bottomEdges;

	public static int[] cornerFlags;

	public static boolean autoPlay;

	public static int[] distances;

	public static int[] colCounts;

	public static int menuLevel;

	public static int tileHeight;

	public static int downKey;

	public static int leftKey;

	public static int shapeKind;

	public static int spriteFrameA;

	public static int spriteFrameB;

	public static int spriteFrameC;

	public static int spriteFrameD;

	public static int spriteFrameE;

	public static int spriteFrameF;

	public static int spriteFrameG;

	public static int spriteFrameH;

	public static int idleFrame;

	public static int runFrame;

	public static int jumpFrame;

	public static int crashFrame;

	public static int brakeFrame;

	public static int tileHeightPx;

	public static int tileWidthPx;

	public static int startFrame;

	public static int finishFrame;

	public static int carX;

	public static int carY;

	public static int cameraTargetX;

	public static int cameraTargetY;

	public static int bonusFlag;

	public static byte autoMode;

	public static int countdown2;

	public static int playerIndex;

	public static int lapTime;

	public static int[] resultTimes;

	public static int curveX;

	public static int curveY;

	public static int slotK;

	public static int slotL;

	public static int bannerOffset;

	public static int stage;

	public static int difficulty;

	/**
	 * Final, so it is assigned exactly once, in the static initializer. Index is whole degrees
	 * 0..90 and values are sin times 1024, truncated: sineTable[30] is 511, not 512.
	 */
	public static final long[] sineTable;

	public int currentLevel;

	public static String mouseName;

	public static boolean crashed;

	public static int boostTimer;

	public static boolean helpShown;

	public static int idleTicks;

	public static boolean aboutShown;

	public static byte[] byteTable;

	public int codeIndex;

	public boolean cheatUnlocked;

	public char[] cheatCode;

	public static boolean running;

	public static boolean dirty;

	public static long lastSoundTime;

	public static long endTime;

	public static long elapsed2;

	public static int elapsed;

	public static int frameCounter;

	public static String[] birdOffsetsY;

	public static Entity[] dialogTexts;

	public static int levelLoaded;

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
	 * pageTable rows differ in length, and row 3 is Mid.extraPageEntries itself, held by
	 * reference.
	 */
	public GameCanvas() {
		this.pageTable = ((short[][]) (new short[][] { { (short) 12, (short) 13, (short) 14, (short) 15, (short) 16, (short) 17, (short) 18 }, { (short) 20, (short) 19 }, { (short) 22, (short) 23 }, Mid.extraPageEntries,
				{ (short) 24, (short) 25 }, { (short) 28, (short) 29 }, { (short) 26, (short) 27 }, { (short) 34, (short) 22, (short) 35 }, { (short) 43, (short) 44, (short) 45, (short) 46 }, { (short) 47, (short) 48, (short) 49 }, { (short) 62, (short) 61 },
				{ (short) 34, (short) 22, (short) 63 } }));
		this.firstVisible2 = 0;
		this.lastVisible = 0;
		this.comboCount = 0;
		this.buffer = new byte[4];
		this.ended = new byte[4];
		this.digitAlpha = new byte[4];
		// -1 lies outside every valid index, so nothing counts as selected or active until one is
		// set.
		this.selectedIndex = -1;
		this.cursorLimit = 0x0f;
		this.menuLoaded = false;
		this.cellSize = 8;
		this.borderWidth = 2;
		// Inner size of a cell after a border on each side: 8 - (2 << 1) = 4.
		this.cellInner = this.cellSize - (this.borderWidth << 1);
		this.activeCell = -1;
		this.lastCell = -1;
		this.keyHeld = false;
		this.currentLevel = -1;
		this.codeIndex = 0;
		this.cheatUnlocked = false;
		this.cheatCode = new char[] { '9', '7', '1', '0', '3' };
		this.setFullScreen(true);
		// These fields are static, so constructing a canvas resets page, substate, screen state
		// and input mode for all code that reads them.
		pageIndex = 0;
		subState = 0;
		screenState = 0;
		inputMode = 0;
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
		highlightImage = ResourceLoader.loadImage("playw.png");
		GameCanvas.moves = GameCanvas.highlightImage.getWidth();
		GameCanvas.heightOffset = GameCanvas.highlightImage.getHeight();
		// Centres the image on the point (88, 104). A 64 by 32 image gets x = 88 - 32 = 56 and y =
		// 104 - 16 = 88.
		GameCanvas.lastEvent = 88 - (GameCanvas.moves >> 1);
		GameCanvas.fieldOffset = 104 - (GameCanvas.heightOffset >> 1);
		this.refresh();
		// frameRate is set from the image width only in the else branch. With a second logo it
		// keeps its current value (85 from 0x55 unless changed), and scoreLimitA below is computed
		// from that value.
		if (Mid.hasSecondLogo) {
			ResourceLoader.getInstance();
			GameCanvas.trackImage = ResourceLoader.loadImage("zed.png");
		} else {
			// Both fields now refer to the same Image, so releaseSplashImages must clear both
			// before the image can be collected.
			GameCanvas.trackImage = GameCanvas.highlightImage;
			GameCanvas.frameRate = GameCanvas.trackImage.getWidth();
		}
		GameCanvas.bestTime = GameCanvas.trackImage.getHeight();
		// Same centring on (88, 104) as above, using frameRate as the width and bestTime as the
		// height. With frameRate at 85: 88 - 42 = 46.
		GameCanvas.scoreLimitA = 88 - (GameCanvas.frameRate >> 1);
		GameCanvas.lapCount = 104 - (GameCanvas.bestTime >> 1);
		this.refresh();
		GameCanvas.loading = false;
	}

	/**
	 * Nulls both references before System.gc so the splash images are unreachable from this class
	 * when collection is requested. Other references to them would keep them alive.
	 */
	private static void releaseSplashImages() {
		GameCanvas.highlightImage = null;
		GameCanvas.trackImage = null;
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

		String[] names = { "m_bg.png", "f1.pifont", menuMusicFile };
		ResourceLoader.getInstance();
		this.refresh();
		if (bottomLeftImage == null) {
			ResourceLoader.getInstance();
			bottomLeftImage = ResourceLoader.loadImage("b_m.png");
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
		if (digitSprites == null) {
			digitSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("menu.ajo"), 0);
		}
		// -1 means the sounds have not been loaded. Only the menu id is tested, so all five sounds
		// are loaded together or not at all.
		if (menuMusicId == ((byte) -1)) {
			menuMusicId = SoundPlayer.getInstance().loadSound(menuMusicFile);
			creditsMusicId = SoundPlayer.getInstance().loadSound(creditsMusicFile);
			finalMusicId = SoundPlayer.getInstance().loadSound(finalMusicFile);
			failSound = SoundPlayer.getInstance().loadSound(winMusicFile);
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
		bottomLeftImage = null;
		bottomBarImage = null;
		topBarImage = null;
		font = null;
		digitSprites = null;
		SoundPlayer.instance = null;
		menuMusicId = (byte) -1;
		this.refresh();
		this.menuLoaded = false;
		System.gc();
	}

	private static void clearLargeImages() {
		level = null;
		bonusImage = null;
	}

	/**
	 * Every release helper runs before System.gc, so the collection request comes after all
	 * references have been dropped.
	 */
	public final void releaseAll(boolean flag) {
		clearLargeImages();
		releaseFinishAssets();
		releaseRaceAssets();
		releaseAssets();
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
		int[] maxs = { 66, 101, 136, 171 };
		GameCanvas.menuLevel = 10;
		GameCanvas.tileHeight = 0;
		GameCanvas.downKey = 1;
		GameCanvas.leftKey = 3;
		GameCanvas.shapeKind = 2;
		GameCanvas.spriteFrameA = 1;
		GameCanvas.spriteFrameB = 3;
		GameCanvas.spriteFrameC = 7;
		GameCanvas.spriteFrameD = 11;
		GameCanvas.spriteFrameE = 12;
		GameCanvas.spriteFrameF = 8;
		GameCanvas.spriteFrameG = 0;
		GameCanvas.spriteFrameH = 10;
		GameCanvas.idleFrame = 0;
		GameCanvas.runFrame = 0;
		GameCanvas.jumpFrame = 1;
		GameCanvas.crashFrame = 2;
		GameCanvas.brakeFrame = 4;
		GameCanvas.tileHeightPx = 6;
		GameCanvas.tileWidthPx = 7;
		GameCanvas.startFrame = 3;
		GameCanvas.finishFrame = 19;
		GameCanvas.carX = 0;
		GameCanvas.carY = 0;
		GameCanvas.cameraTargetX = 0;
		GameCanvas.cameraTargetY = 0;
		GameCanvas.bonusFlag = 0;
		GameCanvas.autoMode = 0;
		GameCanvas.countdown2 = 0;
		GameCanvas.playerIndex = 0;
		GameCanvas.lapTime = 0;
		GameCanvas.slotK = 0;
		GameCanvas.slotL = 0;
		GameCanvas.stage = -1;
		GameCanvas.difficulty = -1;
		// sine of 0..90 degrees, scaled by 1024
		sineTable = new long[] { 0L, 17L, 35L, 53L, 71L, 89L, 107L, 124L, 142L, 160L, 177L, 195L, 212L, 230L, 247L, 265L, 282L,
				299L, 316L, 333L, 350L, 366L, 383L, 400L, 416L, 432L, 448L, 464L, 480L, 496L, 511L, 527L, 542L, 557L,
				572L, 587L, 601L, 616L, 630L, 644L, 658L, 671L, 685L, 698L, 711L, 724L, 736L, 748L, 760L, 772L, 784L,
				795L, 806L, 817L, 828L, 838L, 848L, 858L, 868L, 877L, 886L, 895L, 904L, 912L, 920L, 928L, 935L, 942L,
				949L, 955L, 962L, 968L, 973L, 979L, 984L, 989L, 993L, 997L, 1001L, 1005L, 1008L, 1011L, 1014L, 1016L,
				1018L, 1020L, 1021L, 1022L, 1023L, 1023L, 1024L };
		int[] curveTable = { 0, 16690644, 32880479, 48153384, 62229728, 74973930, 86369256, 96479729, 105414357, 113300430,
				120266517, 126433105, 131908340, 136786835, 141150102, 145067754, 148598985, 151794041, 154695594,
				157339936, 159758012, 161976285, 164017462, 165901096, 167644085, 169261088, 170764865, 172166566,
				173475966, 174701664, 175851253, 176931453, 177948234, 178906916, 179812249, 180668491, 181479465,
				182248612, 182979042, 183673564, 184334730, 184964856, 185566051, 186140241, 186689186, 187214497,
				187717654, 188200015, 188662833, 189107261, 189534365, 189945129, 190340468, 190721226, 191088191,
				191442093, 191783613, 192113386, 192432003, 192740018, 193037948, 193326278, 193605462, 193875925,
				194138069, 194392269, 194638879, 194878233, 195110644, 195336410, 195555809, 195769107, 195976553,
				196178384, 196374824, 196566085, 196752369, 196933867, 197110760, 197283221, 197451414, 197615494,
				197775610, 197931905, 198084511, 198233559, 198379171, 198521464, 198660550, 198796535, 198929523,
				199059610, 199186891, 199311455, 199433388, 199552772, 199669686, 199784207, 199896405, 200006352,
				200114114, 200219756, 200323339, 200424923, 200524565, 200622320, 200718241, 200812379, 200904784,
				200995502, 201084580, 201172061, 201257988, 201342401, 201425341, 201506846, 201586952, 201665695,
				201743110, 201819229, 201894086, 201967711, 202040133, 202111384, 202181490, 202250478, 202318377,
				202385210, 202451003, 202515780, 202579564, 202642378, 202704243, 202765182, 202825215, 202884361,
				202942641, 203000072, 203056674, 203112465, 203167461, 203221679, 203275136, 203327848, 203379830,
				203431098, 203481665, 203531546, 203580755, 203629305, 203677210, 203724483, 203771135, 203817178,
				203862626, 203907488, 203951777, 203995504, 204038678, 204081310, 204123411, 204164990, 204206058,
				204246622, 204286693, 204326280, 204365390, 204404033, 204442218, 204479951, 204517241, 204554097,
				204590524, 204626532, 204662126, 204697315, 204732104, 204766501, 204800513, 204834145, 204867404,
				204900297, 204932829, 204965005, 204996833, 205028318, 205059464, 205090278, 205120765, 205150929,
				205180777, 205210313, 205239541, 205268468, 205297096, 205325431, 205353478, 205381241, 205408723,
				205435930, 205462865, 205489533, 205515937, 205542081, 205567969, 205593605, 205618993, 205644135,
				205669037, 205693700, 205718129, 205742326, 205766296, 205790041, 205813564, 205836869, 205859958,
				205882835, 205905502, 205927962, 205950219, 205972274, 205994131, 206015792, 206037260, 206058537,
				206079627, 206100530, 206121251, 206141791, 206162152, 206182338, 206202349, 206222189, 206241860,
				206261363, 206280702, 206299877, 206318891, 206337747, 206356445, 206374989, 206393379, 206411618,
				206429708, 206447651, 206465447, 206483100, 206500610, 206517980, 206535211, 206552305, 206569264,
				206586088, 206602781, 206619342, 206635774, 206652079, 206668257, 206684310, 206700240, 206716048,
				206731735, 206747304, 206762754, 206778088, 206793307, 206808411, 206823404, 206838285, 206853055,
				206867717, 206882271, 206896719, 206911061, 206925299, 206939434, 206953467, 206967399, 206981231,
				206994964, 207008600, 207022139, 207035583, 207048932, 207062188, 207075350, 207088421, 207101402,
				207114293, 207127094, 207139808, 207152435, 207164976, 207177432, 207189803, 207202090, 207214295,
				207226418, 207238460, 207250422, 207262305, 207274108, 207285834, 207297483, 207309056, 207320553,
				207331975, 207343323, 207354597, 207365799, 207376929, 207387987, 207398975, 207409893, 207420742,
				207431522, 207442234, 207452879, 207463457, 207473969, 207484416, 207494798, 207505115, 207515369,
				207525560, 207535688, 207545754, 207555759, 207565704, 207575588, 207585412, 207595177, 207604884,
				207614532, 207624123, 207633657, 207643134, 207652556, 207661921, 207671232, 207680488, 207689690,
				207698838, 207707934, 207716976, 207725966, 207734905, 207743792, 207752628, 207761414, 207770150,
				207778836, 207787473, 207796061, 207804601, 207813092, 207821537, 207829934, 207838284, 207846588,
				207854846, 207863059, 207871226, 207879348, 207887426, 207895460, 207903450, 207911396, 207919300,
				207927161, 207934979, 207942756, 207950491, 207958184, 207965836, 207973448, 207981019, 207988551,
				207996042, 208003495, 208010908, 208018282, 208025618, 208032915, 208040175, 208047397, 208054582,
				208061730, 208068841, 208075916, 208082954, 208089957, 208096923, 208103855, 208110751, 208117613,
				208124440, 208131233, 208137992, 208144717, 208151408, 208158067, 208164692, 208171284, 208177844,
				208184372, 208190867, 208197331, 208203763, 208210163, 208216533, 208222872, 208229180, 208235457,
				208241704, 208247922, 208254109, 208260267, 208266395, 208272495, 208278565, 208284606, 208290619,
				208296604, 208302561, 208308489, 208314390, 208320263, 208326109, 208331928, 208337719, 208343484,
				208349222, 208354934, 208360620, 208366279, 208371913, 208377521, 208383103, 208388660, 208394192,
				208399699, 208405181, 208410638, 208416071, 208421479, 208426863, 208432223, 208437559, 208442872,
				208448161, 208453427, 208458669, 208463888, 208469085, 208474258, 208479409, 208484538, 208489644,
				208494728, 208499789, 208504829, 208509848, 208514844, 208519819, 208524773, 208529705, 208534617,
				208539507, 208544377, 208549226, 208554055, 208558863, 208563651, 208568418, 208573166, 208577894,
				208582602, 208587290, 208591959, 208596608, 208601238, 208605849, 208610441, 208615014, 208619568,
				208624103, 208628620, 208633118, 208637598, 208642060, 208646504, 208650929, 208655337, 208659727,
				208664099, 208668454, 208672791, 208677111, 208681413, 208685699, 208689967, 208694218, 208698452,
				208702670, 208706871, 208711055, 208715223, 208719375, 208723510, 208727629, 208731732, 208735819,
				208739890, 208743946, 208747985, 208752009, 208756018, 208760011, 208763988, 208767951, 208771898,
				208775830, 208779747, 208783649, 208787537, 208791409, 208795267, 208799111, 208802940, 208806754,
				208810554, 208814340, 208818112, 208821869, 208825613, 208829342, 208833058, 208836760, 208840448,
				208844123, 208847784, 208851432, 208855066, 208858687, 208862294, 208865889, 208869470, 208873038,
				208876593, 208880136, 208883665, 208887182, 208890686, 208894178, 208897657, 208901123, 208904577,
				208908019, 208911448, 208914865, 208918270, 208921663, 208925044, 208928413, 208931770, 208935115,
				208938448, 208941770, 208945080, 208948378, 208951665, 208954940, 208958204, 208961457, 208964698,
				208967928, 208971147, 208974355, 208977552, 208980738, 208983913, 208987077, 208990230, 208993372,
				208996504, 208999624, 209002735, 209005835, 209008924, 209012003, 209015071, 209018129, 209021177,
				209024214, 209027242, 209030259, 209033266, 209036263, 209039250, 209042227, 209045194, 209048152,
				209051099, 209054037, 209056965, 209059884, 209062793, 209065692, 209068582, 209071462, 209074333,
				209077195, 209080047, 209082890, 209085724, 209088549, 209091364, 209094171, 209096968, 209099756,
				209102536, 209105306, 209108068, 209110821, 209113564, 209116300, 209119026, 209121744, 209124453,
				209127154, 209129846, 209132529, 209135204, 209137871, 209140529, 209143179, 209145821, 209148454,
				209151079, 209153696, 209156305, 209158906, 209161498, 209164083, 209166660, 209169228, 209171789,
				209174342, 209176887, 209179424, 209181953, 209184475, 209186988, 209189495, 209191993, 209194484,
				209196968, 209199443, 209201912, 209204373, 209206826, 209209272, 209211711, 209214142, 209216566,
				209218983, 209221393, 209223795, 209226190, 209228578, 209230959, 209233333, 209235700, 209238059,
				209240412, 209242758, 209245097, 209247429, 209249754, 209252073, 209254384, 209256689, 209258987,
				209261279, 209263563, 209265841, 209268113, 209270378, 209272636, 209274888, 209277133, 209279371,
				209281604, 209283830, 209286049, 209288262, 209290469, 209292669, 209294864, 209297051, 209299233,
				209301409, 209303578, 209305741, 209307898, 209310049, 209312194, 209314332, 209316465, 209318592,
				209320713, 209322828, 209324936, 209327039, 209329137, 209331228, 209333313, 209335393, 209337467,
				209339535, 209341597, 209343654, 209345705, 209347751, 209349790, 209351824, 209353853, 209355876,
				209357893, 209359905, 209361912, 209363913, 209365908, 209367898, 209369883, 209371862, 209373836,
				209375804, 209377768, 209379726, 209381678, 209383626, 209385568, 209387505, 209389437, 209391363,
				209393285, 209395201, 209397112, 209399018, 209400919, 209402815, 209404706, 209406592, 209408473,
				209410349, 209412220, 209414086, 209415948, 209417804, 209419655, 209421502, 209423344, 209425181,
				209427013, 209428840, 209430663, 209432481, 209434294, 209436102, 209437906, 209439705, 209441500,
				209443290, 209445075, 209446855, 209448631, 209450403, 209452170, 209453932, 209455690, 209457444,
				209459193, 209460937, 209462677, 209464413, 209466144, 209467871, 209469593, 209471311, 209473025,
				209474735, 209476440, 209478141, 209479837, 209481529, 209483218, 209484901, 209486581, 209488257,
				209489928, 209491595, 209493258, 209494917, 209496571, 209498222, 209499869, 209501511, 209503150,
				209504784, 209506414, 209508041, 209509663, 209511281, 209512896, 209514506, 209516113, 209517715,
				209519314, 209520909, 209522500, 209524087, 209525670, 209527249, 209528825, 209530396, 209531964,
				209533528, 209535089, 209536645, 209538198, 209539747, 209541293, 209542835, 209544373, 209545907,
				209547438, 209548965, 209550488, 209552008, 209553524, 209555037, 209556546, 209558051, 209559553,
				209561051, 209562546, 209564037, 209565525, 209567010, 209568490, 209569968, 209571441, 209572912,
				209574379, 209575842, 209577303, 209578759, 209580213, 209581663, 209583109, 209584552, 209585992,
				209587429, 209588862, 209590292, 209591719, 209593142, 209594562, 209595979, 209597393, 209598803,
				209600210, 209601614, 209603015, 209604413, 209605807, 209607198, 209608586, 209609971, 209611353,
				209612731, 209614107, 209615479, 209616848, 209618215, 209619578, 209620938, 209622295, 209623649,
				209624999, 209626347, 209627692, 209629034, 209630373, 209631709, 209633042, 209634372, 209635699,
				209637023, 209638344, 209639662, 209640977, 209642289, 209643599, 209644905, 209646209, 209647510,
				209648808, 209650103, 209651395, 209652685, 209653971, 209655255, 209656536, 209657814, 209659090,
				209660362, 209661632, 209662899, 209664164, 209665426, 209666684, 209667941, 209669194, 209670445,
				209671693, 209672938, 209674181, 209675421, 209676658, 209677893, 209679125, 209680355, 209681581,
				209682806, 209684027, 209685246, 209686463, 209687676, 209688888, 209690096, 209691302, 209692506,
				209693707, 209694906, 209696101, 209697295, 209698486, 209699674, 209700860, 209702044, 209703224,
				209704403, 209705579, 209706752, 209707924, 209709092, 209710258, 209711422, 209712584, 209713743,
				209714899, 209716053, 209717205, 209718354, 209719501, 209720646, 209721788, 209722928, 209724066,
				209725201, 209726334, 209727465, 209728593, 209729719, 209730843, 209731964, 209733083, 209734200,
				209735314, 209736427, 209737537, 209738644, 209739750, 209740853, 209741954, 209743053, 209744150,
				209745244, 209746336, 209747426, 209748514, 209749599, 209750683, 209751764, 209752843, 209753920 };
		GameCanvas.mouseName = "mou";
		GameCanvas.crashed = false;
		GameCanvas.boostTimer = -1;
		GameCanvas.helpShown = false;
		GameCanvas.idleTicks = -1;
		GameCanvas.aboutShown = false;
		GameCanvas.running = false;
		GameCanvas.dirty = false;
		GameCanvas.lastSoundTime = 0L;
		GameCanvas.endTime = 0L;
		GameCanvas.frameCounter = 0;
	}

	/**
	 * The index is set before the reload, and both files are picked by the language's name suffix.
	 */
	private static void loadLanguage(int i) {
		Mid.langIndex = i;
		Mid.reloadLanguage();
		driverNames = loadLines("lang" + Mid.langNames[Mid.langIndex] + ".dat");
		birdOffsetsY = loadLines("highscores" + Mid.langNames[Mid.langIndex] + ".dat");
	}

	/**
	 * Returns str unchanged when str or the pattern a is empty; an empty pattern would match at
	 * index 0 forever and never advance. Example: "a^b" with "^" and "\n" gives "a\nb".
	 */
	private static String replaceAll(String str, String a, String b) {
		int l;
		int d;
		if (str.length() == 0) {
			return str;
		}
		if ((l = a.length()) == 0) {
			return str;
		}
		StringBuffer sb = new StringBuffer();
		while ((d = str.indexOf(a)) != -1) {
			if (d != 0) {
				// l equals a.length(), so this takes exactly the text before the match.
				sb.append(str.substring(0, d - l + a.length()) + b);
			} else {
				sb.append(b);
			}

			// Skips past the match so the next search starts after it.
			str = str.substring(d + l);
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

	private void setupList(int[] rect, int itemCount, int itemHeight, int spacing, boolean b, int scrollSpeed,
			boolean b2) {
		// Defaults: cursor on row 0, and -1 lets the list origin be computed.
		setupList(rect, itemCount, itemHeight, spacing, b, scrollSpeed, b2, 0, -1);
	}

	private void setupList(int[] rect, int itemCount, int itemHeight, int spacing, boolean b, int scrollSpeed,
			boolean b2, int vk, int selected) {
		int[] array = new int[itemCount];
		for (int i = 0; i < array.length; i++) {
			array[i] = itemHeight;
		}
		setupList(rect, array, spacing, b, scrollSpeed, b2, vk, selected);
	}

	private void setupList(int[] rect, int[] itemHeights, int spacing, boolean b, int scrollSpeed, boolean b2) {
		setupList(rect, itemHeights, spacing, b, scrollSpeed, b2, 0, -1);
	}

	/**
	 * Needs at least one item, because itemHeights[0] is read below. rect is {x, y, width,
	 * height}.
	 */
	private void setupList(int[] rect, int[] itemHeights, int spacing, boolean b, int scrollSpeed, boolean b2, int vk,
			int selected) {
		cellX = rect[0];
		// Reserves cellSize (8) pixels above and below for the scroll arrows.
		cellY = rect[1] + cellSize;
		cellW = rect[2];
		cellH = rect[3] - (cellSize << 1);

		this.itemHeights = itemHeights;
		// This field holds the gap between rows.
		itemGap = spacing;
		this.dragStart = scrollSpeed;
		moveDelta = vk;
		firstVisible = 0;
		this.lastCell = selected;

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
		if (contentHeight <= cellH) {
			// the whole list fits: center it vertically
			lastCell = cellY + ((cellH - contentHeight) >> 1);
		} else {
			if (b && sameHeight) {
				// shrink the visible area to a whole number of rows
				int n = cellH / (itemHeights[0] + spacing);
				int totalHeight = n * (itemHeights[0] + spacing);
				if (totalHeight + itemHeights[0] <= cellH) {
					totalHeight += itemHeights[0];
				} else {
					totalHeight -= spacing;
				}

				cellY += ((cellH - totalHeight) >> 1);
				cellH = totalHeight;
			}

			if (this.lastCell == -1) {
				// firstVisible is 0 here, so this puts the first row at cellY.
				lastCell = cellY - calculateTotalHeight(firstVisible - 1, true);
			}
		}

		updateVisibleRange2();
	}

	// Finds the first and last item that lie inside the visible area.
	private void updateVisibleRange2() {
		firstVisible = -1;
		holdTime = itemHeights.length - 1;

		int tmp = lastCell;
		for (int i = 0; i < itemHeights.length; i++) {
			if (firstVisible == -1) {
				if (tmp + itemHeights[i] > cellY) {
					firstVisible = i;
				}
			}
			if (tmp >= cellY + cellH) {
				holdTime = i - 1;
				return;
			}

			tmp += itemHeights[i] + itemGap;
		}
	}

	/**
	 * Sums rows 0..index. A gap follows each row except the list's last one, and follows row index
	 * only if includeSpacing. Example: heights {10,10,10}, gap 2: index 1 gives 24 with spacing,
	 * 22 without, and index -1 gives 0.
	 */
	private int calculateTotalHeight(int index, boolean includeSpacing) {
		int tmp = 0;
		for (int i = 0; i <= index && i < itemHeights.length; i++) {
			tmp += itemHeights[i];

			if (i < itemHeights.length - 1 && (i < index || includeSpacing)) {
				tmp += itemGap;
			}
		}
		return tmp;
	}

	/**
	 * direction 0 moves down and 1 moves up. With dragStart 0 the cursor row is kept visible;
	 * with 1 the list slides 2px per call, but only when it overflows.
	 */
	public final void moveSelection(int direction) {

		activeCell = direction;
		if (dragStart == 0) {

			if (activeCell == 0) {
				if (moveDelta < itemHeights.length - 1) {
					moveDelta++;
				}

				// When the list overflows and the cursor reaches the last visible row, one more
				// row is revealed.
				if (contentHeight > cellH && moveDelta >= holdTime) {
					holdTime = moveDelta + 1;
					if (holdTime > itemHeights.length - 1) {
						holdTime = itemHeights.length - 1;
					}
				} else if (moveDelta < holdTime - 1
						|| lastCell + calculateTotalHeight(holdTime, false) <= cellY + cellH) {
					return;
				}

				// Aligns the bottom of row holdTime with the area's bottom.
				lastCell = cellY + cellH - calculateTotalHeight(holdTime, false);
				int l = calculateTotalHeight(moveDelta - 1, true);

				// Keeps the top of the cursor row visible.
				if (lastCell + l < cellY) {
					lastCell = cellY - l;
				}

				// Never leaves a gap above the first row.
				if (lastCell > cellY) {
					lastCell = cellY;
				}
			} else if (activeCell == 1) {
				if (moveDelta > 0) {
					moveDelta--;
				}

				// Mirror of the downward case: reveals one more row above.
				if (contentHeight > cellH && moveDelta <= firstVisible) {
					firstVisible = moveDelta - 1;

					if (firstVisible < 0) {
						firstVisible = 0;
					}
				} else if (moveDelta != firstVisible + 1
						|| lastCell + calculateTotalHeight(firstVisible - 1, false) >= cellY) {
					return;
				}

				// Aligns the top of row firstVisible with cellY.
				lastCell = cellY - calculateTotalHeight(firstVisible - 1, true);

				int l = calculateTotalHeight(moveDelta, false);
				// Keeps the bottom of the cursor row inside the area.
				if (lastCell + l > cellY + cellH) {
					lastCell = cellY + cellH - l;
				}

				if (lastCell + contentHeight < cellY + cellH) {
					lastCell = cellY;
				}
			}
		} else if (dragStart == 1 && cellH < contentHeight) {
			if (activeCell == 0) {
				lastCell -= 2;
				// Stops once the list's end meets the area's bottom.
				if (lastCell + contentHeight < cellY + cellH) {
					lastCell = cellY + cellH - contentHeight;
				}
			} else if (activeCell == 1) {
				lastCell += 2;
				// Stops once the first row meets cellY.
				if (lastCell > cellY) {
					lastCell = cellY;
				}
			}
		}

		updateVisibleRange2();
	}

	public final void drawMenu(Graphics g) {
		// On the 176x208 screen: 5px side margins and 3px gaps next to the top and bottom bars.
		int[] rect = { 5, topBarImage.getHeight() + 3, 176 - 10,
				208 - topBarImage.getHeight() - 6 - bottomBarImage.getHeight() };

		int y = lastCell;
		// Advances y from the list origin to the first visible row.
		for (int i = 0; i < firstVisible; i++) {
			y += itemHeights[i] + itemGap;
		}

		switch (screenState) {
			case 3:
				if (subState != 1 && subState != 2) {
					if (subState == 4 || subState == 5) {
						font.draw(g, driverNames[60], 176 >> 1, topBarImage.getHeight() >> 1,
								Graphics.HCENTER | Graphics.VCENTER);
					}
				} else {
					font.draw(g, driverNames[42 + stage], 176 >> 1, topBarImage.getHeight() >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				drawButtons(g, 1);
				break;
			default:
				break;
		}

		// Clipping cuts off rows that are only partly inside the area.
		g.setClip(0, cellY, 176, cellH);

		for (int i = firstVisible; i <= holdTime; i++) {
			switch (screenState) {
				case 3:
					switch (subState) {
						case 1:
						case 2:
							drawStandingRow(g, i, y, entries[i] == 3, entries[i]);
							break;
						case 4:
						case 5:
							drawTimeRow(g, i, y, entries[i] == 3, entries[i]);
							break;
					}
					break;
				case 6:
					drawStandingEntry(g, i, y, dialogTexts[i].id == levelLoaded);
					break;
				default:
					break;
			}

			y += itemHeights[i] + itemGap;
		}
		g.setClip(0, 0, 176, 208);

		// The up arrow appears only when rows are hidden above the area.
		if (lastCell < cellY) {
			drawBar(g, cellX + (cellW >> 1), cellY - cellSize + borderWidth, cellInner, true,
					0xff000000);
		}

		// The down arrow appears only when the list runs past the area's bottom.
		if (lastCell + contentHeight > cellY + cellH) {
			drawBar(g, cellX + (cellW >> 1), cellY + cellH + borderWidth, cellInner, false,
					0xff000000);
		}
	}

	// Draws a small filled arrow, pointing up or down, as a scroll hint.
	private static void drawBar(Graphics g, int cx, int y, int height, boolean up, int color) {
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
				drawTransition(g);
				return;
			case 1:
				drawBackground(g);
				drawMenu2(g);

				g.setColor(0xff9999);
				g.setClip(0, 0, 176, 208);
				g.setClip(0, 0, 176, 208);

				g.setColor(0xff0000);

				if (subState == 2) {
					drawBoard(g, aboutShown);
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
									// moves to subState 3 and restarts frameCounter.
									if (-1 == level.drawSequenceTimed(g, 0, frameCounter, 88, 104, (byte) 0,
											false)) {
										subState = 3;
										frameCounter = 0;
										// athleteState holds six ints per athlete. The record
										// starting at index 18 never gets the random speed bonus.
										for (int j = 0; j < athleteState.length; j += 6) {
											athleteState[j + 4] = 2;
											athleteState[j + 5] = randomInt(0, 200);

											if (randomInt(0, 100) < ScaledConstants.levelValuesB[difficulty] && j != 18) {
												athleteState[j + 3] += ScaledConstants.OFFSET_M;
											}
										}

									}
								}
								if (6 == subState) {
									g.drawImage(bonusImage, 88, bottomY, Graphics.HCENTER | Graphics.VCENTER);
								}
								if (subState == 3) {
									if (frameCounter < 300) {
										level.drawSequenceTimed(g, 1, frameCounter, 88, 104, (byte) 0, false);
									}
									if (bounceState == 1) {
										iconSprite.drawSequence(g, 2, blinkTimer, 88, 104, (byte) 0);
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
								drawStandings(g);
								drawTimer(g);

								if (selectedLevel >= 0) {
									for (int ii = 0; ii < buttonCoords.length; ii += stride) {
										labelSprite
												.drawParts(g, buttonCoords[ii + 1], buttonCoords[ii + 2],
														Graphics.BASELINE | Graphics.HCENTER, (byte) 0);
										labelSprite.drawParts(g, buttonCoords[ii] + menuLevel,
												buttonCoords[ii + 2], Graphics.BASELINE | Graphics.HCENTER,
												(byte) 0);
									}
								}

								if (6 == subState) {
									g.drawImage(bonusImage, 88, bottomY, Graphics.HCENTER | Graphics.VCENTER);
								}

								if (subState == 2) {
									if (-1 == level.drawSequenceTimed(g, 0, frameCounter, 88, 104, (byte) 0,
											false)) {
										subState = 3;
										frameCounter = 0;
										for (int j = 0; j < athleteState.length; j += 6) {
											athleteState[j + 4] = 1;
										}

									}
								}

								if (subState == 3 && frameCounter < 500 && selectedLevel == -1) {
									level.drawSequenceTimed(g, 1, frameCounter, 88, 104, (byte) 0, false);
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
								drawTrack(g);

								if (subState == 2) {
									if (-1 == level.drawSequenceTimed(g, 0, frameCounter, 88, 104, (byte) 0,
											false)) {
										subState = 3;
										for (int j = 0; j < athleteState.length; j += 6) {
											athleteState[j + 4] = 6;
										}
										frameCounter = 0;
									}
								} else if (subState == 11) {
									font.draw(g, driverNames[58] + " " + (playerIndex + 1) + "/3", 176 >> 1,
											84, Graphics.HCENTER | Graphics.TOP);
								} else if (subState == 3 && frameCounter < 500 && bannerY == -1) {
									level.drawSequenceTimed(g, 1, frameCounter, 88, 104, (byte) 0, false);
								} else if (subState == 9 && playerIndex == 2) {
									g.drawImage(bonusImage, 88, bottomY, Graphics.HCENTER | Graphics.VCENTER);
								}

								int yy = 12;

								for (int j = 0; j < resultTimes.length; j++) {
									if (j == playerIndex && finished2 && !gameOver
											&& athleteState[4] != 10 && athleteState[4] != 11) {
										// the running player's time flickers with random digits
										int seconds = randomInt(10, 99);
										int hundredths = randomInt(10, 99);
										hudFont.draw(g, (j + 1) + "º: " + seconds + "." + hundredths, 0, yy,
												Graphics.LEFT | Graphics.TOP);
									} else {
										// Shows the whole part as resultTimes/1000 and the
										// fraction from the remainder.
										hudFont.draw(g,
												(j + 1) + "º: " + resultTimes[j] / 1000 + "."
														+ formatTwoDigits(resultTimes[j] % 1000), 0, yy,
												Graphics.LEFT | Graphics.TOP);
									}
									yy += 12;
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
								drawRaceView(g);
								if (subState == 2) {
									if (-1 == level.drawSequenceTimed(g, 0, frameCounter, 88, 104, (byte) 0, false)) {
										subState = 3;
										frameCounter = 0;
									}
								}
								if (6 == subState) {
									g.drawImage(bonusImage, 88, bottomY, Graphics.HCENTER | Graphics.VCENTER);
								}
								if (subState == 3) {
									if (frameCounter < 500) {
										level.drawSequenceTimed(g, 1, frameCounter, 88, 104, (byte) 0, false);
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
					drawMenu(g);

					if (subState == 2 || subState == 5) {
						drawBoard(g, aboutShown);
					}
				}
				return;
			case 4:
				drawBoard(g, true);
				return;
			case 6:
				drawBackground(g);

				drawMenu(g);
				return;
			case 7:
				if (subState > 0) {
					drawMenuPanel(g);

					font.draw(
							g,
							driverNames[65 + indexOf(entries, 3)],
							176 - animTime / 20
									% (176 + font.measure(driverNames[65 + indexOf(entries, 3)].toCharArray())),
							163, Graphics.LEFT | Graphics.TOP);
					font.draw(g, driverNames[36], 2, 208 - (bottomBarImage.getHeight() >> 1),
							Graphics.LEFT | Graphics.VCENTER);
				}

				if (subState == 4) {
					drawBoard(g, false);
				}
				return;
			case 8:
				g.drawImage(backdropImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				g.setClip(0, 0, 176, 208);

				font.draw(g, driverNames[64], 0, 163, 176, 45, Graphics.HCENTER | Graphics.VCENTER);
				return;
			default:
				return;
		}
	}

	private void drawTransition(Graphics g) {
		// Stays false if painting stops early, so true means a full frame was drawn.
		keyHeld = false;
		switch (pageIndex) {
			case 1:
				if (Mid.splashImageEnabled) {
					g.setColor(0xff9ece0e);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(trackImage, scoreLimitA, lapCount, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(0xffff9900);
					g.fillRect(0, 0, 176, 208);
				}
				break;
			case 2:
				g.setColor(0xff000000);
				if (Mid.splashImageEnabled)
					drawTriangle(g, scoreLimitA + frameRate - 14, lapCount + bestTime, 14);
				// flashTimer has 10 fractional bits; 5120 extends each line 5px past the corners.
				g.drawLine(scoreLimitA - (flashTimer >> 10), lapCount, scoreLimitA + frameRate + (flashTimer >> 10), lapCount);
				g.drawLine(scoreLimitA - (flashTimer >> 10), lapCount + bestTime, scoreLimitA + frameRate + (flashTimer >> 10),
						lapCount + bestTime);
				g.drawLine(scoreLimitA, lapCount - (flashTimer >> 10), scoreLimitA, lapCount + bestTime + (flashTimer >> 10));
				g.drawLine(scoreLimitA + frameRate, lapCount - (flashTimer >> 10), scoreLimitA + frameRate,
						lapCount + bestTime + (flashTimer >> 10));

				break;
			case 3:
				g.setClip(0, 0, 176, 208);
				g.setColor(0xff000000);
				// Here flashTimer is a 0..7 index choosing which region around the rectangle is blacked
				// out.
				switch (flashTimer) {
					case 0:
						g.fillRect(0, lapCount + bestTime, scoreLimitA, 208 - (lapCount + bestTime));
						break;
					case 1:
						g.fillRect(scoreLimitA, 0, frameRate, lapCount);
						break;
					case 2:
						g.fillRect(scoreLimitA + frameRate, lapCount + bestTime, 176 - (scoreLimitA + frameRate),
								208 - (lapCount + bestTime));
						break;
					case 3:
						g.fillRect(scoreLimitA + frameRate, 0, 176 - (scoreLimitA + frameRate), lapCount);
						break;
					case 4:
						g.fillRect(0, lapCount, scoreLimitA, bestTime);
						break;
					case 5:
						g.fillRect(scoreLimitA, lapCount + bestTime, frameRate, 208 - (lapCount + bestTime));
						break;
					case 6:
						g.fillRect(0, 0, scoreLimitA, lapCount);
						break;
					case 7:
						g.fillRect(scoreLimitA + frameRate, lapCount, 176 - (scoreLimitA + frameRate), bestTime);
						break;
				}

				break;
			case 4:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				// Clips drawing to the rectangle at scoreLimitA, lapCount.
				g.setClip(scoreLimitA, lapCount, frameRate, bestTime);
				if (Mid.splashImageEnabled) {
					g.drawImage(trackImage, scoreLimitA, lapCount, Graphics.LEFT | Graphics.TOP);
					drawTriangle(g, scoreLimitA + frameRate - 14, lapCount + bestTime, 14);
				}
				drawGrid(g, scoreLimitA, lapCount, trackImage.getWidth(), bestTime);
				break;
			case 5:
				g.setColor(0);
				g.drawImage(highlightImage, lastEvent, fieldOffset, Graphics.LEFT | Graphics.TOP);
				drawGrid(g, lastEvent, fieldOffset, moves, heightOffset);
				break;
			case 6:
				g.setColor(0);
				g.drawImage(highlightImage, lastEvent, fieldOffset, Graphics.LEFT | Graphics.TOP);
				break;
			case 8:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(highlightImage, lastEvent, fieldOffset, Graphics.LEFT | Graphics.TOP);
				break;
		}
		keyHeld = true;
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

	private void drawMenu2(Graphics graphics) {

		graphics.setClip(0, 0, 176, 208);
		drawBackground(graphics);

		graphics.setClip(0, 0, 176, 208);

		if (inputMode == 3)
			font.draw(graphics, Mid.titles[Mid.titleIndex],
					88,
					(topBarImage.getHeight()) >> 1, 3);
		else
			font.draw(graphics, driverNames[inputMode],
					88,
					(topBarImage.getHeight()) >> 1, 3);

		int iconX = 176 - digitSprites.getWidth(6);
		int iconY = 208 - digitSprites.getHeight(6)
				- topBarImage.getHeight();

		digitSprites.draw(graphics, 6, iconX, iconY, (byte) 0);

		digitSprites.drawFrame(graphics, 1, blinkTimer, iconX, iconY,
				true);

		int rowY = cursorX2 + (digitSprites.getPartHeight(4) >> 1);

		// An arrow is drawn one row step above the first row only when earlier items are scrolled
		// off.
		if (firstVisible2 > 0)

			drawBar(graphics, 44,

			rowY

			- (digitSprites.getPartHeight(4) >> 1) - cursorLimit, 5, true, 0);

		// The range firstVisible2 to lastVisible must be valid in currentPage, and also in
		// Mid.items when inputMode is 3.
		for (int index = firstVisible2; index <= lastVisible; index++) {

			int rowWidth = 25

			+ (inputMode == 3 ? font.measure(Mid.items[index].toCharArray())

					: font.measure(driverNames[currentPage[index]]

							.toCharArray()));

			// loadingCount is a percentage of the row width. For example, 50 with a width of 80
			// shifts the row by 40 px.
			int slideX = loadingCount * rowWidth / 100;

			if (index == comboCount) {

				digitSprites.drawParts(graphics, 5, rowWidth + slideX, rowY, (byte) 0);

				// This tiles part 4 leftward from the row end down to 0. A part width of 0 or less
				// would never end the loop.
				for (int curSegX = rowWidth; curSegX >= 0; curSegX -= digitSprites

				.getPartWidth(4)) {

					digitSprites.drawParts(graphics, 4, curSegX + slideX, rowY,

					(byte) 0);

				}

			}

			graphics.setClip(0, 0, 176, 208);

			if (inputMode == 3)

				font.draw(graphics, Mid.items[index], 10,

				rowY, 6);

			else {

				font.setStyle(1);

				font.draw(graphics, driverNames[currentPage[index]],

				10, rowY, 6);

			}

			rowY += (digitSprites.getPartHeight(4) >> 1) + cursorLimit;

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

			font.draw(graphics, driverNames[36], 2,

			208 - (bottomBarImage.getHeight() >> 1), 6);

		// Bits 2, 4 and 8 all draw at the same right-hand spot, so setting more than one overlaps
		// the labels.
		if ((flags & 2) == 2)

			font.draw(graphics, driverNames[37], 174,

			208 - (bottomBarImage.getHeight() >> 1), 10);

		if ((flags & 4) == 4)

			font.draw(graphics, driverNames[38],
					174,
					208 - (bottomBarImage.getHeight() >> 1), 10);

		if ((flags & 8) == 8)

			font.draw(graphics, driverNames[39],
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
		refresh();
		bonusImage = ResourceLoader.getInstance().loadImage("finish.png");
		bottomY = -bonusImage.getHeight();
		refresh();
	}

	private void loadRaceAssets() {
		animTime = 0;
		countdown = 0;
		bestTimes = new int[4];
		entries = new int[4];
		paused = false;
		refresh();
		bounceState = 0;

		if (bgImage == null) {
			bgImage = ResourceLoader.getInstance().loadImage("b_g.png");
		}

		refresh();

		if (fence == null) {
			fence = ResourceLoader.getInstance().loadImage("valla.png");
		}

		cursorY = bgImage.getHeight();
		refresh();
		refresh();

		loadTrackData(new StringBuffer().append("1_p_").append(difficulty)
				.append(".dat").toString());
		refresh();

		scoreTable = new int[20];

		for (int i = 0; i < scoreTable.length; i += 2) {
			// Each pair is a position and a per-tick delta that is always negative, between -51200
			// and -30720. updateParticles adds the delta to the position each tick.
			scoreTable[i] = randomInt(-maxSpeed << 10, maxSpeed << 10);
			scoreTable[i + 1] = randomInt(-50 << 10, -30 << 10);
		}

		refresh();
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

		refresh();
		objects = loadTrackPoints("1_o.dat");
		refresh();
		colCounts = new int[4];

		if (iconSprite == null) {
			iconSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("objetos.ajo"), 0);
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
			athleteState[i + 3] = ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2];
			athleteState[i + 1] = 3 - i / 6;
		}

		refresh();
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
		refresh();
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
			athleteState[i + 3] = ScaledConstants.countTable[difficulty];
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
		refresh();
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
		refresh();

		if (bgImage == null) {
			bgImage = ResourceLoader.getInstance().loadImage("b_g.png");
		}

		cursorY = bgImage.getHeight();
		refresh();
		// Unlike the other assets, this sheet is always reloaded rather than kept when non-null.
		athleteSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo.aej"), -1, false);

		if (iconSprite == null) {
			iconSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("objetos.ajo"), 0);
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
		paused = false;
		bounceState = 0;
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

		refresh();
		refresh();
		objects = loadTrackPoints("3_o.dat");
		cellValues = new int[8];

		for (int i = 0; i < cellValues.length; i++) {
			// The eight checkpoints span twice the last segment position. For example, an end of
			// 1000 gives 0, 250, ..., 1750.
			cellValues[i] = i * (segments[segments.length - 2] * 2) / cellValues.length;
		}

		refresh();
		colCounts = new int[1];
		refresh();
		athleteState = new int[6];

		for (int i = 0; i < 6; i += 6) {
			athleteState[i + 0] = 0;
			athleteState[i + 2] = 0;
			athleteState[i + 3] = ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2];
			athleteState[i + 1] = 0 - i / 6;
			athleteState[i + 4] = 5;
		}

		refresh();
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
		refresh();
		updateRacers(0);
		layoutTrackC();
		refresh();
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
		refresh();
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
		refresh();

		// Every slot but the last starts at -1. The last slot starts at 0.
		for (int i = 0; i < bestTimes.length - 1; i++) {
			bestTimes[i] = -1;
		}

		bestTimes[3] = 0;
		entries = new int[4];
		refresh();
		bgImage2 = ResourceLoader.getInstance().loadImage("b_g4.png");
		cursorY = bgImage2.getHeight();
		refresh();
		refresh();
		athleteSprites4 = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo4.ajo"), 0);
		refresh();
		carSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("catapult.ajo"), 0);
		refresh();
		cameraSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("cursor.aej"), -1, false);
		refresh();

		refresh();
		crowdSprites = new SpriteSheet(ResourceLoader.getInstance().readResource("vase.ajo"), 0);
		refresh();
		hudFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn.ajofont"));
		refresh();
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
		refresh();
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

		refresh();
		animData = new int[30];

		for (int j = 0; j < animData.length; j += 5) {
			// Slot 1 of the six 5-int entries is 2 - entry/2, so the entries get 2, 2, 1, 1, 0, 0.
			// Slot 0 starts at -1.
			animData[j + 1] = (jumpData.length - 5) / 5 - j / 5 / 2;
			animData[j + 0] = -1;
		}

		refresh();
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
		refresh();
		paused = false;
		countdown = 0;
		bounceState = 0;
		hudFont = TextRenderer.load(ResourceLoader.getInstance().readResource("fn.ajofont"));
		refresh();
		// This leaves out the bottom 15% of the image height. For example, 200 gives 200 - 30 =
		// 170.
		cursorY = bgImageAlt.getHeight() - 15 * bgImageAlt.getHeight() / 100;
		loadTrackData(new StringBuffer().append("2_p_").append(difficulty).append(".dat").toString());
		refresh();
		athleteSprites2 = new SpriteSheet(ResourceLoader.getInstance().readResource("apolo2.aej"), -1, false);
		refresh();
		objects = loadTrackPoints("2_o.dat");
		// The last object is moved onto the last segment position, so it sits exactly at the track
		// end. This needs segments from loadTrackData above and a non-null objects array.
		objects[objects.length - 2] = segments[segments.length - 2];
		colCounts = new int[4];

		if (labelSprite == null) {
			labelSprite = new SpriteSheet(ResourceLoader.getInstance().readResource("objetosNatacion.ajo"), 0);
		}

		refresh();
		athleteState = new int[24];
		finished = new boolean[4];

		for (int i = 0; i < 24; i += 6) {
			// Each of the four racers starts at -20 in 10-bit fixed point (-20480), and finished
			// is cleared per racer.
			athleteState[i + 0] = -20 << 10;
			athleteState[i + 2] = 3 - i / 6;
			athleteState[i + 3] = ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2];
			athleteState[i + 1] = 3 - i / 6;
			athleteState[i + 4] = 0;
			finished[i / 6] = false;
		}

		refresh();
		distances = new int[14];
		distances[1] = 14404007;
		distances[3] = 13740156;
		distances[5] = 44999;
		distances[7] = 13740156;
		distances[9] = 14404007;
		distances[11] = 15261117;
		distances[13] = 12303291;
		refresh();
		moveRacers();
		layoutTrackE();
		refresh();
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
				// State 11 waits until the page state is not 7 and frameCounter has passed 3000.
				if (screenState == 7 || frameCounter <= 3000) {
					return;
				}
				lapTime = 0;
				playerIndex++;
				if (lapTime > bestTimes[3]) {
					bestTimes[3] = lapTime;
				}
				byte target;
				// Every third attempt resets the counter and goes to page 3. Otherwise it goes to
				// page 2.
				if (playerIndex < 3) {
					target = 2;
				} else {
					playerIndex = 0;
					target = 3;
				}
				changePage(target, (byte) 0);
				return;
			default:
				return;
		}
		racers[base] = pos + vel;
	}

	private static void updateRacers(int trackIndex) {
		int half;
		int handled = 0;
		// The boost timer only counts down while positive and can end at or below zero.
		if (boostTimer > 0) {
			boostTimer -= 40;
		}

		// i is the racer's base offset in steps of 6, and handled is its number for colCounts and
		// bestTimes.
		for (int i = 0; i < athleteState.length; i += 6, handled++) {
			// The state timer advances by a fixed 40 per tick.
			athleteState[i + 5] += 40;
			advanceRacer(i);

			if (stage == 3) {
				half = colCounts[handled] / 2;
				// segments holds pairs, so (length - 2) / 2 is the number of the last pair.
				// With length 12 that is 5, starting at index 10.
				int lastSection = (segments.length - 2) / 2;
				if (countdown == 2 && bannerY < 0) {
					frameCounter = 0;
					bannerY = 100;
				} else {
					// countdown = 3 - min(3, lastSection - half). With lastSection 5 and half 4 it
					// becomes 2.
					countdown = lastSection - half;
					countdown = countdown >= 3 ? 3 : countdown;
					countdown = 3 - countdown;
				}
				int sectionStart = segments[(lastSection - 1) * 2];
				// Percentage through the last section: 100 * (pos - start) / (end - start). The
				// two entries must differ, and 100 * distance must fit in an int.
				cursorX = 100 * (athleteState[i + 0] - sectionStart) / (segments[lastSection * 2] - sectionStart);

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
					// The racer at trackIndex only gets the shake flag. Others switch to state 9
					// once past a difficulty percentage of the half-gap.
					if (i == trackIndex) {
						bounceState = 1;
					} else if (athleteState[i + 0] > zoneStart + half * ScaledConstants.weightsC[difficulty] / 100) {
						athleteState[i + 4] = 9;
					}
				}
			}

			// colCounts holds the even index of the racer's next checkpoint. At length - 2 there
			// are no checkpoints left.
			if (colCounts[handled] < segments.length - 2) {
				if (athleteState[i + 0] > segments[colCounts[handled] + 0] + ScaledConstants.LIMIT_B) {
					if (i == trackIndex && (stage != 3 || colCounts[handled] < segments.length - 6)) {
						// helpShown cancels exactly one boost. Both flags are cleared either way.
						if (!helpShown) {
							athleteState[i + 3] += ScaledConstants.OFFSET_E;
							if (stage == 3) {
								athleteState[i + 4] = 7;
							} else {
								athleteState[i + 4] = 4;
							}
							athleteState[i + 5] = 0;
							playSound2(finalMusicId);
						}
						helpShown = false;
						crashed = false;
					}

					if (i != trackIndex) {
						int fail;
						// The random roll is split into bands: below levelValuesA[difficulty] uses
						// the first range of the event, below levelValuesA[difficulty + 3] the
						// second, otherwise no change. sizeTableA has 4 entries per event and
						// stage starts at 1.
						int n = randomInt(0, 0x64);
						if (n < ScaledConstants.levelValuesA[difficulty]) {
							fail = randomInt(ScaledConstants.sizeTableA[(stage - 1) * 4 + 0 * 2], ScaledConstants.sizeTableA[(stage - 1) * 4 + 0 * 2 + 1]);
						} else if (n < ScaledConstants.levelValuesA[difficulty + 3]) {
							fail = randomInt(ScaledConstants.sizeTableA[(stage - 1) * 4 + 1 * 2], ScaledConstants.sizeTableA[(stage - 1) * 4 + 1 * 2 + 1]);
						} else {
							fail = 0;
						}
						athleteState[i + 3] += fail;
						// Only a negative change sends the racer into state 4 and restarts its
						// timer.
						if (fail < 0) {
							athleteState[i + 4] = 4;
							athleteState[i + 5] = 0;
						}
					}

					// The index always advances, so each checkpoint triggers once, even when no
					// boost was given.
					colCounts[handled] += 2;
				}
			} else if (stage == 1) {
				// State 3 guards this branch, so animTime is stored only once per racer.
				if (hasReachedFinish(i) && athleteState[i + 4] != 3) {
					athleteState[i + 4] = 3;
					if (i == trackIndex) {
						subState = 6;
						frameCounter = 0;
						playSound2(failSound);
					}
					bestTimes[handled] = animTime;
				}
			}

			// sizeTableB has 6 entries per event, a min/max pair per difficulty. For event 2 at
			// difficulty 1 it reads indices 8 and 9.
			athleteState[i + 3] = clamp(athleteState[i + 3], ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2], ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2 + 1]);
		}
	}

	private static void moveRacers() {
		int direction;
		int handled;

		if (boostTimer > 0) {
			boostTimer -= 40;
		}

		if (selectedLevel >= 0) {
			selectedLevel += 40;
			int bounce_time = 3000;
			if (selectedLevel > bounce_time) {
				selectedLevel = -1;
			}
		}

		int deltaY = 0;
		for (handled = 0; handled < athleteState.length; handled += 6, ++deltaY) {
			// A speed of zero counts as direction -1.
			direction = athleteState[handled + 3] > 0 ? 1 : -1;

			switch (athleteState[handled + 4]) {
				case 1:
				case 2:
				case 6:
					athleteState[handled + 0] += athleteState[handled + 3];
					break;
				case 5:
					athleteState[handled + 0] += athleteState[handled + 3] >> 1;
					break;
				case 7:
					// After 2000 (50 ticks of 40) state 7 reverses the speed and returns to state
					// 2. If the racer now moves forward, the current checkpoint is skipped.
					if (athleteState[handled + 5] > 2000) {
						athleteState[handled + 4] = 2;
						athleteState[handled + 3] *= -1;
						if (athleteState[handled + 3] > 0) {
							colCounts[deltaY] += 2;
						}
						// 0x12 is 18, the base of racer 3 (3 * 6). This method treats that racer
						// as the one under control. When it turns, every buttonCoords record whose
						// second slot is 9 becomes 15.
						if (handled == 0x12) {
							int index = 0;
							while (index < buttonCoords.length) {
								if (buttonCoords[index + 1] == 9) {
									buttonCoords[index + 1] = 15;
								}
								index += stride;
							}
						}
					}
					break;
				case 9:
				case 10:
					athleteState[handled + 0] += athleteState[handled + 3] + ScaledConstants.OFFSET_Y * direction;
					if (athleteState[handled + 5] > 2000) {
						athleteState[handled + 4] = 2;
					}
					break;
				default:
					break;
			}
			// The timer grows after the switch, so the 2000 checks above see the value from before
			// this tick.
			athleteState[handled + 5] += 40;

			// Recomputed because the state 7 branch may have just flipped the sign of the speed.
			direction = athleteState[handled + 3] > 0 ? 1 : -1;
			if (direction == 1) {
				if (colCounts[deltaY] < (segments.length - 2)) {
					if (athleteState[handled + 0] > segments[colCounts[deltaY]] + ScaledConstants.LIMIT_B) {
						// The first checkpoint and the last two give no boost or random change,
						// but the index below still advances.
						if (colCounts[deltaY] > 0 && colCounts[deltaY] < segments.length - 4) {
							if (handled == 18) {
								if (!helpShown) {
									athleteState[handled + 3] += ScaledConstants.OFFSET_E;
									athleteState[handled + 4] = 5;
									athleteState[handled + 5] = 0;
								}
								helpShown = false;
								crashed = false;
							}

							if (handled != 18) {
								int fail;
								int n = randomInt(0, 0x64);
								if (n < ScaledConstants.levelValuesD[difficulty]) {
									fail = randomInt(ScaledConstants.sizeTableA[(stage - 1) * 4 + 0 * 2], ScaledConstants.sizeTableA[(stage - 1) * 4 + 0 * 2 + 1]);
								} else if (n < ScaledConstants.levelValuesD[difficulty + 3]) {
									fail = randomInt(ScaledConstants.sizeTableA[(stage - 1) * 4 + 1 * 2], ScaledConstants.sizeTableA[(stage - 1) * 4 + 1 * 2 + 1]);
								} else {
									fail = 0;
								}
								athleteState[handled + 3] += fail;
								if (fail < 0) {
									athleteState[handled + 4] = 5;
									athleteState[handled + 5] = 0;
								}
							}
						}

						colCounts[deltaY] += 2;
					}
				} else {
					// At the far end, only states 2 and 5 switch to 3. Other states keep moving
					// until they return to one of those.
					if (athleteState[handled + 4] != 3) {
						if (athleteState[handled + 4] == 2 || athleteState[handled + 4] == 5) {
							athleteState[handled + 4] = 3;
							athleteState[handled + 5] = 0;
						}
					}
				}
				athleteState[handled + 3] = clamp(athleteState[handled + 3], ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2], ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2 + 1]);
			} else {
				if (colCounts[deltaY] >= 0) {
					// Going backwards, a checkpoint triggers 50 << 10 = 51200 units before its
					// entry. Going forward, it triggers ScaledConstants.LIMIT_B after it.
					if (athleteState[handled + 0] < segments[colCounts[deltaY]] - (50 << 10)) {
						if (handled == 18) {
							if (!helpShown) {
								athleteState[handled + 3] -= ScaledConstants.OFFSET_E;
								athleteState[handled + 4] = 5;
								athleteState[handled + 5] = 0;
							}
							helpShown = false;
							crashed = false;
						}

						if (handled != 18) {
							int fail;
							int n = randomInt(0, 0x64);
							if (n < ScaledConstants.levelValuesD[difficulty]) {
								fail = randomInt(ScaledConstants.sizeTableA[(stage - 1) * 4 + 0 * 2], ScaledConstants.sizeTableA[(stage - 1) * 4 + 0 * 2 + 1]);
							} else if (n < ScaledConstants.levelValuesD[difficulty + 3]) {
								fail = randomInt(ScaledConstants.sizeTableA[(stage - 1) * 4 + 1 * 2], ScaledConstants.sizeTableA[(stage - 1) * 4 + 1 * 2 + 1]);
							} else {
								fail = 0;
							}
							// Multiplying by direction (-1 here) turns a negative change into a
							// positive one, which slows a racer whose speed is negative.
							athleteState[handled + 3] += fail * direction;
							if (fail < 0) {
								athleteState[handled + 4] = 5;
								athleteState[handled + 5] = 0;
							}
						}
						colCounts[deltaY] -= 2;
					}
				} else {
					if (athleteState[handled + 4] != 3) {
						if (athleteState[handled + 4] == 2 || athleteState[handled + 4] == 5) {
							// The first arrival below index 0 only sets the flag and state 3. A
							// later arrival sets state 4 and stores animTime if the stored time is
							// still 0.
							if (finished[handled / 6]) {
								athleteState[handled + 4] = 4;
								if (bestTimes[handled / 6] == 0) {
									bestTimes[handled / 6] = animTime;
									if (handled == 18) {
										subState = 6;
										frameCounter = 0;
										playSound2(failSound);
									}
								}
							} else {
								finished[handled / 6] = true;
								athleteState[handled + 4] = 3;
							}
							athleteState[handled + 5] = 0;
						}
					}
				}
				// The backward range is the forward range negated and swapped so the minimum stays
				// below the maximum: [a, b] becomes [-b, -a].
				athleteState[handled + 3] = clamp(athleteState[handled + 3], -ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2 + 1], -ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2]);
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
	private static void fillLeftEdge(Graphics graphics, int leftX, int y1, int rightX, int y2) {
		if (leftX > rightX) {
			fillTrapezoidLeft(graphics, leftX, y1, rightX, y2);
			graphics.fillRect(0, y1, rightX, y2 - y1);
		} else {
			fillTrapezoidLeft(graphics, leftX, y1, rightX, y2);
			graphics.fillRect(0, y1, leftX, y2 - y1);
		}
	}

	/**
	 * Adds a solid block from the larger x to x 176.
	 */
	private static void fillRightEdge(Graphics graphics, int leftX, int y1, int rightX, int y2) {
		if (leftX > rightX) {
			fillTrapezoidRight(graphics, leftX, y1, rightX, y2);
			graphics.fillRect(leftX, y1, 176 - leftX, y2 - y1);
		} else {
			fillTrapezoidRight(graphics, leftX, y1, rightX, y2);
			graphics.fillRect(rightX, y1, 176 - rightX, y2 - y1);
		}
	}

	// Places the track marks at fixed fractions of the space below cursorY.
	private static void layoutTrackA() {
		// Only even distances slots are written. With cursorY = 48, top is 160, t0 is 235 * 160 /
		// 2318 = 16, and the last mark equals top.
		int top = 208 - cursorY;
		int t0 = 235 * top / 2318;
		int t1 = 1583 * top / 2318;
		int t2 = 1768 * top / 2318;
		int t3 = 1832 * top / 2318;
		int t4 = 2016 * top / 2318;
		int v5 = 2135 * top / 2318;
		int v6 = 2210 * top / 2318;
		int v7 = 2265 * top / 2318;
		int v8 = 2307 * top / 2318;
		int v9 = 2318 * top / 2318;

		distances[0 * 2] = t0;
		distances[1 * 2] = t1;
		distances[2 * 2] = t2;
		distances[3 * 2] = t3;
		distances[4 * 2] = t4;
		distances[5 * 2] = v5;
		distances[6 * 2] = v6;
		distances[7 * 2] = v7;
		distances[8 * 2] = v8;
		distances[9 * 2] = v9;
	}

	// Places the track marks at fixed fractions of the space below cursorY.
	private static void layoutTrackB() {
		int top = 208 - cursorY;
		int t0 = 100 * top / 550;
		int t1 = 190 * top / 550;
		int t2 = 270 * top / 550;
		int t3 = 340 * top / 550;
		int t4 = 400 * top / 550;
		int v5 = 450 * top / 550;
		int v6 = 490 * top / 550;
		int v7 = 520 * top / 550;
		int v8 = 540 * top / 550;
		int v9 = 550 * top / 550;

		distances[0 * 2] = t0;
		distances[1 * 2] = t1;
		distances[2 * 2] = t2;
		distances[3 * 2] = t3;
		distances[4 * 2] = t4;
		distances[5 * 2] = v5;
		distances[6 * 2] = v6;
		distances[7 * 2] = v7;
		distances[8 * 2] = v8;
		distances[9 * 2] = v9;
	}

	// Places the track marks at fixed fractions of the space below cursorY.
	private static void layoutTrackC() {
		int top = 208 - cursorY;
		int t0 = 15 * top / 42;
		int t1 = 24 * top / 42;
		int t2 = 27 * top / 42;
		int t3 = 30 * top / 42;
		int t4 = 34 * top / 42;
		int v5 = 37 * top / 42;
		int v6 = 39 * top / 42;
		int v7 = 40 * top / 42;
		int v8 = 41 * top / 42;
		int v9 = 42 * top / 42;

		distances[0 * 2] = t0;
		distances[1 * 2] = t1;
		distances[2 * 2] = t2;
		distances[3 * 2] = t3;
		distances[4 * 2] = t4;
		distances[5 * 2] = v5;
		distances[6 * 2] = v6;
		distances[7 * 2] = v7;
		distances[8 * 2] = v8;
		distances[9 * 2] = v9;
	}

	// Places the track marks at fixed fractions of the space below cursorY.
	private static void layoutTrackD() {
		int top = 208 - cursorY;
		int t0 = 20 * top / 0x67;
		int t1 = 40 * top / 0x67;
		int t2 = 55 * top / 0x67;
		int t3 = 65 * top / 0x67;
		int t4 = 74 * top / 0x67;
		int v5 = 82 * top / 0x67;
		int v6 = 89 * top / 0x67;
		int v7 = 95 * top / 0x67;
		int v8 = 100 * top / 0x67;
		int v9 = 103 * top / 0x67;

		distances[0 * 2] = t0;
		distances[1 * 2] = t1;
		distances[2 * 2] = t2;
		distances[3 * 2] = t3;
		distances[4 * 2] = t4;
		distances[5 * 2] = v5;
		distances[6 * 2] = v6;
		distances[7 * 2] = v7;
		distances[8 * 2] = v8;
		distances[9 * 2] = v9;
	}

	// Places the track marks at fixed fractions of the space below cursorY.
	private static void layoutTrackE() {
		// Writes only seven marks. Slots 14 to 18 keep their earlier values.
		int top = 208 - cursorY;
		int t0 = 5 * top / 0x30;
		int t1 = 9 * top / 0x30;
		int t2 = 0x25 * top / 0x30;
		int t3 = 0x26 * top / 0x30;
		int t4 = 0x29 * top / 0x30;
		int v5 = 0x2d * top / 0x30;
		int v6 = 0x30 * top / 0x30;

		distances[0 * 2] = t0;
		distances[1 * 2] = t1;
		distances[2 * 2] = t2;
		distances[3 * 2] = t3;
		distances[4 * 2] = t4;
		distances[5 * 2] = v5;
		distances[6 * 2] = v6;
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
		int shownTime = animTime;

		// Once subState is 6, the stored time of racer 3 replaces the running time.
		if (subState == 6) {
			shownTime = bestTimes[3];
		}
		font.draw(g, "" + formatTime(
						shownTime),
				160 + 16 - 10, 0 + 10, 10);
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

	private static void drawRidge(Graphics g, int y1, int horizonY, int scale) {
		// segments holds pairs of position and type, so i steps by 2 and segments[i + 1] - 1 picks
		// a frame above a base; type 1 with base 4 gives frame 4. With screenState 7 only yellow
		// spans are drawn. Outside stage 1, pairs before the last four use base 19, the pair at
		// length - 8 gets a yellow span, and the last three pairs draw nothing.
		for (int i = 0; i < segments.length; i += 2) {
			if (screenState == 7) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				drawYellowSpan(g, scaledLen, y1, horizonY, scale);
			} else if (stage == 1) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				int x = drawSpanLine(g, scaledLen, y1, horizonY, scale);
				// In stage 1 the final pair always shows frame 6, whatever its type.
				int frame = (i == segments.length - 2)
					? 6
					: segments[i + 1] - 1 + 4;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			} else if (i < segments.length - 8) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				int x = drawSpanLine(g, scaledLen, y1, horizonY, scale);
				int frame = segments[i + 1] - 1 + 19;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			} else if (i == segments.length - 8) {
				int scaledLen = (segments[i] + scrollX) >> 10;
				int x = drawYellowSpan(g, scaledLen, y1, horizonY, scale);
				int frame = segments[i + 1] - 1 + 4;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			}
		}
	}

	private static void drawMarkers(Graphics g, int y1, int horizonY, int scale) {
		// colorTable entries are single positions, not pairs.
		for (int i = 0; i < colorTable.length; i++) {
			int scaledLen = (colorTable[i] + scrollX) >> 10;
			drawSpanLine(g, scaledLen, y1, horizonY, scale);
		}
	}

	private static void drawRidgeLabels(Graphics g, int y1, int horizonY, int scale) {
		for (int i = 0; i < segments.length; i += 2) {
			int scaledLen = (segments[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, scale, horizonY);
			if (stage == 1) {
				int frame = (i == segments.length - 2)
					? 6
					: segments[i + 1] - 1 + 4;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			} else if (stage == 2) {
				if (i < segments.length - 4 && i > 0) {
					int frame = segments[i + 1] - 1 + 6;
					labelSprite.drawParts(g, frame, x, horizonY, (byte) 0);
				}
			} else if (i < segments.length - 8) {
				// projects the already projected position a second time
				x = interpolate(x, y1, 88, scale, horizonY);
				int frame = segments[i + 1] - 1 + 19;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			} else if (i == segments.length - 8) {
				int scaledLen2 = (segments[i] + scrollX) >> 10;
				x = drawYellowSpan(g, scaledLen2, y1, horizonY, scale);
				int frame = segments[i + 1] - 1 + 4;
				iconSprite.drawParts(g, frame, x, horizonY, (byte) 0);
			}
		}
	}

	private static void drawDistanceLabels(Graphics g, int y1, int horizonY, int scale) {
		// Starts at 1, so the first marker gets no label; marker i reads i * 10, drawn 21 pixels
		// above horizonY.
		for (int i = 1; i < colorTable.length; i++) {
			int scaledLen = (colorTable[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, scale, horizonY);
			iconSprite.drawParts(g, 21, x, horizonY, (byte) 0);
			smallFont.draw(g, "" + i * 10, x, horizonY - 21, 3);
		}
	}

	private static void drawPosts(Graphics g, int[] scaleTable, int y1, int horizonY, int scaleIdx) {
		// Skips the first pair and the last two pairs, so segments needs more than six entries
		// before anything is drawn.
		for (int i = 2; i < segments.length - 4; i += 2) {
			int scaledLen = (segments[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, 208 - scaleTable[scaleIdx]);
			labelSprite.drawSequence(g, 4, blinkTimer, x, 208 - scaleTable[scaleIdx], (byte) 0);
		}
	}

	private static void drawFinishMarks(Graphics g, int[] scaleTable, int y1, int horizonY, int scaleIdx) {
		// -153600 is 150 pixels behind the scroll origin; the second mark sits 100 pixels (102400)
		// past the last segment.
		int scaledLen = (-153600 + scrollX) >> 10;
		int x = interpolate(scaledLen, y1, 88, horizonY, 208 - scaleTable[scaleIdx]);
		// Centres the lower part on the lane line; part 21 is stacked one part-20 height above it.
		int baseY = 208 - scaleTable[scaleIdx] - (labelSprite.getPartHeight(20) >> 1);
		labelSprite.drawParts(g, 19, x, baseY, (byte) 0);
		labelSprite.drawParts(g, 21, x, baseY - labelSprite.getPartHeight(20), (byte) 0);
		int scaledLen2 = (segments[segments.length - 2] + 102400 + scrollX) >> 10;
		int x2 = interpolate(scaledLen2, y1, 88, horizonY, 208 - scaleTable[scaleIdx]);
		labelSprite.drawParts(g, 20, x2, baseY, (byte) 0);
		labelSprite.drawParts(g, 21, x2, baseY - labelSprite.getPartHeight(20), (byte) 0);
	}

	private static void drawRidgeBars(Graphics g, int y1, int horizonY, int scaleIdx) {
		for (int i = 2; i < segments.length - 4; i += 2) {
			int scaledLen = (segments[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, scaleIdx);
			int frame = segments[i + 1] - 1 + 6;
			labelSprite.drawParts(g, frame, x, scaleIdx, (byte) 0);
		}
	}

	private static void drawTrackObjects(Graphics g, int y1, int horizonY) {
		g.setColor(0);
		// Only even scoreTable entries are read, as positions, and all of them sit on the
		// distances[16] row.
		for (int i = 0; i < scoreTable.length; i += 2) {
			int rowY = 208 - distances[16];
			int scaledLen = (scoreTable[i] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, rowY);
			iconSprite.drawFrame(g, 0, blinkTimer, x, 208 - distances[16], true);
		}
		for (int i = 0; i < objects.length; i += 2) {
			int y = 0;
			// Types 0 to 3 pick the row, and the type is also the icon frame; any other type
			// leaves y at 0, the top of the screen.
			switch (objects[i + 1]) {
			case 0:
				y = 208 - distances[10];
				break;
			case 1:
				y = 208 - distances[14];
				break;
			case 2:
				y = 208 - distances[6];
				break;
			case 3:
				y = 208 - distances[6];
				break;
			}
			int scaledLen = (objects[i + 0] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, y);
			iconSprite.drawParts(g, objects[i + 1], x, y, (byte) 0);
		}
	}

	private static void drawSprites(Graphics g, int y1, int horizonY) {
		// Clips sprites to 3 pixels below the distances[4] line; the full 176 by 208 clip is
		// restored afterwards because later draws rely on it.
		g.setClip(0, 0, 176, 208 - distances[4] + 3);
		for (int i = 0; i < objects.length; i += 2) {
			int y = 208 - distances[6];
			int scaledLen = (objects[i + 0] + scrollX) >> 10;
			int x = interpolate(scaledLen, y1, 88, horizonY, y);
			labelSprite.drawSequence(g, objects[i + 1], blinkTimer, x, y, (byte) 0);
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * athleteState holds six ints per entry: position, lane, sequence, mirror sign, state and
	 * timer, so index 18 is the fourth entry. The lane indexes scaleTable and must be 0 to 3.
	 */
	private static void drawMenuEntry(Graphics g, int[] scaleTable, int y1, int x, int index) {
		g.setClip(0, 0, 176, 208 - distances[2]);
		// Places the sprite midway between its lane line and the one below (distances[0] for lane
		// 0). With cursorY 0, lane 1 gives (98 - 63) >> 1 = 17 and y = 208 - 98 + 17 = 127.
		int y = (scaleTable[athleteState[index + 1]]
				- (athleteState[index + 1] != 0
						? scaleTable[-1 + athleteState[index + 1]]
						: distances[0])) >> 1;
		y = 208 - scaleTable[athleteState[index + 1]] + y;
		int scaledLen = (athleteState[index + 0] + scrollX) >> 10;
		int cx = interpolate(scaledLen, x, 88, y1, y);
		int seq = (boostTimer > 0 && index == 18)
			? 4
			: athleteState[index + 2];
		athleteSprites2.setSequence(seq);
		boolean rev = athleteState[index + 3] < 0;
		switch (athleteState[index + 4]) {
		case 0: {
			athleteSprites2.drawParts(g, idleFrame, cx, y, (byte) (rev ? 1 : 0));
			break;
		}
		case 1: {
			int res = athleteSprites2.drawSequenceTimed(g, runFrame, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			// A result of -1 marks the end of a one-shot sequence, and the state moves on. Only
			// the moves from 1 to 6 and from 3 to 7 reset the timer.
			if (-1 == res) {
				athleteState[index + 4] = 6;
				athleteState[index + 5] = 0;
			}
			break;
		}
		case 2: {
			int res = athleteSprites2.drawSequenceTimed(g, crashFrame, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), true);
			if (-1 == res) {
				athleteState[index + 4] = 2;
			}
			break;
		}
		case 3: {
			int res = athleteSprites2.drawSequenceTimed(g, startFrame, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				athleteState[index + 4] = 7;
				athleteState[index + 5] = 0;
				if (index == 18) {
					cursorPos = 0;
					selectedLevel = 0;
					// Lays out three buttons of part-9 width with 7-pixel margins. With width 40
					// the total is 134, the gap 21 and the centres 27, 88 and 149.
					int totalW = labelSprite.getPartWidth(9) * 3 + 14;
					int gap = (176 - totalW) / 2;
					// Each button takes stride slots (random value, part 9, centre x), so stride
					// must be at least 3 for the slots to stay inside their group.
					buttonCoords = new int[3 * stride];
					for (int i = 0; i < buttonCoords.length - 1; i = i + stride) {
						buttonCoords[i + 1] = 9;
						buttonCoords[i] = randomInt(0, 3);
						buttonCoords[i + 2] = 7 + labelSprite.getPartWidth(9) / 2 + (i / stride) * (gap + labelSprite.getPartWidth(9));
					}
					frameCounter = 0;
				}
			}
			break;
		}
		case 4: {
			int res = athleteSprites2.drawSequenceTimed(g, tileHeightPx, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				athleteState[index + 4] = 8;
			}
			break;
		}
		case 5: {
			int res = athleteSprites2.drawSequenceTimed(g, brakeFrame, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				athleteState[index + 4] = 2;
			}
			break;
		}
		case 6: {
			int res = athleteSprites2.drawSequenceTimed(g, jumpFrame, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				athleteState[index + 4] = 2;
			}
			break;
		}
		case 7: {
			athleteSprites2.drawParts(g, finishFrame, cx, y, (byte) (rev ? 1 : 0));
			break;
		}
		case 8: {
			athleteSprites2.drawSequenceTimed(g, tileWidthPx, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), true);
			break;
		}
		case 9: {
			int res = athleteSprites2.drawSequenceTimed(g, jumpFrame, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), false);
			if (-1 == res) {
				athleteState[index + 4] = 10;
			}
			break;
		}
		case 10: {
			athleteSprites2.drawSequenceTimed(g, crashFrame, athleteState[index + 5], cx, y, (byte) (rev ? 1 : 0), true);
			break;
		}
		}
	}

	/**
	 * Same six-int entries and lane placement as drawMenuEntry, drawn with athleteSprites.
	 */
	private static void drawMenu(Graphics g, int[] scaleTable, int y1, int horizonY, boolean drawLabels) {
		for (int i = 0; i < athleteState.length; i = i + 6) {
			int y = scaleTable[athleteState[i + 1]]
				- (athleteState[i + 1] != 0
						? scaleTable[-1 + athleteState[i + 1]]
						: distances[0]);
			y = y >> 1;
			y = 208 - scaleTable[athleteState[i + 1]] + y;
			int scaledLen = (athleteState[i + 0] + scrollX) >> 10;
			int cx = interpolate(scaledLen, horizonY, 88, y1, y);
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
				labelX = interpolate(labelX, horizonY, 88, y1, y);
				iconSprite.drawParts(g, labelFrame, labelX, y, (byte) 0);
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
				if (-1 == athleteSprites.drawSequenceTimed(g, spriteFrameG, athleteState[i + 5], cx, y, (byte) (rev ? 1 : 0), false));
				break;
			}
			case 2:
			case 3: {
				athleteSprites.drawSequence(g, spriteFrameA, blinkTimer, cx, y, (byte) (rev ? 1 : 0));
				break;
			}
			case 4: {
				int res = athleteSprites.drawSequenceTimed(g, 2, athleteState[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == res) {
					if (7 == screenState) {
						athleteState[i + 4] = 11;
						frameCounter = 0;
					} else {
						athleteState[i + 4] = 2;
					}
				}
				break;
			}
			case 5: {
				selected = athleteSprites.drawSequenceTimed(g, spriteFrameF, 0L, cx, y, (byte) (rev ? 1 : 0), false);
				selected = athleteSprites.getShapeByte(spriteFrameF, selected);
				carX = cx;
				carY = y;
				break;
			}
			case 6: {
				if (countdown == 3) {
					selected = athleteSprites.drawSequenceTimed(g, spriteFrameB + countdown, cursorX * 10, cx, y, (byte) (rev ? 1 : 0), true);
					// The first frame past 6 sets finished2 once; after that carX and carY are no
					// longer overwritten with screen pixels.
					boolean justFinished = selected > 6 && !finished2;
					if (justFinished) {
						finished2 = true;
						countdown2 = 10;
					} else if (selected > 9) {
						athleteState[i + 4] = 8;
					}
					selected = athleteSprites.getShapeByte(spriteFrameB + countdown, selected);
					if (!finished2) {
						carX = cx;
						carY = y;
					}
					if (justFinished) {
						// From here carX and carY are fixed point (<<10), plus the cameraPath
						// offset for the shape; cameraPath holds x,y pairs indexed by shape byte.
						carX = cx << 10;
						carY = y << 10;
						carX += cameraPath[(selected - 0) * 2 + 0] << 10;
						carY += cameraPath[(selected - 0) * 2 + 1] << 10;
						break;
					}
					break;
				}
				selected = athleteSprites.drawSequenceTimed(g, spriteFrameB + countdown, blinkTimer, cx, y, (byte) (rev ? 1 : 0), true);
				selected = athleteSprites.getShapeByte(spriteFrameB + countdown, selected);
				carX = cx;
				carY = y;
				break;
			}
			case 7: {
				selected = athleteSprites.drawSequenceTimed(g, spriteFrameC, athleteState[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == selected) {
					athleteState[i + 4] = 6;
					// On -1 the shape comes from lastFrame, since -1 is not a frame.
					selected = athleteSprites.getShapeByte(spriteFrameC, athleteSprites.lastFrame);
					break;
				}
				selected = athleteSprites.getShapeByte(spriteFrameC, selected);
				break;
			}
			case 8: {
				selected = athleteSprites.drawSequenceTimed(g, 9, blinkTimer, cx, y, (byte) (rev ? 1 : 0), true);
				break;
			}
			case 9: {
				athleteSprites.setSequence(5);
				athleteSprites.drawSequenceTimed(g, spriteFrameH, blinkTimer, cx, y, (byte) (rev ? 1 : 0), true);
				break;
			}
			case 10: {
				selected = athleteSprites.drawSequenceTimed(g, spriteFrameC, athleteState[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == selected) {
					athleteState[i + 4] = 11;
					finished2 = true;
					selected = athleteSprites.getShapeByte(spriteFrameC, athleteSprites.lastFrame);
					// Same fixed-point handoff as state 6, which also sets the follow-on flags and
					// timers.
					carX = cx << 10;
					carY = y << 10;
					bonusFlag = 1;
					countdown2 = 20;
					autoMode = 13;
					carX += cameraPath[(selected - 0) * 2 + 0] << 10;
					carY += cameraPath[(selected - 0) * 2 + 1] << 10;
					break;
				}
				selected = athleteSprites.getShapeByte(spriteFrameC, selected);
				break;
			}
			case 11: {
				athleteSprites.drawSequenceTimed(g, spriteFrameD, athleteState[i + 5], cx, y, (byte) (rev ? 1 : 0), false);
				if (-1 == selected) {
					athleteState[i + 4] = 11;
				}
				break;
			}
			case 12: {
				athleteSprites.setSequence(6);
				athleteSprites.drawSequenceTimed(g, spriteFrameE, blinkTimer, cx, y, (byte) (rev ? 1 : 0), true);
				break;
			}
			}
		}
	}

	/**
	 * Draws a line three pixels wide from v at y1 to its projection at y2, skipping each stroke
	 * whose far end is 176 or more. It returns the projection of v - 1, the last one computed.
	 */
	private static int drawSpanLine(Graphics g, int v, int y1, int y2, int y) {
		int v2 = interpolate(v, y1, 88, y, y2);
		g.setColor(0xffffff);
		if (v2 < 176) {
			g.drawLine(v, y1, v2, y2);
		}
		if ((v2 = interpolate(v + 1, y1, 88, y, y2)) < 176) {
			g.drawLine(v + 1, y1, v2, y2);
		}
		if ((v2 = interpolate(v - 1, y1, 88, y, y2)) < 176) {
			g.drawLine(v - 1, y1, v2, y2);
		}
		return v2;
	}

	/**
	 * Yellow strokes at ±1 and ±20 around v, then the white centre stroke. Both the centre stroke
	 * and the return value depend on the v - 20 projection test.
	 */
	private static int drawYellowSpan(Graphics g, int v, int y1, int y2, int y) {
		g.setColor(0xffff00);
		int v2;
		if ((v2 = interpolate(v + 1, y1, 88, y, y2)) < 176) {
			g.drawLine(v + 1, y1, v2, y2);
		}
		if ((v2 = interpolate(v - 1, y1, 88, y, y2)) < 176) {
			g.drawLine(v - 1, y1, v2, y2);
		}
		if ((v2 = interpolate(v + 20, y1, 88, y, y2)) < 176) {
			g.drawLine(v + 20, y1, v2, y2);
		}
		if ((v2 = interpolate(v - 20, y1, 88, y, y2)) < 176) {
			g.drawLine(v - 20, y1, v2, y2);
		}
		g.setColor(0xffffff);
		if (v2 < 176) {
			v2 = interpolate(v, y1, 88, y, y2);
		}
		g.setColor(0xffffff);
		if (v2 < 176) {
			g.drawLine(v, y1, v2, y2);
		}
		return v2;
	}

	// =========================================================================
	// Main scene renderer
	// =========================================================================

	private static void renderScene(Graphics g) {
		// The four lane-line heights, as fixed fractions of the space above cursorY. With cursorY
		// 0 they are 63, 98, 124 and 142.
		int v = 208 - cursorY;
		int[] scaleTable = {
			705 * v / 2318,
			1098 * v / 2318,
			1388 * v / 2318,
			1583 * v / 2318
		};
		// Equals v, written in the same form as the table.
		int v20 = 2318 * v / 2318;
		int v15 = 0;
		// distances holds pairs of height and colour with heights ascending. Each band fills from
		// its height down to the previous one, and later draws read up to distances[16], so at
		// least 17 entries are needed.
		for (int i = 0; i < distances.length; i += 2) {
			g.setColor(distances[i + 1]);
			g.fillRect(0, 208 - distances[i], 176, distances[i] - v15);
			v15 = distances[i];
		}
		// Flashes the band below the first lane line white for 200 of every 400 frames while
		// subState is 11.
		if (subState == 11 && frameCounter % 400 >= 200) {
			v = 208 - scaleTable[0];
			int flashHeight = scaleTable[0] - distances[0];
			g.setColor(0xffffff);
			g.fillRect(0, v, 176, flashHeight);
		}
		v = 208 - v20;
		// Anchor 36 is BOTTOM | LEFT, so the image's bottom edge lies at 208 - v20.
		g.drawImage(bgImage, 0, 208 - v20, 36);
		// Lines 80 pixels before the last segment and 40 pixels past the scroll origin.
		drawSpanLine(g, (segments[segments.length - 2] + scrollX - 81920) >> 10, 208 - distances[0], 208 - distances[2], v);
		drawSpanLine(g, (scrollX + 40960) >> 10, 208 - distances[0], 208 - distances[2], v);
		int redLineY = 208 - distances[0];
		g.setColor(7829295);
		g.fillRect(0, 208 - distances[6], 176, 1);
		g.fillRect(0, 208 - distances[16], 176, 1);
		g.setColor(10066991);
		g.fillRect(0, 208 - scaleTable[3] - 1, 176, 1);
		g.fillRect(0, 208 - distances[6] - 1, 176, 1);
		g.fillRect(0, 208 - distances[16] - 1, 176, 1);
		drawTrackObjects(g, redLineY, v);
		int halfGap = (distances[4] - distances[2]) >> 1;
		for (int i7 = 0; i7 < cellValues.length; i7++) {
			int i8 = 208 - distances[4] + halfGap;
			int px = (cellValues[i7] + scrollX) >> 10;
			int py = interpolate(px, redLineY, 88, v, i8);
			// Anchor 40 is BOTTOM | RIGHT, so the projected x is the fence's right edge.
			g.drawImage(fence, py, i8, 40);
		}
		drawRidge(g, 208 - distances[0], 208 - distances[2], v);
		g.setColor(0xffffff);
		g.fillRect(0, 208 - distances[0], 176, 1);
		g.fillRect(0, 208 - scaleTable[0], 176, 2);
		g.fillRect(0, 208 - scaleTable[1], 176, 2);
		g.fillRect(0, 208 - scaleTable[2], 176, 2);
		g.fillRect(0, 208 - scaleTable[3], 176, 1);
		g.setColor(7895160);
		g.fillRect(0, 208 - distances[0] + 2, 176, 1);
		g.fillRect(0, 208 - scaleTable[3] + 2, 176, 1);
		g.setColor(11842740);
		g.fillRect(0, 208 - distances[0] + 1, 176, 1);
		g.fillRect(0, 208 - scaleTable[3] + 1, 176, 1);
		// Drawn after the lane lines so athletes cover them; labels go last, on top of everything.
		drawMenu(g, scaleTable, v, redLineY, true);
		drawRidgeLabels(g, 208 - distances[0], 208 - (distances[0] >> 1), v);
	}

	private static void drawCarMarker(Graphics graphics) {
		int originX = 0;
		int originY = 0;
		int scratch2 = 0;
		int zero2 = 0;
		int zero3 = 0;
		int baseX = carX;
		int baseY = carY;
		if (!finished2) {
			originX = baseX + cameraPath[(selected - 0) * 2 + 0];
			originY = baseY + cameraPath[(selected - 0) * 2 + 1];
		} else {
			originX = carX >> 10;
			originY = carY >> 10;
		}
		int y2 = originY;
		int angle;
		if (subState == 9) {
			originX = cameraTargetX >> 10;
			y2 = cameraTargetY >> 10;
			angle = bonusFlag;
		} else if (athleteState[4] == 8) {
			originX = carX >> 10;
			y2 = carY >> 10;
			angle = bonusFlag;
		} else if (countdown > 0 && colCounts[0] < segments.length && !finished2) {
			// This needs colCounts[0] >= 2. The angle drops by 15 per countdown step, plus a share
			// of 15 for progress through the segment: countdown 2 at half a segment gives -7 - 30
			// = -37. It is saved in bonusFlag so the other branches keep the last angle.
			int segStart = segments[colCounts[0] - 2];
			int segEnd = segments[colCounts[0]];
			int delta = athleteState[0] - segStart;
			int dFrac = delta * -15 / (segEnd - segStart);
			angle = dFrac + countdown * -15;
			bonusFlag = angle;
		} else {
			angle = bonusFlag;
		}

		int ox = originX;

		// The product is shifted right by 10, so cosine and sine are read as scaled by 1024: a
		// value of 1024 gives a 40-pixel arm.
		int tipX = ox + (int)((cosine(angle) * 40L) >> 10);
		int tipY = y2 + (int)((sine(angle) * 40L) >> 10);
		graphics.setColor(0x000000);
		drawThickLine(graphics, ox, y2, tipX, tipY);

		// Each inner arm is drawn after its outer arm, so the second colour covers the part near
		// the centre.
		int innerX = ox + (int)((cosine(angle) * 30L) >> 10);
		int innerY = y2 + (int)((sine(angle) * 30L) >> 10);
		graphics.setColor(0x555555);
		drawThickLine(graphics, ox, y2, innerX, innerY);

		int rearX = ox - (int)((cosine(angle) * 40L) >> 10);
		int rearY = y2 - (int)((sine(angle) * 40L) >> 10);
		graphics.setColor(0xAAAAAA);
		drawThickLine(graphics, ox, y2, rearX, rearY);
		graphics.drawLine(ox, y2, rearX, rearY);
		graphics.drawLine(ox, y2, rearX, rearY);

		int flagX = ox - (int)((cosine(angle) * 30L) >> 10);
		int flagY = y2 - (int)((sine(angle) * 30L) >> 10);
		graphics.setColor(0xFFFF00);
		drawThickLine(graphics, ox, y2, flagX, flagY);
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

	// Interpolates the position at the given time (ms) along the path stored at base; result in curveX/curveY.
	private static void samplePath(int time, int base) {
		// Positions are computed only at whole seconds and blended linearly in between, so at time
		// 2500 the result lies halfway between t=2 and t=3. Each path is five ints: start x, start
		// y, x velocity, y velocity and y acceleration, all with 10 fractional bits, as the >> 10
		// at every draw shows.
		int whole = time / 1000;
		int frac = time % 1000;
		curveX = jumpData[base + 0] + jumpData[base + 2] * whole;
		curveY = jumpData[base + 1] + jumpData[base + 3] * whole
				+ (jumpData[base + 4] * whole * whole >> 1);
		whole++;
		int nextX = jumpData[base + 0] + jumpData[base + 2] * whole;
		int nextY = jumpData[base + 1] + jumpData[base + 3] * whole
				+ (jumpData[base + 4] * whole * whole >> 1);
		curveX += (nextX - curveX) * frac / 1000;
		curveY += (nextY - curveY) * frac / 1000;
	}

	private static void drawTrackDots(Graphics graphics) {
		for (int row = 0; row < jumpData.length; row += 5) {
			for (int step = 0; step < 50000; step += 1000) {
				samplePath(step, row);
				graphics.setColor(0);
				graphics.fillRect(curveX >> 10, curveY >> 10, 2, 2);
			}
		}
	}

	private static void drawCars(Graphics graphics) {
		for (int index = 0; index < animData.length; index += 5) {
			// animData holds five ints per car: path time, path number, animation clock, speed and
			// state (0 idle, 1 moving, 2 one-shot sequence). The path number times 5 indexes
			// jumpData, and times 4 indexes explosions.
			if (animData[index + 4] == 1) {
				int kind = 2 - animData[index + 1];
				int slot = animData[index + 1] * 5;
				samplePath(animData[index + 0], slot);
				int frame = (animData[index + 2] / 10) % crowdSprites.shapeTotals[kind];
				int flag;
				if (frame <= 60) flag = 0; else flag = 1;
				crowdSprites.drawSequenceTimed(graphics, kind, animData[index + 2],
						curveX >> 10, curveY >> 10, (byte) flag, true);
				// Once the car drops below the height it started at, the slot goes back to idle
				// with time -1, which is the free marker spawnCar searches for.
				if (curveY > jumpData[slot + 1]) {
					animData[index + 4] = 0;
					animData[index + 0] = -1;
				}
			} else if (animData[index + 4] == 2) {
				int slot = animData[index + 1] * 5;
				samplePath(animData[index + 0], slot);
				int kind = 5 - animData[index + 1];
				// A -1 return is taken as the end of the sequence and frees the slot in the same
				// way.
				if (-1 == crowdSprites.drawSequenceTimed(graphics, kind, animData[index + 2],
						curveX >> 10, curveY >> 10, (byte) 0, false)) {
					animData[index + 4] = 0;
					animData[index + 0] = -1;
				}
			}
		}
	}

	private static void drawEffects(Graphics graphics) {
		int kind = 0;
		// explosions holds four ints per entry: x, y, timer and the animData index it releases.
		// Entry k draws sequence 2 - k, so sequence indexes stay non-negative only for up to three
		// entries.
		for (int index = 0; index < explosions.length; index += 4) {
			if (carSprites.drawSequenceTimed(graphics, 2 - kind, explosions[index + 2],
					explosions[index + 0], explosions[index + 1], (byte) 0, false) == -1) {
				explosions[index + 2] = 0;
			}
			kind++;
		}
	}

	private static void updateEffects() {
		for (int index = 0; index < explosions.length; index += 4) {
			// A timer of 0 is inactive. spawnCar starts it at 1, so it passes 200 on the fifth 40
			// ms update (41, 81, 121, 161, 201), and from then on it keeps the linked car in state
			// 1.
			if (explosions[index + 2] > 0) {
				explosions[index + 2] += 40;
				if (explosions[index + 2] > 200) {
					animData[explosions[index + 3] + 4] = 1;
				}
			}
		}
	}

	private static void drawCamera(Graphics graphics) {
		// The camera rides the path at offset bonusCount, 10 seconds in and shifted by bonusTimer.
		samplePath(10000 + bonusTimer, bonusCount);
		SpriteSheet sprites;
		int flag;
		if (bonusArmed) {
			sprites = cameraSprites; flag = 1;
		} else {
			sprites = cameraSprites; flag = 0;
		}
		sprites.setSequence(flag);
		// While the timer is between 0 and 200, the crash frame at crashTimer replaces the normal
		// parts. Otherwise the timer is reset to 0.
		if (crashTimer > 0 && crashTimer < 200) {
			cameraSprites.drawFrame(graphics, 0, crashTimer, curveX >> 10, curveY >> 10, true);
			return;
		}
		crashTimer = 0;
		cameraSprites.drawParts(graphics, 2, curveX >> 10, curveY >> 10, (byte) 0);
	}

	private static void updateCars() {
		boolean allDone = true;
		// This is cleared on every update, so bonusArmed is true only while a car is inside the
		// window during the current update.
		bonusArmed = false;
		for (int index = 0; index < animData.length; index += 5) {
			animData[index + 2] += 40;
			int entryKind = animData[index + 1];
			int slot;
			// Only cars on the camera's path (base offset bonusCount) are tested. half is a
			// quarter of width plus height, so a 20 by 12 sprite gives a window of 8 pixels on
			// either side of the car.
			if ((slot = animData[index + 1] * 5) == bonusCount) {
				samplePath(animData[index + 0], slot);
				int startX = curveX;
				int startY = curveY;
				samplePath(10000 + bonusTimer, slot);
				int endX = curveX;
				int half = (crowdSprites.getHeight(5 * (2 - entryKind))
						+ crowdSprites.getWidth(5 * (2 - entryKind))) >> 2;
				if (crossedThreshold((startX >> 10) - half, (startX >> 10) + half, endX >> 10)) {
					bonusArmed = true;
					bestScore = index;
				}
				if (startY > jumpData[slot + 1]) {
					animData[index + 0] = -1;
					animData[index + 4] = 0;
				}
			}
			if (animData[index + 4] == 1) {
				animData[index + 0] += animData[index + 3];
			}
			if (animData[index + 4] != 0 || animData[index + 0] != -1) {
				allDone = false;
			}
		}
		// The run ends only after every spawn for this difficulty has been issued and no slot is
		// still taken, waiting to fly, or active.
		if (slotL >= ScaledConstants.countTable[difficulty] && allDone && subState == 3) {
			subState = 6;
			frameCounter = 0;
			playSound2(failSound);
		}
	}

	private static void spawnCar() {
		// The scan starts at a random slot and wraps with the modulo, so free slots are taken in
		// random order. When no slot is free the call does nothing, even though updateRace has
		// already counted the spawn.
		int startIndex = randomInt(0, animData.length / 5) * 5;
		for (int step = 0; step < animData.length; step += 5) {
			int index = (startIndex + step) % animData.length;
			if (animData[index + 0] == -1 && animData[index + 4] == 0) {
				// The car stays in state 0 until its effect timer passes 200 in updateEffects.
				// Setting time to 0 here is what stops spawnCar from picking this slot again,
				// since a free slot needs time -1.
				animData[index + 0] = 0;
				animData[index + 4] = 0;
				explosions[animData[index + 1] * 4 + 2] = 1;
				explosions[animData[index + 1] * 4 + 3] = index;
				animData[index + 3] = ScaledConstants.rangeTable[difficulty];
				return;
			}
		}
	}

	private static void updateRace() {
		// Every timer here advances in 40 ms steps, one step per update.
		slotK -= 40;
		if (crashTimer > 0) crashTimer += 40;
		updateCars();
		if (slotK <= 0 && slotL < ScaledConstants.countTable[difficulty]) {
			slotL++;
			slotK = randomInt(
					ScaledConstants.speedTable[difficulty * 2],
					ScaledConstants.speedTable[difficulty * 2 + 1]);
			spawnCar();
		}
		boolean reverse;
		if (!cameraReversing) {
			// The camera position swings between -distanceTable and +distanceTable in steps of 50.
			// The direction flips only after a bound is passed, so it can overshoot by up to 50.
			bonusTimer += 50;
			if (bonusTimer > ScaledConstants.distanceTable[difficulty]) {
				reverse = true; cameraReversing = reverse;
			}
		} else {
			bonusTimer -= 50;
			if (bonusTimer < -ScaledConstants.distanceTable[difficulty]) {
				reverse = false; cameraReversing = reverse;
			}
		}
		// -1 means no key animation is running; any other value is that animation's clock.
		if (lastKey != -1) lastKey += 40;
		updateEffects();
	}

	private static void drawRaceView(Graphics graphics) {
		int horizon = 208 - cursorY;
		int[] bandHeights = new int[1];
		bandHeights[0] = horizon * 24 / 42;
		int bandShift = 42 * horizon / 42;
		int prevEdge = 0;
		// distances holds pairs of (edge height above the bottom of the 208-pixel screen, colour).
		// Each band spans from its edge down to the previous edge, so edges must rise: edges 20
		// and 50 fill rows 188-207 and 158-187.
		for (int band = 0; band < distances.length; band += 2) {
			graphics.setColor(distances[band + 1]);
			graphics.fillRect(0, 208 - distances[band], 176, distances[band] - prevEdge);
			prevEdge = distances[band];
		}
		// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
		graphics.drawImage(bgImage2, 0, 208 - bandShift, 36);
		drawTrackDots(graphics);
		drawEffects(graphics);
		drawCars(graphics);
		drawCamera(graphics);
		if (lastKey == 0) {
			athleteSprites4.drawFrame(graphics, 0, blinkTimer, 176, 208, true);
		} else if (-1 == athleteSprites4.drawSequenceTimed(graphics, 0, lastKey, 176, 208, (byte) 0, false)) {
			lastKey = -1;
		}
		hudFont.draw(graphics,
				new StringBuffer().append(bestTimes[3]).append("/")
						.append(ScaledConstants.countTable[difficulty]).toString(),
				10, 198, 36);
	}

	private static void drawSky(Graphics graphics) {
		int prevEdge = 0;
		for (int band = 0; band < distances.length; band += 2) {
			graphics.setColor(distances[band + 1]);
			graphics.fillRect(0, 208 - distances[band], 176, distances[band] - prevEdge);
			prevEdge = distances[band];
		}
	}

	private static void drawMenuPanel(Graphics graphics) {
		int horizon = 208 - cursorY;
		int[] bandHeights = new int[1];
		bandHeights[0] = horizon * 24 / 42;
		int bandTop = 208 - horizon * 42 / 42;
		drawSky(graphics);
		drawRidge(graphics, 208 - distances[0], 208 - distances[2], bandTop);
		drawRidgeLine(graphics, 208 - distances[0]);
		drawRidgeLine(graphics, 208 - distances[6]);
		drawRidgeLine(graphics, 208 - distances[4]);
		drawRidgeLine(graphics, 208 - distances[2]);
		drawMenu(graphics, bandHeights, bandTop, 208 - distances[0], false);
		graphics.setColor(0);
		// Black bars over the top and bottom 48 rows leave 112 visible rows in the middle.
		graphics.fillRect(0, 0, 176, 48);
		graphics.fillRect(0, 160, 176, 48);
		if (subState == 2) {
			introSprite.drawParts(graphics, 0, 88, bannerOffset, (byte) 0);
		} else if (subState == 3) {
			introSprite.drawSequence(graphics, indexOf(entries, 3), frameCounter, 88, bannerOffset, (byte) 0);
		}
	}

	private static void drawTrack(Graphics graphics) {
		int horizon = 208 - cursorY;
		int[] bandHeights = new int[1];
		bandHeights[0] = horizon * 24 / 42;
		int bandShift = 42 * horizon / 42;
		drawSky(graphics);
		graphics.drawImage(bgImage, 0, 208 - bandShift, 36);
		int baseY = 208 - distances[0];
		int bottomY = 208 - distances[6];
		int shiftedY = 208 - bandShift;
		int edgeX = interpolate(segments[segments.length - 2] + scrollX >> 10, baseY, 88, shiftedY, bottomY);
		graphics.setColor(1292580);
		fillRightEdge(graphics, edgeX, bottomY, segments[segments.length - 2] + scrollX >> 10, baseY);
		graphics.setColor(1426725);
		graphics.fillRect(0, 208 - distances[4], 176, distances[4] - distances[2]);
		drawRidgeLine(graphics, 208 - distances[4]);
		drawRidgeLine(graphics, 208 - distances[6]);
		int leftEdge = 208 - distances[0];
		drawTrackObjects(graphics, leftEdge, shiftedY);
		int midOffset = distances[4] - distances[2] >> 1;
		for (int cell = 0; cell < cellValues.length; cell++) {
			int rowY = 208 - distances[4] + midOffset;
			int drawX;
			// Fence posts projected past the right screen edge at x 176 are skipped.
			if ((drawX = interpolate(cellValues[cell] + scrollX >> 10, leftEdge, 88, shiftedY, rowY)) < 176) {
				graphics.drawImage(fence, drawX, rowY, 36);
			}
		}
		drawRidge(graphics, 208 - distances[0], 208 - distances[2], shiftedY);
		drawRidgeLine(graphics, 208 - distances[0]);
		drawRidgeLine(graphics, 208 - distances[2]);
		drawMarkers(graphics, 208 - distances[0], 208 - distances[2], shiftedY);
		drawMenu(graphics, bandHeights, shiftedY, leftEdge, false);
		drawCarMarker(graphics);
		if (bannerY >= 0 && subState == 3 && frameCounter < 2000) {
			// bannerY is a fraction of 1024 of the part width. With bannerY 512 and a 100-pixel
			// part, the marker sits 50 pixels from the part's left edge.
			int offset = bannerY * angleSprite.getPartWidth(0) / 1024;
			if (bannerY == 924) {
				angleSprite.drawParts(graphics, 11, 88, 60, (byte) 0);
				angleSprite.drawSequenceTimed(graphics, 2, frameCounter,
						88 - (angleSprite.getPartWidth(0) >> 1) + offset, 60, (byte) 0, false);
			} else {
				angleSprite.drawParts(graphics, 0, 88, 60, (byte) 0);
				graphics.setColor(0);
				graphics.fillRect(88 - (angleSprite.getPartWidth(0) >> 1) + offset, 55, 1, 10);
				angleSprite.drawSequence(graphics, 1, frameCounter,
						88 - (angleSprite.getPartWidth(0) >> 1) + offset, 60, (byte) 0);
			}
		}
		drawDistanceLabels(graphics, 208 - distances[0], 208 - distances[0], shiftedY);
		drawRidgeLabels(graphics, 208 - distances[0], 208 - distances[0], shiftedY);
	}

	private static void drawStandings(Graphics graphics) {
		int horizon = 208 - cursorY;
		int[] bandHeights = new int[4];
		bandHeights[0] = horizon * 19 / 48;
		bandHeights[1] = horizon * 27 / 48;
		bandHeights[2] = horizon * 33 / 48;
		bandHeights[3] = horizon * 37 / 48;
		int bandShift = 48 * horizon / 48;
		int prevEdge = 0;
		for (int stripe = 4; stripe < distances.length - 2; stripe += 2) {
			graphics.setColor(distances[stripe + 1]);
			graphics.fillRect(0, 208 - distances[stripe], 176, distances[stripe] - prevEdge);
			if (stripe == 4) {
				int capH = 3 * horizon / 48;
				graphics.setColor(234407);
				graphics.fillRect(0, 208 - distances[stripe], 176, capH);
			}
			prevEdge = distances[stripe];
		}
		if (subState == 11 && frameCounter % 400 >= 200) {
			int flashY = 208 - bandHeights[0];
			int flashH = bandHeights[0] - distances[0];
			graphics.setColor(2237183);
			graphics.fillRect(0, flashY, 176, flashH);
		}
		graphics.setColor(distances[1]);
		graphics.fillRect(0, 208 - distances[2], 176, distances[2]);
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
		int baseY = 208 - distances[0];
		int shiftedY = 208 - bandShift;
		int midY = 208 - distances[2];
		int topY = 208 - distances[4];
		int zero = 0;
		int x1 = interpolate(scrollX >> 10, baseY, 88, shiftedY, midY);
		int unusedY = 0;
		int x2 = interpolate(x1, midY, 88, shiftedY, topY);
		int lowY = 208 - distances[10];
		int x3 = interpolate(0 + scrollX >> 10, baseY, 88, shiftedY, lowY);
		graphics.setColor(distances[1]);
		fillLeftEdge(graphics, x2, topY, x1, midY);
		graphics.setColor(distances[3]);
		graphics.setColor(distances[1]);
		graphics.setColor(distances[3]);
		int x4;
		fillRightEdge(graphics, interpolate(
				x4 = interpolate(segments[segments.length - 2] + scrollX >> 10, 208 - distances[0],
						88, shiftedY, midY),
				midY, 88, shiftedY, topY), topY, x4, midY);
		drawScrollingImage(graphics, bgImageAlt, x3, lowY);
		drawSprites(graphics, baseY, shiftedY);
		for (int band = 0; band < 4; band++) {
			if (band + 1 > 0 && 3 - (band + 1) >= 0) {
				drawFinishMarks(graphics, bandHeights, baseY, shiftedY, 3 - (band + 1));
			}
		}
		drawRidgeBars(graphics, baseY, shiftedY, topY);
		for (int side = 0; side < 4; side++) {
			drawMenuEntry(graphics, bandHeights, shiftedY, baseY, side * 6);
			// The clip is reset after each entry so that later drawing is not cut by any clip
			// drawMenuEntry leaves behind.
			graphics.setClip(0, 0, 176, 208);
			if (side + 1 > 0 && 3 - (side + 1) >= 0) {
				drawPosts(graphics, bandHeights, baseY, shiftedY, 3 - (side + 1));
			}
		}
		drawRidgeLabels(graphics, 208 - distances[0], 208 - (distances[0] >> 1), shiftedY);
		int[] finishTimes = new int[4];
		// athleteState holds six ints per racer, for up to four racers. A racer not yet on its
		// second lap gets twice the track length added. When field 3 is positive, position counts
		// as track length plus the distance left.
		for (int racer = 0; racer < athleteState.length; racer += 6) {
			if (finishTimes[racer / 6] == 0) {
				int behind = segments[segments.length - 2] - athleteState[racer + 0];
				int ahead = athleteState[racer + 0];
				int bonus = 0;
				if (!finished[racer / 6]) {
					bonus = 0 + (segments[segments.length - 2] << 1);
				}
				int basePart;
				int posPart;
				if (athleteState[racer + 3] > 0) {
					basePart = bonus; posPart = behind + segments[segments.length - 2];
				} else {
					basePart = bonus; posPart = ahead;
				}
				finishTimes[racer / 6] = basePart + posPart;
			}
		}
		int place = 1;
		// The player is racer 3. Place is one plus the number of racers with a smaller value, so
		// ties do not push the player down.
		for (int other = 0; other < 3; other++) {
			if (finishTimes[3] > finishTimes[other]) place++;
		}
		// Exceptions from drawing the HUD text are dropped so the frame still completes.
		try {
			hudFont.draw(graphics, new StringBuffer().append("POS ").append(place).append("/4").toString(),
					0, 10, 6);
			hudFont.draw(graphics,
					new StringBuffer().append("LAP ").append(finished[3] ? 2 : 1).append("/2").toString(),
					0, 198, 6);
		} catch (Exception ex) {
		}
	}

	private static int rowHeight() {
		return font.height + 9 + digitSprites.getPartHeight(5);
	}

	private static void drawStartLights(Graphics graphics, boolean highlight, int y) {
		int firstSprite = 5;
		int otherSprite = 4;
		if (highlight) {
			firstSprite = 1; otherSprite = 0;
		}
		// When highlighted, the row blinks: it is shown only in the second half of each 600 ms
		// cycle.
		if (!highlight || blinkTimer % 600 > 300) {
			digitSprites.drawParts(graphics, firstSprite, 173, y, (byte) 0);
			int yNow = 173;
			// Parts are tiled leftward from x 173 until x goes negative, which ends the loop only
			// if part 4 has a positive width.
			while (true) {
				int step = yNow;
				if (yNow < 0) return;
				digitSprites.drawParts(graphics, otherSprite, step, y, (byte) 0);
				yNow = step - digitSprites.getPartWidth(4);
			}
		}
	}

	private static int drawDriverRow(Graphics graphics, int place, boolean isCurrent, int nameIndex, int y) {
		font.setColourIndex(isCurrent ? 0 : 1);
		font.draw(graphics, new StringBuffer().append(place + 1).append(". ").append(driverNames[54 + nameIndex]).toString(), 0, y, 20);
		int nextY = y + (font.height + 3 + (digitSprites.getPartHeight(5) >> 1));
		drawStartLights(graphics, isCurrent, nextY);
		return nextY;
	}

	private static void drawStandingRow(Graphics graphics, int place, int y, boolean isCurrent, int index) {
		int rowY = drawDriverRow(graphics, place, isCurrent, index, y + 3);
		font.draw(graphics, new StringBuffer().append(bottomEdges[index]).append("").toString(), 2, rowY, 6);
		if (stage == 3) {
			font.draw(graphics,
					new StringBuffer().append("").append(bestTimes[index] / 1000).append(",").append(formatTwoDigits(bestTimes[index] % 1000)).toString(),
					168, rowY, 10);
		} else if (stage == 4) {
			font.draw(graphics, new StringBuffer().append("").append(bestTimes[index]).toString(), 168, rowY, 10);
		} else {
			font.draw(graphics, formatTime(bestTimes[index]), 168, rowY, 10);
		}
	}

	private static void drawStandingEntry(Graphics graphics, int index, int y, boolean isCurrent) {
		int textY = y + 3;
		font.draw(graphics, new StringBuffer().append(dialogTexts[index].id).append(". ").append(dialogTexts[index].name).toString(), 0, textY, 20);
		int nextY = textY + (font.height + 3 + (digitSprites.getPartHeight(5) >> 1));
		drawStartLights(graphics, isCurrent, nextY);
		font.draw(graphics, new StringBuffer().append(dialogTexts[index].code).append("").toString(), 2, nextY, 6);
		font.draw(graphics, new StringBuffer().append(dialogTexts[index].stamp).append("").toString(), 168, nextY, 10);
	}

	private static void drawTimeRow(Graphics graphics, int place, int y, boolean isCurrent, int index) {
		int rowY = drawDriverRow(graphics, place, isCurrent, index, y + 3);
		font.draw(graphics, new StringBuffer().append(cornerFlags[index]).append("").toString(), 29, rowY, 6);
	}

	/**
	 * Fills {@link #entries} with the indices of the given values in ascending order of value.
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
		entries = new int[4];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = -1;
		}
		// entries ends up as the order array itself, which replaces the array filled with -1 just
		// above.
		entries = order;
	}

	/**
	 * Returns the first matching slot, or -1 when the value is absent. After sortIndices on four
	 * values, entries holds each of 0..3, so every lookup below finds a slot.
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
		frameCounter += 40;
		blinkTimer += 40;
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
				tickTimer();
				return;
			case 1:
				if (subState == 2 && advance()) {
					subState = 0;
				}
				tickIdle();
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
								loadMenuAssets();
								loadRaceAssets();
								scrollX = -segments[segments.length - 2];
								break;
							case 2:
								loadMenuAssets();
								bestTimes = new int[4];
								entries = new int[4];
								initSwimming();
								scrollX = -segments[segments.length - 2];
								break;
							case 3:
								// Results reset only on the first of the three attempts. Slots
								// left at -1 are filled with generated results on the results
								// screen.
								if (playerIndex == 0) {
									bestTimes = new int[4];
									for (int i = 0; i < bestTimes.length; i++) {
										bestTimes[i] = -1;
									}
								}
								entries = new int[4];
								bumperHits = 0;
								crashCount = 0;
								loadMenuAssets();
								initRace();
								scrollX = -segments[segments.length - 2];
								break;
							case 4:
								bestTimes = new int[4];
								entries = new int[4];
								loadMenuAssets();
								initFinalLevel();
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
							animTime = 0;
							byte nextSubState;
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
										nextSubState = 11;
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
										nextSubState = 11;
										break;
									}
									return;
								case 3:
									scrollX += 40960;
									if (scrollX >= 90112 - athleteState[0]) {
										scrollX = 90112 - athleteState[0];
										nextSubState = 11;
										break;
									}
									return;
								case 4:
									nextSubState = 2;
									break;
								default:
									return;
							}
							subState = nextSubState;
							frameCounter = 0;
							return;
						}
					case 2:
						{
							updateParticles();
							int base;
							int[] positions;
							int index;
							switch (stage) {
								case 1:
									updateRacers(18);
									base = 51200;
									positions = athleteState;
									index = 18;
									break;
								case 2:
									base = 90112;
									positions = athleteState;
									index = 18;
									break;
								case 3:
									base = 90112;
									positions = athleteState;
									index = 0;
									break;
								default:
									return;
							}
							// The camera is kept at a fixed offset from the followed athlete's
							// position.
							scrollX = base - positions[index];
							return;
						}
					case 3:
						updateParticles();
						animTime += 40;
						switch (stage) {
							case 1:
								updateRacers(18);
								scrollX = 51200 - athleteState[18];
								break tick;
							case 2:
								moveRacers();
								scrollX = 90112 - athleteState[18];
								break tick;
							case 3:
								updateRacers(0);
								// Power rises each frame until the cap of 924. Reaching the cap
								// locks it, sets the athlete's fields 4 and 5 to 10 and 0, and
								// restarts frameCounter.
								if (bannerY >= 0 && !finished3) {
									bannerY += speedTable[difficulty];
									if (bannerY >= 924) {
										bannerY = 924;
										athleteState[5] = 0;
										athleteState[4] = 10;
										frameCounter = 0;
										finished3 = true;
									}
								}
								if (autoMode != 0) {
									bonusFlag++;
								}
								if (finished2) {
									carX += (int) (cosine(bonusFlag) * countdown2);
									carY += (int) (sine(bonusFlag) * countdown2);
								}
								if (athleteState[4] != 8) {
									scrollX = 90112 - athleteState[0];
								}
								if (isFinished() && carX > 512000) {
									// For cursorY 0 this is 24 * 208 / 42 = 118. The
									// subtraction on the next line binds before the shift, so
									// margin is half the difference.
									int groundSpan = 24 * (208 - cursorY) / 42;
									int margin = groundSpan - distances[0] >> 1;
									int groundY = 208 - groundSpan + margin;
									cameraTargetX = 90112 - (int) (cosine(30) * 200L);
									cameraTargetY = (groundY << 10) - (int) (sine(30) * 200L);
									// Assumes segments.length / 2 is not 3, because the division
									// by divisor would then be by zero.
									int divisor = segments.length / 2 - 3;
									int hits = bumperHits - crashCount;
									int bonus = ScaledConstants.levelValuesE[difficulty * 2 + 1] * hits / divisor;
									int result;
									// A result under 10000, or at most one net hit, is replaced by
									// randomInt(10000, 12000).
									if ((result = bannerY * bonus / 1000 + randomInt(0, 999)) < 10000 || hits <= 1) {
										result = randomInt(10000, 12000);
									}
									lapTime = result;
									bonusFlag = 30;
									countdown2 = 15;
									subState = 9;
									break tick;
								}
								break;
							case 4:
								updateRace();
								break;
							default:
								break;
						}
						return;
					case 6:
						animTime += 40;
						updateParticles();
						bottomY += 20;
						if (bottomY > 104) {
							bottomY = 104;
						}
						switch (stage) {
							case 1:
								updateRacers(18);
								if (frameCounter > 6000) {
									break;
								}
								break tick;
							case 2:
								moveRacers();
								if (frameCounter > 6000) {
									break;
								}
								break tick;
							case 4:
								updateRace();
								if (frameCounter > 6000) {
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
							// The product is taken in long so that lapTime * fixedScale cannot
							// overflow int before the divide.
							int targetOffset = (int) ((long) lapTime * fixedScale / 10000L);
							// Until the target scroll is reached, the camera steps back 20480 per
							// frame (see the end of this case). After that it is clamped and the
							// object is flown.
							if (scrollX <= 90112 - segments[segments.length - 2] - targetOffset && finished2 && carY < 300) {
								scrollX = 90112 - segments[segments.length - 2] - targetOffset;
								int groundSpan = 24 * (208 - cursorY) / 42;
								int margin = groundSpan - distances[0] >> 1;
								// The shift applies to the whole sum. The object keeps moving
								// while its projected height stays above the ground line.
								if (cameraTargetY + sine(bonusFlag) * 40L >> 10 < 208 - groundSpan + margin) {
									cameraTargetX += (int) (cosine(bonusFlag) * countdown2);
									cameraTargetY += (int) (sine(bonusFlag) * countdown2);
									frameCounter = 0;
									if (playerIndex == 3) {
										playSound2(failSound);
										break;
									}
								} else {
									// Records the distance only once per attempt, even though this
									// branch runs on every frame until the hold ends.
									if (!gameOver) {
										gameOver = true;
										resultTimes[playerIndex] = lapTime;
									}
									bottomY += 20;
									if (bottomY > 104) {
										bottomY = 104;
									}
									// After 2000 ms on the ground, bestTimes[3] keeps the longest
									// distance so far. The third attempt resets the counter and
									// moves to state 3.
									if (frameCounter > 2000) {
										playerIndex++;
										if (lapTime > bestTimes[3]) {
											bestTimes[3] = lapTime;
										}
										byte nextState;
										if (playerIndex >= 3) {
											playerIndex = 0;
											nextState = 3;
										} else {
											nextState = 2;
										}
										changePage(nextState, (byte) 0);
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
							int[] positions;
							int index;
							if (stage != 1) {
								base = 90112;
								positions = athleteState;
								index = 0;
							} else {
								base = 51200;
								positions = athleteState;
								index = 18;
							}
							scrollX = base - positions[index];
							if (frameCounter > 2000) {
								frameCounter = 0;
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
									// built from animTime plus a penalty.
									if (bestTimes[i / 6] == 0) {
										// 180224 is 176 shifted left by 10, the same scale as the
										// / 176 in event 2. Each 176 units still to go adds 1000
										// to the time. For example, 352 units left gives a penalty
										// of 2000.
										int penalty = 1000 * (segments[segments.length - 2] - athleteState[i]) / 180224;
										bestTimes[i / 6] = animTime + penalty;
									}
								}
								sortIndices(bestTimes);
								bottomEdges = new int[4];
								for (int i = 0; i < bottomEdges.length; i++) {
									// bottomEdges[i] is read from thresholdTable at athlete i's
									// rank, where rank 0 is the lowest time.
									bottomEdges[i] = ScaledConstants.thresholdTable[indexOf(entries, i)];
								}
								break;
							case 2:
								for (int i = 0; i < athleteState.length; i += 6) {
									if (bestTimes[i / 6] == 0) {
										int remaining = segments[segments.length - 2] - athleteState[i] >> 10;
										int penalty = 1000 * (athleteState[i] >> 10) / 176;
										if (finished[i / 6]) {
											penalty += 1000 * (segments[segments.length - 2] >> 10) / 176;
										}
										if (athleteState[i + 3] > 0) {
											penalty += 1000 * remaining / 176;
										}
										bestTimes[i / 6] = animTime + penalty;
									}
								}
								sortIndices(bestTimes);
								bottomEdges = new int[4];
								for (int i = 0; i < bottomEdges.length; i++) {
									bottomEdges[i] = ScaledConstants.thresholdTable[indexOf(entries, i)];
								}
								break;
							case 3:
								bottomEdges = new int[4];
								entries = new int[4];
								if (difficulty == 2) {
									for (int i = 0; i < bottomEdges.length; i++) {
										// Slots still at -1 get a generated result. On difficulty
										// 2 the upper bound is fixed at 83000 instead of coming
										// from levelValuesE.
										if (bestTimes[i] == -1) {
											bestTimes[i] = randomInt(ScaledConstants.levelValuesE[difficulty * 2], 83000);
										}
									}
								} else {
									for (int i = 0; i < bottomEdges.length; i++) {
										if (bestTimes[i] == -1) {
											bestTimes[i] = randomInt(ScaledConstants.levelValuesE[difficulty * 2],
													ScaledConstants.levelValuesE[difficulty * 2 + 1]);
										}
									}
								}
								sortIndices(bestTimes);
								bottomEdges = new int[4];
								// highest result ranks first
								for (int i = 0; i < entries.length >> 1; i++) {
									int swap = entries[entries.length - i - 1];
									entries[entries.length - i - 1] = entries[i];
									entries[i] = swap;
								}
								try {
									for (int i = 0; i < bottomEdges.length; i++) {
										bottomEdges[i] = ScaledConstants.thresholdTable[indexOf(entries, i)];
									}
									break;
								} catch (Exception e) {
									System.out.println("Error");
									break;
								}
							case 4:
								{
									bottomEdges = new int[4];
									entries = new int[4];
									for (int i = 0; i < bottomEdges.length; i++) {
										if (bestTimes[i] == -1) {
											// The width of the span between the two delayTable
											// percentages of countTable[difficulty]. Generated
											// values start at lowest.
											int range = -(ScaledConstants.countTable[difficulty] * ScaledConstants.delayTable[difficulty * 2] / 100)
													+ ScaledConstants.countTable[difficulty] * ScaledConstants.delayTable[difficulty * 2 + 1] / 100;
											int start = randomInt(0, range);
											int lowest = ScaledConstants.countTable[difficulty] * ScaledConstants.delayTable[difficulty * 2] / 100;
											int candidate = 0;
											// pick a value that no other competitor already has
											for (int step = 0; step < range && ((candidate = lowest + (start + step) % range)
													== bestTimes[(i + 1) % bottomEdges.length] || candidate == bestTimes[(i + 2) % bottomEdges.length]
													|| candidate == bestTimes[(i + 3) % bottomEdges.length]); step++) {}
											bestTimes[i] = candidate;
										}
									}
									sortIndices(bestTimes);
									for (int i = 0; i < entries.length >> 1; i++) {
										int swap = entries[entries.length - i - 1];
										entries[entries.length - i - 1] = entries[i];
										entries[i] = swap;
									}
									bottomEdges = new int[4];
									try {
										for (int i = 0; i < bottomEdges.length; i++) {
											bottomEdges[i] = ScaledConstants.thresholdTable[indexOf(entries, i)];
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
							for (int i = 0; i < cornerFlags.length; i++) {
								cornerFlags[i] += bottomEdges[i];
							}
							sortIndices(cornerFlags);
							for (int i = 0; i < entries.length >> 1; i++) {
								int swap = entries[entries.length - i - 1];
								entries[entries.length - i - 1] = entries[i];
								entries[i] = swap;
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
				// currentLevel 1 and 2 map to moveSelection(1) and moveSelection(0).
				if (currentLevel == 1) {
					moveSelection(1);
					return;
				}
				if (currentLevel == 2) {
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
					MessageScreen.showModal(0, 1, driverNames[50 + stage - 1].toCharArray(), driverNames[28].toCharArray(), font, this, 1);
					changePage((byte) 2, (byte) 0);
					return;
				}
			case 7:
				animTime += 40;
				switch (subState) {
					case 0:
						initWinScreen();
						initBoard(false);
						subState = 4;
						playSound2(endMusicId);
						frameCounter = 0;
						animTime = 0;
						break tick;
					case 1:
						advanceRacer(0);
						scrollX = 90112 - athleteState[0];
						if (frameCounter > 2000) {
							// The podium rises only if slot 3 of entries does not hold athlete 3.
							// Otherwise the view holds until 5000 ms and switches to substate 5.
							if (entries[3] == 3) {
								if (frameCounter > 5000) {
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
							frameCounter = 0;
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
							frameCounter = 0;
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
		int value = 1;
		if(actualAngle < 0) actualAngle = 360 + actualAngle;
		if((actualAngle > 360) || (actualAngle < 0)) {
			System.out.println("Funci\u00f3n seno incorrecta->");
		}
		if((actualAngle > 90) && (actualAngle <= 180)) {
			value = 1;
			actualAngle = (180 - actualAngle);
		}
		else if((actualAngle > 180) && (actualAngle <= 270)) {
			value = -1;
			actualAngle = (actualAngle - 180);
		}
		else if((actualAngle > 270) && (actualAngle <= 360)) {
			actualAngle = (360 - actualAngle);
			value = -1;
		}
		return value * sineTable[actualAngle];
	}

	/**
	 * Restarts the step timer and moves the intro on by the given number of steps, which lets
	 * callers skip steps.
	 */
	private static void addElapsed(final int steps) {
		frameTime = blinkTimer;
		pageIndex += steps;
	}

	/**
	 * Runs the steps of the intro sequence each frame.
	 */
	private void tickTimer() {
		switch (pageIndex) {
			case 0:
				loadSplashImages();
				addElapsed(1);
				return;
			case 1:
				// Without fullIntro, step 2 is skipped.
				if (keyHeld && blinkTimer - frameTime > 1000L) {
					if (Mid.fullIntro) {
						addElapsed(1);
						return;
					}
					addElapsed(2);
					return;
				}
				break;
			case 2:
				// 1802 is about 1.76 units per frame with 10 fractional bits. The step ends only
				// when the counter passes both scroll limits.
				flashTimer += 1802;
				if (flashTimer >> 10 > scoreLimitA && flashTimer >> 10 > lapCount) {
					addElapsed(1);
					flashTimer = 0;
					return;
				}
				break;
			case 3:
				// The counter counts to 8, one every 100 ms. Without fullIntro, steps 4 and 5 are
				// skipped by jumping to 6.
				if (keyHeld && blinkTimer - frameTime > 100L && flashTimer < 8) {
					flashTimer++;
					frameTime = blinkTimer;
				}
				if (Mid.fullIntro) {
					if (flashTimer >= 8 && blinkTimer - frameTime > 1000L) {
						addElapsed(1);
						return;
					}
					break;
				}
				if (flashTimer >= 8) {
					addElapsed(3);
					return;
				}
				break;
			case 4:
				if (keyHeld && blinkTimer - frameTime > 100L) {
					addElapsed(1);
					return;
				}
				break;
			case 5:
				if (keyHeld && blinkTimer - frameTime > 100L) {
					addElapsed(1);
					return;
				}
				break;
			case 6:
				if (keyHeld && blinkTimer - frameTime > 1000L) {
					addElapsed(1);
					return;
				}
				break;
			case 7:
				{
					loadStripImage();
					loadMenuImages();
					byte page;
					// A soundSetting of -1 means none has been chosen. It is set to 0 and page 3
					// is opened instead of page 4.
					if (Mid.soundSetting != -1) {
						loadLanguage(Mid.soundSetting);
						releaseSplashImages();
						page = 4;
					} else {
						Mid.soundSetting = 0;
						loadLanguage(Mid.soundSetting);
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
	private static void tickIdle() {
		// From -100 the offset goes -85, -70, ..., -10 and then 5 for one frame, before snapping
		// to 0.
		loadingCount = (loadingCount < 0)? (loadingCount + 15) : 0;
	}

	/**
	 * Resets selection and scroll and sets loadingCount to -100, so the new page slides in through
	 * tickIdle.
	 */
	public final void openPage(final byte page, final byte flags) {
		// flag 4 keeps the current page so it can be returned to
		if((flags & 4) == 4)
			pushPage();
		else
			selectedIndex = -1;
		loadingCount = -100;
		comboCount = 0;
		firstVisible2 = 0;
		inputMode = page;
		currentPage = pageTable[page];
		mode = flags;
		layoutPage();
	}

	private void popPage() {
		loadingCount = -100;
		// Unpacks the position saved by pushPage: the high nibble is the first visible row and the
		// low nibble is the selection.
		firstVisible2 = digitAlpha[selectedIndex] >> 4;
		comboCount = digitAlpha[selectedIndex] & 0xf;
		inputMode = buffer[selectedIndex];
		currentPage = pageTable[buffer[selectedIndex]];
		mode = ended[selectedIndex];
		layoutPage();
		selectedIndex--;
	}

	private void layoutPage() {
		// The row pitch is an item height plus cursorLimit. The menu block has no gap after its
		// last row and is centred in the space between the bars.
		final int availableHeight = 178 - topBarImage.getHeight() - bottomBarImage.getHeight();
		menuTick = availableHeight / (digitSprites.getPartHeight(4) + cursorLimit);
		if(menuTick > currentPage.length)
			menuTick = currentPage.length;
		final int menuHeight = menuTick * (digitSprites.getPartHeight(4) + cursorLimit) - cursorLimit;
		cursorX2 = 15 + topBarImage.getHeight() + ((availableHeight - menuHeight) >> 1);
		updateVisibleRange();
	}

	private void pushPage() {
		selectedIndex++;
		buffer[selectedIndex] = inputMode;
		ended[selectedIndex] = mode;
		// first visible row in the high nibble, selection in the low nibble
		digitAlpha[selectedIndex] = (byte) (firstVisible2 << 4);
		// & binds before |, so only the low four bits of selection are merged in.
		digitAlpha[selectedIndex] = (byte) (digitAlpha[selectedIndex] | comboCount & 0xf);
	}

	private void updateVisibleRange() {
		// This gives the last visible index as min(firstVisible2 + menuTick, length) - 1. For
		// example, with first row 2, 5 visible rows and 6 items it is 5.
		lastVisible = ((firstVisible2 + menuTick - 1) < currentPage.length ? (firstVisible2 + menuTick) : currentPage.length) - 1;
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
					handleKeyState(keyCode);
					break;
				default:
					// other event types are left in the buffer untouched
					continue;
			}
			textInput.eventType = -100;
		}
	}
	private void handleKeyState(char keyValue) {
		switch (screenState) {
			case 1:
				return;
			case 2:
				return;
			default:
				return;
			case 3:
				currentLevel = -1;
		}
	}
	private static void playSound2(byte soundIndex) {
		if (Mid.soundEnabled)
			SoundPlayer.getInstance().play(soundIndex);
	}
	private void resetGame() {
		if (Mid.recordsEnabled) {
			int selection = MessageScreen.showModal(1, 1, birdOffsetsY[0].toCharArray(), driverNames[14].toCharArray(), font, this, 3);
			if (selection == 1 && fetchRecords((byte) 1))
				showMessage(14);
		}
		Mid.deleteRecord(mouseName);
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
					selectedIndex = -1;
					openPage((byte) 0, (byte) 1);
					return;
				}
				if (subState == 1) {
					subState = stage == 4 ? (byte) 2 : (byte) 11;
					frameCounter = 0;
					return;
				}
				if (subState == 6) {
					if (frameCounter > 3000) {
						changePage((byte) 3, (byte) 0);
						return;
					}
					break;
				}
				if (stage == 3) {
					if (subState == 11) {
						subState = 2;
						frameCounter = 0;
						return;
					}
					if (
							countdown >= 2 && finished3 ||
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
					handleAltKey(keyCode);
					return;
				}
				if (stage == 2) {
					if (athleteState[22] == 7) {
						boolean keyHit = false;
						switch (keyCode) {
							case '\u0003':
							case '4':
								keyHit = buttonCoords[cursorPos] == leftKey;
								break;
							case '\u0004':
							case '6':
								keyHit = buttonCoords[cursorPos] == shapeKind;
								break;
							case '\u0005':
							case '2':
								keyHit = buttonCoords[cursorPos] == tileHeight;
								break;
							case '\u0006':
							case '8':
								keyHit = buttonCoords[cursorPos] == downKey;
								break;
						}
						buttonCoords[cursorPos + 1] = keyHit ? 14 : 15;
						cursorPos += stride;
						if (cursorPos > buttonCoords.length - stride) {
							boolean solved = true;
							for (int i = 0; i < buttonCoords.length; i += stride)
								if (buttonCoords[i + 1] != 14) {
									solved = false;
									break;
								}
							if (solved) {
								athleteState[22] = 9;
								athleteState[23] = 0;
							} else
								athleteState[22] = 2;
							athleteState[21] *= -1;
							cursorPos = 0;
							if (athleteState[21] > 0)
								colCounts[3] += 2;
							else
								colCounts[3] -= 4;
							selectedLevel = 2500;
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
						currentLevel = 1;
						return;
					case '\u0006':
					case '8':
						currentLevel = 2;
						return;
					case '5':
					case '\0':
					case '\u0002':
						break;
					default:
						return;
				}
				if (subState == 1) {
					if (autoPlay) {
						EffectPlayer.play(blinkTimer, 0, 1, 0);
						blinkTimer = 0;
						int selection = MessageScreen.showModal(1, 1,
								driverNames[69].toCharArray(), driverNames[42 + stage].toCharArray(), font, this, 3);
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
					EffectPlayer.play(blinkTimer, 0, 4, 0);
					blinkTimer = 0;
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
				loadingCount = -100;
				comboCount = comboCount - 1 >= 0 ? comboCount - 1 : 0;
				if (comboCount <= firstVisible2) {
					firstVisible2 = (firstVisible2 - 1 >= 0 ? firstVisible2 - 1 : 0);
					updateVisibleRange();
				}
				break;
			case '\u0006':
			case '8':
				loadingCount = -100;
				comboCount = comboCount + 1 < currentPage.length ? comboCount + 1 : currentPage.length - 1;
				if (comboCount >= lastVisible && currentPage.length > lastVisible + 1) {
					firstVisible2 = (firstVisible2 + 1 < currentPage.length - menuTick) ? firstVisible2 + 1 : currentPage.length - menuTick;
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
				handleMenuCommand(currentPage[comboCount]);
				break;
			case '\u0001':
				switch (screenState) {
					case 1:
						if (selectedIndex >= 0)
							popPage();
						break;
				}
				return;
		}
	}
	private static boolean hasSavedData() {
		if (null != Mid.loadRecord(mouseName))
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
			for (int i = 0; i < cornerFlags.length; i++)
				dos.writeInt(cornerFlags[i]);
			Mid.saveRecord(mouseName, bout);
			dos.close();
			bout.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private static boolean loadStats() {
		DataInputStream dis = Mid.loadRecord(mouseName);
		if (dis == null)
			return false;
		try {
			stage = dis.readShort();
			difficulty = dis.readShort();
			cornerFlags = new int[4];
			for (int i = 0; i < cornerFlags.length; i++)
				cornerFlags[i] = dis.readInt();
			saveStats();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	private static void resetStats() {
		cornerFlags = new int[4];
		autoPlay = false;
		stage = 1;
		changePage((byte) 5, (byte) 0);
		EffectPlayer.play(blinkTimer, 0, 0, 0);
		blinkTimer = 0;
	}
	private void showMessage(int type) {
		int[] heightArray = new int[dialogTexts.length];
		for (int i = 0; i < heightArray.length; i++)
			heightArray[i] = rowHeight();
		setupList(new int[]{5, topBarImage.getHeight() + 3, 166, 208 - topBarImage.getHeight() - 6 - bottomBarImage.getHeight()}, heightArray, 0, false, 1, true);
		initBoard(false);
		screenState = 6;
		MessageScreen.showModal(0, 3, null,
				driverNames[type].toCharArray(), font, this, 4);
		screenState = 1;
	}
	private void handleMenuCommand(int menuOrder) {
		if (inputMode == 3) {
			loadLanguage(comboCount);
			if (selectedIndex < 0)
				openPage((byte) 4, (byte) 1);
			else
				popPage();
			return;
		}
		switch (menuOrder) {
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
								driverNames[40].toCharArray(), driverNames[15].toCharArray(), font, this, 3);
						if (selection == 1)
							sendRecordRequest();
						else
							openPage((byte) 0, (byte) 1);
					} catch (Exception ex) {
						openPage((byte) 0, (byte) 1);
					}
				} else {
					MessageScreen.showModal(0, 1,
							driverNames[41].toCharArray(), driverNames[15].toCharArray(), font, this, 4);
					openPage((byte) 0, (byte) 1);
				}
				break;
			case 16:
				openPage((byte) 5, (byte) 5);
				break;
			case 17:
				MessageScreen.showModal(0, 1,
						(driverNames[32] + " V." + Mid.version + driverNames[33]).toCharArray(), driverNames[17].toCharArray(), font, this,
						4);
				break;
			case 18: {
				int selection = MessageScreen.showModal(1, 1,
						driverNames[42].toCharArray(), driverNames[18].toCharArray(), font, this, 3);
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
							driverNames[21].toCharArray(), driverNames[62].toCharArray(), font, this,
							5);
					if (selection == 1)
						canClear = true;
					else
						canClear = false;
				}
				if (canClear) {
					autoPlay = false;
					openPage((byte) 9, (byte) 1);
				}
			}
			break;
			case 20: {
				loadStats();
				autoPlay = false;
				changePage((byte) 5, (byte) 0);
				selectedIndex = -1;
				playerIndex = 0;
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
					playSound2(menuMusicId);
				lastSoundTime = System.currentTimeMillis();
				if (selectedIndex >= 0)
					popPage();
				else
					openPage((byte) 0, (byte) 1);
				break;
			case 25:
				Mid.soundEnabled = false;
				SoundPlayer.getInstance().stopAll();
				if (selectedIndex >= 0)
					popPage();
				else
					openPage((byte) 0, (byte) 1);
				break;
			case 26:
			case 27:
				EffectPlayer.play(blinkTimer, 0, 0, 0);
				blinkTimer = 0;
				if (fetchRecords(menuOrder == 26 ? (byte) 1 : (byte) 2)) {
					showMessage(menuOrder);
				}
				break;
			case 28:
				MessageScreen.showModal(0, 1,
						driverNames[30].toCharArray(), driverNames[28].toCharArray(), font, this, 4);
				break;
			case 29:
				MessageScreen.showModal(0, 1,
						driverNames[31].toCharArray(), driverNames[29].toCharArray(), font, this, 4);
				break;
			case 34:
				screenState = 2;
				subState = savedSubState;
				selectedIndex = -1;
				break;
			case 35:
			case 63:
				setActive(false);
				releaseAll(false);
				screenState = 1;
				selectedIndex = -1;
				openPage((byte) 0, (byte) 1);
				playMusic(menuMusicId);
				break;
			case 43:
			case 44:
			case 45:
			case 46:
				stage = menuOrder - 43 + 1;
				openPage((byte) 9, (byte) 5);
				break;
			case 47:
			case 48:
			case 49: {
				difficulty = menuOrder - 47;
				if (!autoPlay) {
					resetStats();
					saveStats();
				} else
					changePage((byte) 5, (byte) 0);
				selectedIndex = -1;
				playerIndex = 0;
			}
			break;
			case 61:
				openPage((byte) 8, (byte) 5);
				autoPlay = true;
				break;
			case 62:
				if (hasSavedData()) {
					openPage((byte) 1, (byte) 5);
				} else {
					autoPlay = false;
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
	private void handleAltKey(char keyCode) {
		if (keyCode == '\u0001') {
			openPage(!autoPlay ? (byte) 7 : (byte) 11, (byte) 1);
			screenState = 1;
			savedSubState = subState;
			subState = 1;
		}
		switch (keyCode) {
			case '\u0006':
			case '8':
				if (bonusCount < 10)
					bonusCount += 5;
				break;
			case '\u0002':
			case '5':
				if (lastKey == -1) {
					if (bonusArmed) {
						animData[bestScore + 4] = 2;
						animData[bestScore + 2] = 0;
						bestTimes[3]++;
						crashTimer = 1;
					}
					lastKey = 0;
				}
				break;
			case '\u0005':
			case '2':
				if (bonusCount > 0)
					bonusCount -= 5;
				break;
		}
	}
	private void updateEntityMovement(char keyCode, int offset, int control) {
		if (keyCode == '\u0001') {
			openPage(!autoPlay ? (byte) 7 : (byte) 11, (byte) 1);
			screenState = 1;
			savedSubState = subState;
			subState = 1;
		}
		if (colCounts[control - 1] >= segments.length - 1 ||
				colCounts[control - 1] + 0 < 0) return;
		int delta = athleteState[offset + 0] - segments[colCounts[control - 1] + 0];
		boolean hit = false;
		switch (keyCode) {
			case '\u0002':
			case '5':
				if (!paused) {
					paused = true;
					if (frameCounter < 400 && stage == 1) {
						boostTimer = 350;
						athleteState[21] += ScaledConstants.OFFSET_M;
					}
				}
				if (bounceState == 1) {
					athleteState[offset + 3] += ScaledConstants.LIMIT_N;
					athleteState[offset + 4] = 9;
					bounceState = 2;
					return;
				}
				if (bannerY >= 0) {
					finished3 = true;
					return;
				}
				// otherwise handled below as a miss
				break;
			case '\u0003':
			case '4':
				hit = (segments[colCounts[control - 1] + 1] == 1);
				break;
			case '\u0004':
			case '6':
				hit = (segments[colCounts[control - 1] + 1] == 2);
				break;
			default:
				return;
		}
		if (frameCounter < 400) {
			return;
		}
		switch (stage) {
			default:
				return;
			case 2:
				if (!helpShown)
					helpShown = Math.abs(delta) < 51200;
				int dir = athleteState[offset + 3] > 0 ? 1 : -1;
				if (hit && Math.abs(delta) < 30720 && !crashed) {
					idleTicks = 0;
					crashed = true;
					boostTimer = 350;
					playSound2(creditsMusicId);
					athleteState[offset + 3] += dir * randomInt(ScaledConstants.sizeTableA[(stage - 1) * 4],
							ScaledConstants.sizeTableA[(stage - 1) * 4 + 1]);
					athleteState[offset + 3] = clampAbs(athleteState[offset + 3],
							ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2 + 1]);
				} else if (hit && Math.abs(delta) > 51200 && !crashed) {
					crashed = true;
					athleteState[offset + 4] = 5;
					athleteState[offset + 5] = 0;
					athleteState[offset + 3] += ScaledConstants.OFFSET_Q * dir;
					athleteState[offset + 3] = clampAbs(athleteState[offset + 3],
							ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2 + 1]);
				} else if (!hit) {
					playSound2(finalMusicId);
					athleteState[offset + 3] += ScaledConstants.OFFSET_Q * dir;
					athleteState[offset + 4] = 5;
					athleteState[offset + 5] = 0;
				}
				break;
			case 1:
			case 3:
				if (!helpShown) {
					helpShown = Math.abs(delta) < ScaledConstants.LIMIT_B;
				}
				int trick = athleteState[offset + 3] > 0 ? 1 : -1;
				if (hit && Math.abs(delta) < ScaledConstants.LIMIT_A && !crashed) {
					idleTicks = 0;
					boostTimer = 350;
					crashed = true;
					playSound2(creditsMusicId);
					if (countdown == 0) {
						athleteState[offset + 3] += randomInt(ScaledConstants.sizeTableA[(stage - 1) * 4],
								ScaledConstants.sizeTableA[(stage - 1) * 4 + 1]);
						athleteState[offset + 3] = clampAbs(athleteState[offset + 3],
								ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2 + 1]);
					}
					if (stage == 3)
						bumperHits++;
				} else if (hit && Math.abs(delta) > ScaledConstants.LIMIT_B && !crashed) {
					crashed = true;
					if (stage == 3) {
						crashCount++;
						athleteState[offset + 4] = 7;
					} else
						athleteState[offset + 4] = 4;
					athleteState[offset + 5] = 0;
					if (countdown == 0) {
						athleteState[offset + 3] += randomInt(ScaledConstants.sizeTableA[(stage - 1) * 4 + 2],
								ScaledConstants.sizeTableA[(stage - 1) * 4 + 3]) * trick;
						athleteState[offset + 3] = raiseToMinAbs(athleteState[offset + 3],
								ScaledConstants.sizeTableB[(stage - 1) * 6 + difficulty * 2]);
					}
				} else if (!hit) {
					if (countdown == 0)
						athleteState[offset + 3] += ScaledConstants.OFFSET_E;
					if (stage == 3) {
						crashCount++;
						athleteState[offset + 4] = 7;
					} else
						athleteState[offset + 4] = 4;
					playSound2(finalMusicId);
					athleteState[offset + 5] = 0;
				}
				break;
		}
	}
	public static boolean isFlagSet() {
		return (byteTable[byteTable.length - 1] == 1);
	}

	//#region --- Drawing ---
	/**
	 * Draws the transition board.
	 * @param g graphics of the screen
	 * @param animating whether each cell is drawn at its own size (true) or at the remaining size (false)
	 */
	public static void drawBoard(Graphics g, boolean animating)
	{
		// byteTable holds rows of 11 cells, each 17 px square, plus one last byte used as a completion
		// flag; 144 bytes give 13 rows (i = 0..132).
		int y = 0;
		// stays true while every cell is fully grown
		boolean body1IsInGameplay = true;

		g.setColor(0);
		/// Draw the entire board
		for(int i = 0; i < byteTable.length -1; i += 11)
		{
			int x = 0;

			for(int j = 0; j < 11; x +=17, ++j)
			{
				// Positive cells are growing steps 1..17. Zero or negative cells have not started yet,
				// and they clear the completion flag.
				if(byteTable[i + j] > 0)
				{
					if (animating) {
						if (byteTable[i+j] < 17) {

							body1IsInGameplay = false;
						}
						// Centres the square in its 17 px cell; for example, a step of 5 draws 5 px at
						// offset 6.
						int offset = (17-byteTable[i+j])>>1;
						g.fillRect(x+offset, y+offset, byteTable[i+j],byteTable[i+j]);

					} else {
						// Inverse drawing: a step of 5 draws 12 px at offset 2, so a fully grown cell
						// (17) draws nothing.
						g.fillRect(x + (byteTable[i + j] >> 1), y + (byteTable[i + j] >> 1), 17 - byteTable[i + j], 17 - byteTable[i + j]);
					}

				}
				else{

					body1IsInGameplay = false;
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
		if (body1IsInGameplay) {
			byteTable[byteTable.length-1] = 1;
		}
	}

	/** Advances every cell by one step; returns true once the board is complete. */
	public static boolean advance() {
		// The loop stops before the final flag byte, so it is never incremented.
		int i = 0;
		for (i = 0; i < byteTable.length - 1; i++)
		{
			if (byteTable[i] > 0) {
				if (byteTable[i] < 17)
					byteTable[i]++;
				else continue;

				byteTable[i] = byteTable[i] > 17 ? 17 : byteTable[i];
			} else {
				// Negative cells count up towards 0 as a start delay and only then start growing.
				byteTable[i]++;
			}
		}

		// Only drawBoard sets the flag, so completion is reported after the next draw.
		if(byteTable[byteTable.length-1] == 1) return true;
		else return false;

	}
	//#endregion
	//--------------------------------------------------------------------------
	//#region --- Game Initialization ---
	/** Fill the board with the starting step of every cell, in diagonal bands from the corners. */
	private static void initBoard(boolean body0Up) {
		// Matches the size drawBoard expects: 13 rows of 11 plus the flag byte, which is cleared here.
		byteTable = new byte[12*12];
		byteTable[byteTable.length-1] = 0;

		// Start delay per diagonal band. With body0Up, band 0 starts at once and band 11 waits 11
		// steps; otherwise band 0 waits 12 and band 11 waits 1.
		int n = (int) (body0Up ? 0 : 12);
		for(int i = 0; i < 12; ++i)
		{
			// For i >= 7, j starts at i-6 so the row distance i-j never exceeds 6, and the top and
			// bottom halves meet at row 6.
			int x0 = (i >= 7) ? i-7+1 : 0;

			for(int j = x0; (i-j >= 0) && (j < 6); ++j)
			{
				// Each (i, j) sets four mirrored cells: rows i-j and 12-(i-j), columns j and 10-j.
				// Column 5 is its own mirror.
				byteTable[(12-(i-j))*11 + j]   = (byte) (-1 * n);
				byteTable[((i-j))*11 + j]   = (byte) (-1 * n);

				byteTable[(12-(i-j))*11 + 10-j] = (byte) (-1 * n);
				byteTable[((i-j))*11 + 10-j] = (byte) (-1 * n);

			}

			n += body0Up ? 1 : -1;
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
		elapsed2 = System.currentTimeMillis();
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
		long result = (timeNow = System.currentTimeMillis()) - elapsed2;
		elapsed2 = timeNow;

		// endTime adds up the uncapped time.
		endTime += result;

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
	public static String[] split(String string, char split)
	{
		Vector results = new Vector();

		int beginIndex = 0, slashIndex = string.indexOf(split);

		while(slashIndex >= 0)
		{
			String tmp = string.substring(beginIndex, slashIndex);
			// Empty pieces become null; for example, split("a,,b", ',') gives {"a", null, "b"} and an
			// empty input gives {null}.
			results.addElement(tmp.equals("") ? null : tmp);

			beginIndex = slashIndex+1;
			slashIndex = string.indexOf(split, beginIndex);
		}

		String tmp = string.substring(beginIndex, string.length());
		results.addElement(tmp.equals("") ? null : tmp);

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
	private void writeRequest(byte id, DataOutputStream out) throws IOException
	{
		// The field order defines the packet layout.
		out.writeByte(id);

		EffectPlayer.prepareInfo();
		EffectPlayer.writeInfo(out);
		out.writeByte(5);
		out.write(Mid.toBytes(Mid.clientName));
		out.write(Mid.toBytes(Mid.clientVersion));

		// With no selection, cornerFlags[3] is sent, so cornerFlags needs at least 4 entries at that
		// point.
		if(selectedIndex == -1)
		{
			out.writeInt(cornerFlags[3]);
			out.writeByte(4);
		}
		else
		{
			out.writeInt(0);
			out.writeByte(0);
		}
	}

	/** Get number of records and levelLoaded counter; read records. */
	private boolean readRecords(ByteArrayInputStream in) throws IOException
	{
		DataInputStream in2 = new DataInputStream(in);

		// The count is a signed byte, so at most 127 records.
		byte numOfRecords = in2.readByte();

		// With no records, levelLoaded is not read and keeps its previous value.
		if(numOfRecords == 0) dialogTexts = new Entity[0];
		if(numOfRecords != 0)
		{
			levelLoaded = in2.readInt();

			dialogTexts = new Entity[numOfRecords];
			for(int i = 0; i < dialogTexts.length; i++)
			{
				dialogTexts[i] = new Entity();
				dialogTexts[i].id   = in2.readInt();

				// Reads from the raw stream. DataInputStream adds no buffering, so the position stays
				// shared with in2.
				dialogTexts[i].name = Mid.readString(in);

				byte[] code = new byte[3];
				in2.read(code);
				dialogTexts[i].code = new String(code);

				dialogTexts[i].stamp = in2.readLong();

				// An unused per-record int, read to stay aligned with the next record.
				in2.readInt();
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
			message.toCharArray(), driverNames[14].toCharArray(), font,
			this, 3
			);
	}

	/**
	 * Show a simple animation with a line of message until corresponding thread finishes.
	 * @param title the message shown while waiting
	 * @param thread the thread to be waited to finish
	 */
	private void awaitTransfer(String title, Thread thread) throws Exception
	{
		MessageScreen.runWhileLoading(title.toCharArray(), driverNames[14].toCharArray(),
				font, thread, this);
	}

	/** Show a message box. */
	private void showMessage(String msg)
	{
		MessageScreen.showModal(
			0, 1, msg.toCharArray(), driverNames[14].toCharArray(),
			font, this, 1
			);
	}

	/**
	 * Show a title string with a small input bar and get a string.
	 * @param title the prompt
	 * @param minLen minimum input length
	 * @param maxLen maximum input length
	 * @return string input or empty string
	 */
	private String decodeText(String title, int minLen, int maxLen)
	{
		return MessageScreen.promptText(
			title.toCharArray(), driverNames[14].toCharArray(),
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
	private boolean requestDownload()
	{
		Mid.userName = decodeText(birdOffsetsY[5], 3, 14);

		// An empty name sends nothing.
		if(!Mid.userName.equals("")) return retryDownload();
		else return false;
	}

	/** An instance of the connection process. */
	private boolean retryDownload()
	{
		boolean fail = false;
		EffectPlayer transfer = null;

		try
		{
			// Retries until handleStatus reports done; each attempt uses a fresh transfer.
			while(!fail)
			{
				// Create a stream to work with
				transfer = new EffectPlayer(2, new ByteArrayOutputStream());

				Thread thread = new Thread(transfer);
				// The name is in the buffer before the thread starts.
				transfer.output.write(Mid.userName.getBytes());
				thread.start();

				// Wait for the transfer to finish
				awaitTransfer(birdOffsetsY[6], thread);
				if(transfer.status == 0)
				{
					Mid.accountName = Mid.userName;
					Mid.saveSettings();

					closeTransfer(transfer);
					return true;
				}

				// handleStatus may prompt again through requestDownload, which re-enters this method.
				// That result is not passed back, so this call still returns false.
				fail = handleStatus(transfer);

				closeTransfer(transfer);
			}
		}
		catch(Exception ex)
		{
			// -2 marks failures of this exchange, -3 those of fetchRecords.
			showMessage(new StringBuffer().append("-2: ").append(birdOffsetsY[7]).toString());

			closeTransfer(transfer);

			return false;
		}

		closeTransfer(transfer);

		return false;
	}

	/** Data exchange method */
	private boolean fetchRecords(byte requestId)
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
				writeRequest(requestId, out);

				thread.start();

				// Wait for the transfer to finish
				awaitTransfer(birdOffsetsY[6], thread);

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
			showMessage(new StringBuffer().append("-3: ").append(birdOffsetsY[7]).toString());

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
				showMessage(birdOffsetsY[9]);

				done = true;
				break;

			case 2:
				showMessage(birdOffsetsY[10]);

				requestDownload();

				done = true;
				break;

			case 3:
				// If button 2 is not chosen, done stays false and the exchange is retried.
				Mid.userName = Mid.readString(transfer.input).toUpperCase();

				if(askChoice(new StringBuffer()
						.append(birdOffsetsY[11])
						.append(" ").append(Mid.userName)
						.toString()) == 2)
				{
					requestDownload();

					done = true;
				}

				break;

			case 4:
				Mid.accountName = Mid.readString(transfer.input).toUpperCase();
				Mid.saveSettings();

				showMessage(new StringBuffer()
						.append(birdOffsetsY[13])
						.append(" ").append(Mid.accountName)
						.toString());

				done = true;
				break;

			case 5:
				showMessage(birdOffsetsY[12]);

				Mid.userName = "";

				done = true;
				break;

			case 6:
				// the server sends an error code byte
				if(askChoice(new StringBuffer()
						.append((byte) transfer.input.read())
						.append(": ").append(birdOffsetsY[7])
						.append(". ").append(birdOffsetsY[14])
						.toString()) == 2)
				{
					done = true;
				}

				break;

			default:
				if (askChoice(new StringBuffer()
						.append(birdOffsetsY[7])
						.append(". ").append(birdOffsetsY[14])
						.toString()) == 2)
				{
					done = true;
				}

				break;
		}

		return done;
	}

	private static void sendRecordRequest() throws Exception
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

		((MIDlet) Mid.instance).platformRequest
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
		 * Filled by readRecords in stream order: id, name, code, stamp.
		 */
		public int id;
		public String code;
		public String name;
		public long stamp;
	}
}
