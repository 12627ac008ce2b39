/*
 * Holds the game's tuning numbers as public static finals, filled once by the class's static
 * initialiser. Distances, speed limits and speed changes are written for a 240 pixel wide layout
 * and passed through scale to fit a 176 pixel screen; the plain int tables are stored as written.
 * Two arrays, speedChanges and speedLimits, gather the scaled constants in a fixed order so
 * callers can pick a value by index instead of by name. Nothing needs to be called first: all
 * values exist once the class is loaded.
 */
package app.engine;

public final class ScaledConstants {

	public static final int HIT_RANGE;
	public static final int NEAR_MARK_RANGE;
	public static final int RACE_BOOST_MIN;
	public static final int RACE_BOOST_MAX;
	public static final int RACE_SLOWDOWN_MIN;
	public static final int RACE_SLOWDOWN_MAX;
	public static final int RACE_MIN_SPEED_0;
	public static final int RACE_MAX_SPEED_0;
	public static final int RACE_MIN_SPEED_1;
	public static final int RACE_MAX_SPEED_1;
	public static final int RACE_MIN_SPEED_2;
	public static final int RACE_MAX_SPEED_2;
	public static final int[] raceChangeOdds;
	public static final int[] startBoostChances;
	public static final int START_BOOST;
	public static final int DIP_BOOST;
	public static final int[] dipPercents;
	public static final int SWIM_BOOST_MIN;
	public static final int SWIM_BOOST_MAX;
	public static final int SWIM_SLOWDOWN_MIN;
	public static final int SWIM_SLOWDOWN_MAX;
	public static final int SWIM_MIN_SPEED_0;
	public static final int SWIM_MAX_SPEED_0;
	public static final int SWIM_MIN_SPEED_1;
	public static final int SWIM_MAX_SPEED_1;
	public static final int SWIM_MIN_SPEED_2;
	public static final int SWIM_MAX_SPEED_2;
	public static final int TURN_BONUS_SPEED;
	public static final int[] swimChangeOdds;
	public static final int[] javelinResultRanges;
	public static final int JAVELIN_MIN_SPEED_0;
	public static final int JAVELIN_MAX_SPEED_0;
	public static final int JAVELIN_MIN_SPEED_1;
	public static final int JAVELIN_MAX_SPEED_1;
	public static final int JAVELIN_MIN_SPEED_2;
	public static final int JAVELIN_MAX_SPEED_2;
	public static final int JAVELIN_BOOST_MIN;
	public static final int JAVELIN_BOOST_MAX;
	public static final int JAVELIN_SLOWDOWN_MIN;
	public static final int JAVELIN_SLOWDOWN_MAX;
	public static final int[] speedChanges;
	public static final int[] spawnIntervals;
	public static final int[] vaseSpeeds;
	public static final int[] vaseCounts;
	public static final int[] catapultHitPercents;
	public static final int[] cursorSwingLimits;
	public static final int[] placePoints;
	public static final int[] speedLimits;

