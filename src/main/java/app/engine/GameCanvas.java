package app.engine;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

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

	public static byte crashTimer;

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

	public static DialogEntry[] dialogTexts;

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
			font = TextRenderer.create(ResourceLoader.getInstance().readResource("f1.pifont"));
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
	 * field is null.
	 */
	public final void unloadMenu() {
		bottomLeftImage = null;
		bottomBarImage = null;
		topBarImage = null;
		font = null;
		digitSprites = null;
		SoundPlayer.instance = null;
		this.refresh();
		this.menuLoaded = true;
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
}
