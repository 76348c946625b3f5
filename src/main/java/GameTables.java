/**
 * Holds the game's numeric lookup tables as public static final arrays, with no methods and no
 * other state. Many tables line up entry for entry by index. buildingHeights, tierLevels,
 * milestoneTexts, damageThresholds, captureThresholds, buildingStats, ratingsA and buildingScales
 * each have 18 entries, matching the ids 0 to 17 that the four menu groups share between them, so
 * an entry added to one of these tables belongs at the same position in the others.
 */
public final class GameTables {
    public static final int[] firstWaveLevels     = { 27, 28 };
    public static final int[] bonusLevels     = { 1, 3, 5 };
    public static final int[] normalLevels    = { 2, 4, 6 };
    public static final int[] tutorialLevels   = { 7, 8, 9, 10, 11 };

    /**
     * Eighteen rows of level numbers, all between 12 and 25. The first twelve rows list three
     * entries and the last six list two, so row length varies.
     */
    public static final int[][] buildScreens = {
        { 12, 13, 14 }, { 15, 16, 17 }, { 18, 20, 21 }, { 20, 21, 22 },
        { 12, 13, 14 }, { 15, 16, 17 }, { 18, 20, 22 }, { 22, 23, 24 },
        { 12, 14, 15 }, { 15, 20, 21 }, { 15, 16, 17 }, { 21, 22, 23 },
        { 24, 25 }, { 24, 25 }, { 16, 17 }, { 18, 19 },
        { 22, 23 }, { 24, 25 }
    };

    /**
     * Twenty-six entries that rise in steps: fifteen 1s, then five 2s, three 3s and three 4s.
     */
    public static final int[] difficultyByLevel = {
        1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1,
        2, 2, 2, 2, 2,
        3, 3, 3,
        4, 4, 4
    };

    /**
     * Six ascending cut-offs, followed by eight scale factors that rise from 0.6 to 1.7.
     */
    public static final int[] thresholds = { 20, 40, 70, 100, 140, 180 };
    public static final float[] segmentScales = { 0.6f, 0.75f, 0.9f, 1.05f, 1.2f, 1.35f, 1.5f, 1.7f };

    /**
     * These four tables have five entries each, as do the blast and hunter scale tables below.
     * They therefore line up by an index from 0 to 4.
     */
    public static final int[] ones = { 1, 1, 1, 1, 1 };
    public static final int[] descendingCounts = { 6, 5, 4, 3, 2 };
    public static final int[] weights = { 30, 25, 20, 15, 10 };
    public static final int[] hunterCounts = { 1, 2, 3, 4, 5 };

    /**
     * The two time-limit tables hold identical values, eleven entries each, falling from 30 to 10.
     */
    public static final int[] timeLimits = { 30, 30, 20, 20, 20, 15, 15, 15, 10, 10, 10 };
    public static final int[] bonusTimeLimits = { 30, 30, 20, 20, 20, 15, 15, 15, 10, 10, 10 };
    public static final float[] blastDamageScales = { 0.8f, 1.0f, 1.2f, 1.5f, 2.0f };
    public static final float[] blastSizeScales = { 1.0f, 1.1f, 1.2f, 1.3f, 1.5f };
    public static final float[] hunterSpeedScales = { 0.8f, 0.9f, 1.0f, 1.1f, 1.2f };

    /**
     * Twenty strictly ascending scores starting at 0. rankThresholds further down also has twenty
     * ascending entries.
     */
    public static final int[] rankScores = {
        0, 1500, 3000, 5500, 7000, 8500, 10000, 11000, 13000,
        16000, 20000, 25000, 30000, 40000, 50000, 60000, 80000,
        100000, 120000, 140000
    };

    /**
     * Taken together, the four groups list every id from 0 to 17 exactly once.
     */
    public static final int[] firstGroupTypes = { 0, 1, 2, 3 };
    public static final int[] secondGroupTypes = { 4, 5, 6, 7 };
    public static final int[] thirdGroupTypes = { 8, 9, 10, 11, 12, 13 };
    public static final int[] fourthGroupTypes = { 14, 15, 16, 17 };
    /**
     * Holds the group arrays themselves rather than copies, so a change to an element of any group
     * also shows through here.
     */
    public static final int[][] menuBuildings = { firstGroupTypes, secondGroupTypes, thirdGroupTypes, fourthGroupTypes };

