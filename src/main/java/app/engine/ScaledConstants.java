package app.engine;

/**
 * These are layout values given for a 240 pixel wide design and converted once, when the class
 * loads, to the 176 pixel screen.
 */
public final class ScaledConstants {

	public static final int LIMIT_A;
	public static final int LIMIT_B;
	public static final int OFFSET_C;
	public static final int OFFSET_D;
	public static final int OFFSET_E;
	public static final int OFFSET_F;
	public static final int LIMIT_G;
	public static final int LIMIT_H;
	public static final int LIMIT_I;
	public static final int LIMIT_J;
	public static final int LIMIT_K;
	public static final int LIMIT_L;
	public static final int[] levelValuesA;
	public static final int[] levelValuesB;
	public static final int OFFSET_M;
	public static final int LIMIT_N;
	public static final int[] weightsC;
	public static final int OFFSET_O;
	public static final int OFFSET_P;
	public static final int OFFSET_Q;
	public static final int OFFSET_R;
	public static final int LIMIT_S;
	public static final int LIMIT_T;
	public static final int LIMIT_U;
	public static final int LIMIT_V;
	public static final int LIMIT_W;
	public static final int LIMIT_X;
	public static final int OFFSET_Y;
	public static final int[] levelValuesD;
	public static final int[] levelValuesE;
	public static final int LIMIT_Z;
	public static final int LIMIT_AA;
	public static final int LIMIT_BB;
	public static final int LIMIT_CC;
	public static final int LIMIT_DD;
	public static final int LIMIT_EE;
	public static final int OFFSET_F2;
	public static final int OFFSET_G2;
	public static final int OFFSET_H2;
	public static final int OFFSET_I2;
	public static final int[] speedChanges;
	public static final int[] spawnIntervals;
	public static final int[] rangeTable;
	public static final int[] countTable;
	public static final int[] delayTable;
	public static final int[] distanceTable;
	public static final int[] thresholdTable;
	public static final int[] speedLimits;

	static {
		LIMIT_A = scale(25600);
		LIMIT_B = scale(51200);
		OFFSET_C = scale(1024);
		OFFSET_D = scale(2048);
		OFFSET_E = scale(-1024);
		OFFSET_F = scale(-512);
		LIMIT_G = scale(10240);
		LIMIT_H = scale(24576);
		LIMIT_I = scale(12288);
		LIMIT_J = scale(26624);
		LIMIT_K = scale(14336);
		LIMIT_L = scale(28672);
		levelValuesA = new int[] { 45, 65, 73, 70, 75, 77 };
		levelValuesB = new int[] { 10, 70, 85 };
		OFFSET_M = scale(3072);
		LIMIT_N = scale(6144);
		weightsC = new int[] { 50, 30, 20 };
		OFFSET_O = scale(300);
		OFFSET_P = scale(650);
		OFFSET_Q = scale(-650);
		OFFSET_R = scale(-300);
		LIMIT_S = scale(4096);
		LIMIT_T = scale(10240);
		LIMIT_U = scale(7168);
		LIMIT_V = scale(14336);
		LIMIT_W = scale(12288);
		LIMIT_X = scale(24576);
		OFFSET_Y = scale(2048);
		levelValuesD = new int[] { 45, 75, 80, 72, 90, 90 };
		levelValuesE = new int[] { 25000, 50000, 50000, 75000, 75000, 90000 };
		LIMIT_Z = scale(4096);
		LIMIT_AA = scale(8192);
		LIMIT_BB = scale(5120);
		LIMIT_CC = scale(9216);
		LIMIT_DD = scale(7168);
		LIMIT_EE = scale(11264);
		OFFSET_F2 = scale(700);
		OFFSET_G2 = scale(1024);
		OFFSET_H2 = scale(-1024);
		OFFSET_I2 = scale(-512);
		// The order of this table fixes the index each entry is read by, so inserting or
		// reordering entries moves every later index.
		speedChanges = new int[] { OFFSET_C, OFFSET_D, OFFSET_E, OFFSET_F, OFFSET_O, OFFSET_P,
				OFFSET_R, OFFSET_Q, OFFSET_F2, OFFSET_G2, OFFSET_H2, OFFSET_I2 };
		spawnIntervals = new int[] { 1000, 2000, 750, 1000, 500, 750 };
		rangeTable = new int[] { 350, 400, 450 };
		countTable = new int[] { 25, 30, 34 };
		delayTable = new int[] { 50, 90, 70, 80, 80, 90 };
		distanceTable = new int[] { 2000, 3000, 4000 };
		thresholdTable = new int[] { 1000, 700, 500, 350 };
		speedLimits = new int[] { LIMIT_G, LIMIT_H, LIMIT_I, LIMIT_J, LIMIT_K, LIMIT_L, LIMIT_S,
				LIMIT_T, LIMIT_U, LIMIT_V, LIMIT_W, LIMIT_X, LIMIT_Z, LIMIT_AA, LIMIT_BB, LIMIT_CC,
				LIMIT_DD, LIMIT_EE };
	}

	// Scales a value from a 240 pixel wide layout to the 176 pixel wide screen
	public static final int scale(int v) {
		// The multiplication happens before the division so the fraction is not lost, and Java
		// division truncates toward zero. For example, 1024 gives 750 and -650 gives -476. Inputs
		// above about 12.2 million overflow.
		return (176 * v) / 240;
	}

}
