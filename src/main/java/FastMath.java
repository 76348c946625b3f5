public final class FastMath {
	private static int tableSize = 128;
	private static float octantLimit = 0.70710677F;              // sqrt(2)/2
	private static float twoPi = 6.2831855F;
	public static short[] cosineTable;          // 1024 entries
	private static float[] asinTable;         // 128 entries
	private static int randomSeed;

	// Table lookup; an input of 2.0 spans the whole table
	public static float sin(float angle) {
		// The index is angle times 512, masked to 0..1023. The mask also wraps negative indexes,
		// so -0.5 maps to 768. Results lie between -1023/1024 and 1023/1024.
		return cosineTable[(int) (angle * 256.0F * 2.0F) & 1023] / 1024.0F;
	}

	// Table lookup shifted by a quarter of the table
	public static float cos(float angle) {
		// Angle 0 gives index -256, which the mask turns into 768.
		return cosineTable[(int) (256.0F * (2.0F * angle - 1.0F)) & 1023] / 1024.0F;
	}

	// Fast pseudo-random number generator (linear congruential)
	public static final int nextRandom() {
		// Integer overflow wraps silently and results may be negative. From a seed of 0 the first
		// value is -1644122275.
		randomSeed = -1644122275 * randomSeed - 1644122275;
		return randomSeed;
	}

	// Initialize tables
	public static void init() {
		// Both tables must exist before sin, cos or atan2Approx is called.
		buildCosineTable();
		buildAsinTable();
	}

	// Build the 1024-entry table with an incremental rotation recurrence
	private static final void buildCosineTable() {
		cosineTable = new short[1024];
		int sinVal = 0;
		int cosVal = 32768;  // 0x8000

		// The loop also writes indexes 0, 256, 512 and 768, so the fixed values after it must come
		// last.
		for (int phase = 1; phase <= 256; phase++) {
			// Each step rotates by 201/32768 rad, about 1/1024 of a turn, so 256 steps make a
			// quarter turn. The next line uses the already updated sinVal, which keeps the
			// amplitude bounded.
			sinVal += (201 * cosVal) >> 15;
			cosVal -= (201 * sinVal) >> 15;

			// Shifting by 5 rescales from 32768 to 1024. The clamp keeps a full-scale value at
			// 1023.
			short quarterSine = (short) (sinVal >> 5);
			if (quarterSine > 1023) {
				quarterSine = 1023;
			}

			// Fill the remaining quarters by symmetry
			cosineTable[256 - phase] = quarterSine;
			cosineTable[767 + phase] = quarterSine;

			short negSine = (short) (-quarterSine);
			cosineTable[255 + phase] = negSine;
			cosineTable[768 - phase] = negSine;
		}

		// Cardinal points (full amplitude)
		cosineTable[0] = 1023;      // 0°
		cosineTable[256] = 0;       // 90°
		cosineTable[512] = -1023;   // 180°
		cosineTable[768] = 0;       // 270°
	}

	// Build arcsine lookup table (in turns) used by atan2Approx
	private static final void buildAsinTable() {
		asinTable = new float[tableSize];
		for (int i = 0; i < tableSize; i++) {
			// Entry i holds asin(i * sqrt(2)/2 / 128) in turns, so the table covers 0 to just
			// under 1/8 turn.
			asinTable[i] = arcsinSeries((i * octantLimit) / tableSize) / twoPi;
		}
	}

	// Arc-sine approximation using series expansion
	// Formula: x + x³/6 + 3x⁵/40 + 5x⁷/112
	private static float arcsinSeries(float x) {
		float xSquared = x * x;
		float xCubed = x * xSquared;
		float xFifth = xCubed * xSquared;
		float xSeventh = xFifth * xSquared;

		return x
				+ xCubed * 0.16666667F       // x³/6
				+ xFifth * 0.075F            // 3x⁵/40
				+ xSeventh * 0.04464286F;    // 5x⁷/112
	}

	// Fast arctan2 approximation
	// Returns angle in turns, in [0, 1)
	public static final float atan2Approx(float y, float x) {
		// Normalize to unit circle
		float len = (float) Math.sqrt((double) (y * y + x * x));
		// A zero vector gives an infinite invLen and NaN components. Every comparison below is
		// then false, so the result is 0.75.
		float invLen = 1.0F / len;
		y *= invLen;
		x *= invLen;

		float angle = 0.0F;
		float sinPart = y;
		float cosPart = x;

		// Rotate into the first quadrant, remembering the quarter turns
		if (y >= 0.0F) {
			if (x >= 0.0F) {
				// First quadrant: no change needed
			} else {
				angle = 0.25F;
				sinPart = -x;
				cosPart = y;
			}
		} else if (x < 0.0F) {
			angle = 0.5F;
			sinPart = -y;
			cosPart = -x;
		} else {
			angle = 0.75F;
			sinPart = x;
			cosPart = -y;
		}

		float result;
		// Past 1/8 turn the sine exceeds the table range, so the angle is a quarter turn minus the
		// arcsine of the cosine.
		if (sinPart > octantLimit) {
			// Upper octant: a quarter turn minus the arcsine of the cosine
			int idx = (int) (cosPart * (tableSize / octantLimit));
			if (idx < 0) idx = 0;
			if (idx >= tableSize) idx = tableSize - 1;
			result = 0.25F - asinTable[idx];
		} else {
			// Lower octant: arcsine of the sine
			int idx = (int) (sinPart * (tableSize / octantLimit));
			if (idx < 0) idx = 0;
			if (idx >= tableSize) idx = tableSize - 1;
			result = asinTable[idx];
		}

		return angle + result;
	}
}