    public static final int[] buildingHeights = {
        45, 85, 86, 262, 53, 72, 101, 313, 114, 89,
        73, 137, 181, 273, 229, 122, 223, 166
    };

    public static final int[] tierLevels = {
        1, 1, 2, 4, 1, 2, 3, 5, 2, 3,
        3, 4, 5, 5, 2, 3, 4, 5
    };

    /**
     * Only the first entry is -1. The other seventeen are distinct values covering 206 to 222.
     */
    public static final int[] milestoneTexts = {
        -1, 220, 221, 222, 206, 207, 208, 209, 214, 215,
        216, 217, 218, 219, 210, 211, 212, 213
    };

    public static final float[] damageThresholds = {
        3.8f, 4.0f, 5.0f, 7.0f, 4.0f, 4.6f, 5.0f, 9.0f, 5.0f,
        5.0f, 5.0f, 7.0f, 9.0f, 11.0f, 5.0f, 7.0f, 9.0f, 13.0f
    };

    public static final float[] captureThresholds = {
        1.0f, 2.0f, 3.0f, 4.0f, 1.0f, 2.0f, 3.0f, 4.0f, 2.0f,
        2.0f, 2.0f, 3.0f, 3.5f, 4.0f, 2.5f, 3.0f, 3.0f, 5.0f
    };

    /**
     * Twenty-four pairs whose first values never decrease, with 0 appearing twice. The second
     * values name each of 0 to 17 exactly once, plus each of 101 to 106 once.
     */
    public static final int[][] milestones = {
        { 0, 105 }, { 0, 0 }, { 10, 4 }, { 30, 101 }, { 70, 1 },
        { 110, 14 }, { 170, 8 }, { 250, 102 }, { 350, 5 }, { 490, 15 },
        { 600, 2 }, { 770, 9 }, { 1000, 103 }, { 1300, 10 }, { 1800, 3 },
        { 2200, 11 }, { 3000, 6 }, { 4000, 104 }, { 4500, 16 }, { 5500, 12 },
        { 7000, 7 }, { 8000, 17 }, { 9000, 13 }, { 10000, 106 }
    };

    /**
     * Eighteen triples in which the third value lies between 0 and 3. The first four rows have
     * zeros in both later columns.
     */
    public static final int[][] buildingStats = {
        { 10, 0, 0 }, { 20, 0, 0 }, { 30, 0, 0 }, { 40, 0, 0 },
        { 70, 3, 1 }, { 75, 6, 1 }, { 80, 8, 1 }, { 90, 7, 1 },
        { 40, 7, 2 }, { 45, 5, 2 }, { 50, 6, 2 }, { 150, 0, 3 },
        { 175, 0, 3 }, { 100, 0, 3 }, { 100, 7, 1 }, { 100, 8, 1 },
        { 120, 10, 2 }, { 130, 15, 2 }
    };

    public static final int[] rankThresholds = {
        10, 20, 30, 40, 50, 60, 80, 90, 100, 110,
        120, 130, 150, 170, 190, 210, 230, 250, 300, 350
    };

    /**
     * Widths and depths have twenty-seven entries each, nine more than the 18-entry tables above.
     * Entries 18 to 26 are 1 in both tables.
     */
    public static final int[] widths = {
        1, 2, 3, 2, 1, 2, 4, 2, 2, 2,
        2, 3, 3, 3, 2, 2, 3, 3, 1, 1,
        1, 1, 1, 1, 1, 1, 1
    };

    public static final int[] depths = {
        1, 1, 1, 2, 1, 1, 1, 2, 2, 2,
        1, 2, 3, 3, 2, 2, 3, 3, 1, 1,
        1, 1, 1, 1, 1, 1, 1
    };

    public static final float[] ratingsA = {
        1.35f, 1.4f, 1.0f, 1.5f, 1.35f, 1.5799999f, 1.2f, 1.52f,
        1.2f, 1.11f, 1.2f, 1.16f, 1.2f, 1.18f, 1.47f, 1.18f,
        1.1f, 1.5f
    };

    /**
     * Matches ratingsA except at index 1, where it holds 1.5 instead of 1.4.
     */
    public static final float[] buildingScales = {
        1.35f, 1.5f, 1.0f, 1.5f, 1.35f, 1.5799999f, 1.2f, 1.52f,
        1.2f, 1.11f, 1.2f, 1.16f, 1.2f, 1.18f, 1.47f, 1.18f,
        1.1f, 1.5f
    };
}