	static {
		// Each scale call multiplies before dividing, and integer division drops the remainder, so
		// 25600 becomes 176 * 25600 / 240 = 4505600 / 240 = 18773, not 18773.33.
		HIT_RANGE = scale(25600);
		NEAR_MARK_RANGE = scale(51200);
		RACE_BOOST_MIN = scale(1024);
		RACE_BOOST_MAX = scale(2048);
		// Java division truncates toward zero, so negative inputs round up in value: -512 becomes
		// -90112 / 240 = -375.
		RACE_SLOWDOWN_MIN = scale(-1024);
		RACE_SLOWDOWN_MAX = scale(-512);
		RACE_MIN_SPEED_0 = scale(10240);
		RACE_MAX_SPEED_0 = scale(24576);
		RACE_MIN_SPEED_1 = scale(12288);
		RACE_MAX_SPEED_1 = scale(26624);
		RACE_MIN_SPEED_2 = scale(14336);
		RACE_MAX_SPEED_2 = scale(28672);
		// These int tables and the ones below that are not wrapped in scale keep the same values
		// at any screen width.
		raceChangeOdds = new int[] { 45, 65, 73, 70, 75, 77 };
		startBoostChances = new int[] { 10, 70, 85 };
		START_BOOST = scale(3072);
		DIP_BOOST = scale(6144);
		dipPercents = new int[] { 50, 30, 20 };
		SWIM_BOOST_MIN = scale(300);
		SWIM_BOOST_MAX = scale(650);
		SWIM_SLOWDOWN_MIN = scale(-650);
		SWIM_SLOWDOWN_MAX = scale(-300);
		SWIM_MIN_SPEED_0 = scale(4096);
		SWIM_MAX_SPEED_0 = scale(10240);
		SWIM_MIN_SPEED_1 = scale(7168);
		SWIM_MAX_SPEED_1 = scale(14336);
		SWIM_MIN_SPEED_2 = scale(12288);
		SWIM_MAX_SPEED_2 = scale(24576);
		TURN_BONUS_SPEED = scale(2048);
		swimChangeOdds = new int[] { 45, 75, 80, 72, 90, 90 };
		javelinResultRanges = new int[] { 25000, 50000, 50000, 75000, 75000, 90000 };
		JAVELIN_MIN_SPEED_0 = scale(4096);
		JAVELIN_MAX_SPEED_0 = scale(8192);
		JAVELIN_MIN_SPEED_1 = scale(5120);
		JAVELIN_MAX_SPEED_1 = scale(9216);
		JAVELIN_MIN_SPEED_2 = scale(7168);
		JAVELIN_MAX_SPEED_2 = scale(11264);
		JAVELIN_BOOST_MIN = scale(700);
		JAVELIN_BOOST_MAX = scale(1024);
		JAVELIN_SLOWDOWN_MIN = scale(-1024);
		JAVELIN_SLOWDOWN_MAX = scale(-512);
		// Twelve entries in four-value groups for race, swim and javelin: boost min, boost max,
		// then the two slowdown bounds. Race and javelin store slowdown min before max, but swim
		// stores SWIM_SLOWDOWN_MAX at index 6 and SWIM_SLOWDOWN_MIN at index 7, so index-based
		// readers see that order.
		speedChanges = new int[] { RACE_BOOST_MIN, RACE_BOOST_MAX, RACE_SLOWDOWN_MIN, RACE_SLOWDOWN_MAX, SWIM_BOOST_MIN, SWIM_BOOST_MAX,
				SWIM_SLOWDOWN_MAX, SWIM_SLOWDOWN_MIN, JAVELIN_BOOST_MIN, JAVELIN_BOOST_MAX, JAVELIN_SLOWDOWN_MIN, JAVELIN_SLOWDOWN_MAX };
		spawnIntervals = new int[] { 1000, 2000, 750, 1000, 500, 750 };
		vaseSpeeds = new int[] { 350, 400, 450 };
		vaseCounts = new int[] { 25, 30, 34 };
		catapultHitPercents = new int[] { 50, 90, 70, 80, 80, 90 };
		cursorSwingLimits = new int[] { 2000, 3000, 4000 };
		placePoints = new int[] { 1000, 700, 500, 350 };
		// Eighteen entries as nine min/max pairs, race levels 0 to 2, then swim, then javelin, so
		// the pair for event e and level k starts at index (e * 3 + k) * 2.
		speedLimits = new int[] { RACE_MIN_SPEED_0, RACE_MAX_SPEED_0, RACE_MIN_SPEED_1, RACE_MAX_SPEED_1, RACE_MIN_SPEED_2, RACE_MAX_SPEED_2, SWIM_MIN_SPEED_0,
				SWIM_MAX_SPEED_0, SWIM_MIN_SPEED_1, SWIM_MAX_SPEED_1, SWIM_MIN_SPEED_2, SWIM_MAX_SPEED_2, JAVELIN_MIN_SPEED_0, JAVELIN_MAX_SPEED_0, JAVELIN_MIN_SPEED_1, JAVELIN_MAX_SPEED_1,
				JAVELIN_MIN_SPEED_2, JAVELIN_MAX_SPEED_2 };
	}

	// Scales a value from a 240 pixel wide layout to the 176 pixel wide screen
	public static final int scale(int v) {
		// The product 176 * v overflows int only once the absolute value of v passes about 12.2
		// million, far above the inputs used here.
		return (176 * v) / 240;
	}

}
