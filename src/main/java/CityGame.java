/*
 * Runs the city-building mode: a grid of placed buildings kept as short arrays, a queue of pending
 * buildings waiting to be placed, a build menu, and a score worked out from how houses are served
 * by shops, public buildings and power plants. The private state field picks the input handler,
 * painter and command set: 0 menu, 1 pending list, 2 placing, 3 and 5 map browsing, 4 reward
 * screen, 6 overlap confirmation, 7 demolish confirmation. Every placement or removal updates each
 * house's neighbour count and bonus slots through linkBuilding and unlinkBuilding, so computeScore
 * only has to add them up. loadStep must finish its stages before update, render3D or paint run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/*
 * A placed building is a short[8]:
 * [0] type, [1] x, [2] y, [3] health,
 * [4] public bonus, [5] commerce bonus, [6] power supply, [7] neighbour count.
 */
public final class CityGame {
    /**
     * Maps a menu row (0 for level 0, 1 for every deeper level) to the indices into menuIcons,
     * selectedMenuIcons, newMarkers and menuTitles that are drawn in that row.
     */
    public static final int[][] menuLayout = new int[][]{new int[]{0, 1}, new int[]{2, 3, 4, 5}};
    /**
     * For menu levels 0 and 1, gives the level entered when the item at menuIndex is confirmed. -2
     * switches to state 3, where a building under the cursor can be picked for demolition, and -1
     * would leave the level unchanged. Row 0 sends item 0 to level 1, and row 1 sends its four
     * items to the building lists at levels 2 to 5.
     */
    public static final int[][] menuTransitions = new int[][]{new int[]{1, -2}, new int[]{2, 3, 4, 5}};
    /**
     * Indexed by building type. Category 0 buildings are the only ones computeScore adds up.
     * Categories 1, 2 and 3 feed slot 5, slot 4 and slot 6 of nearby category 0 buildings. The
     * number of distinct category 2 types built also multiplies the total score.
     */
    private static final int[] buildingCategory = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3};

    private static final String[] buildingNames = new String[]{"Cabin", "Suburban House", "Urban Row House", "High Rise",
            "Barn", "Shops", "Shopping Mall", "Office Tower", "Community Hall", "Sports Field",
            "Entertainment Center", "Opera House", "Stadium", "Monument", "Coal Power Plant",
            "Small Power Plant", "Solar Power Plant", "Bio-Energy Plant"};

    /**
     * Holds the next case loadStep runs. nextTurn resets it, and so does closing a trophy reward,
     * so the next load sequence starts again from case 0.
     */
    public static int stage = 0;
    private static Sprite healthSprite;
    public static Sprite[] menuIcons;
    public static Sprite[] selectedMenuIcons;
    public static Sprite[] newMarkers;
    public static String[] menuTitles;
    public static Image logoImg;
    public static Image bannerImg;
    /**
     * Level 0 is the top row, 1 is the group row, and 2 to 5 are the building lists. At levels
     * above 1, menuIndex still holds the group chosen at level 1 and selects the row of
     * GameTables.menuBuildings.
     */
    public static int menuLevel = 0;
    public static int menuIndex = 0;
    /**
     * Shared index: it selects an entry of the building list at menu levels above 1, and an entry
     * of pendingBuildings in states 1, 2 and 6. Every removal steps it back one, clamped at 0.
     */
    public static int listIndex = 0;
    /**
     * Adds up GameScreen.frameTime. It drives the model spin in the cards and reward screen and
     * the pulse of paintArrows.
     */
    public static float cityTime;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Selects the active handler in handleInput, the overlay in paint, the commands in
     * updateCommands, and whether the cursor and the floating preview are rendered.
     */
    private static int state;
    /**
     * Cursor position in grid units, with ten grid units per terrain cell (toCell) and 80 world
     * units per grid unit (toWorld). handleMapInput keeps it within 0 to gridSize - 1, and canMove
     * keeps it inside visibleRadius.
     */
    private static int gridX;
    private static int gridY;
    /**
     * Footprint of the cursor box. It is the pending building's width and depth in state 2 and 1
     * by 1 in states 3 and 5, and canMove tests the moved box with these sizes.
     */
    private static int boxW;
    private static int boxH;
    /**
     * Half-open grid rectangle covered by the cursor. updateCursor draws it, and
     * isSelectionBlocked tests every grid point inside it.
     */
    private static int selectionLeft;
    private static int selectionTop;
    private static int selectionRight;
    private static int selectionBottom;
    /**
     * Map size in grid units, set in loadStep to ten times Terrain.gridSize.
     */
    private static int gridSize;
    /**
     * World distance from the map centre that all four corners of the cursor box must stay within.
     * Each trophy milestone adds 240 to it, and it is saved with the city.
     */
    public static int visibleRadius = 480;
    /**
     * The real city. Buildings stay in insertion order, and each one is also listed in the
     * buildings vector of the terrain cell that holds its origin corner.
     */
    private static Vector placedBuildings = new Vector(200);
    /**
     * Holds Enemy objects. subtype is the building type, and damage measured against
     * GameTables.damageThresholds gives the health the building gets when placed.
     */
    public static Vector pendingBuildings = new Vector();
    public static int chosenType;
    public static boolean cityActive = true;
    /**
     * Indexed by building type. They are filled once by loadModels, with the damaged variant at
     * model id + 100.
     */
    private static SceneNode[] buildingModels = null;
    private static SceneNode[] damagedModels = null;
    private static SceneNode powerMarker = null;
    private static String[] typeNames;
    public static BattleView rewardBox;
    public static int currentReward;
    public static int rewardKind;
    public static float rewardTime;
    private static SceneNode[] trophyModels;
    /**
     * Index into overlapping of the building state 6 is currently showing.
     */
    private static int infoIndex;
    /**
     * Heading shown above a building's health in paintBuildingInfo.
     */
    private static String demolishPrompt;
    public static int turn;
    public static boolean finalTurnReached = false;
    /**
     * showTip marks an id here once its dialog has been shown, so every tip appears at most once.
     * enterCity also reads entries 0 and 5. The array is saved and restored with the city.
     */
    public static boolean[] unlocked = new boolean[27];
    public static boolean firstUpdate = true;
    /**
     * Per building type, whether the player has opened a group listing that type while it was
     * unlocked. paintMenu marks groups that hold unlocked, unseen types.
     */
    public static boolean[] seen = new boolean[18];
    /**
     * Scratch 4x4 matrix reused by placeBillboard on every marker draw.
     */
    private static float[] matrixBuffer = new float[16];
    /**
     * Preview buildings that the pending footprint would cover. placePreview fills it, and state 6
     * then walks through it one entry at a time before placing.
     */
    private static Vector overlapping = new Vector(20);
    /**
     * Index into the rank table, where 0 is the best rank and 19 the starting one. updateRank
     * recomputes it from score and turn, and previousRank keeps the value before the last
     * recomputation.
     */
    public static int rank = 19;
    public static int previousRank = 19;
    /**
     * Scratch flags reset by each computeScore call. Entry t is true when a building of type t
     * appears in the scored list.
     */
    private static boolean[] typeBuilt = new boolean[GameTables.buildingStats.length];
    /**
     * Copy of placedBuildings with the pending building added at the cursor. It is rebuilt on
     * every cursor move in state 2 only to compute previewScore, so linking into it never touches
     * the real counters.
     */
    private static Vector previewBuildings = new Vector(200);
    /**
     * The building under the cursor in states 3 and 5, and the target of demolition in state 7. It
     * is null when the cursor is over empty ground or outside those states.
     */
    private static short[] selectedBuilding;
    /**
     * True when any grid point of the pending footprint is blocked. It disables confirming in
     * state 2, keeps placePreview from adding the building, and turns the cursor red.
     */
    private static boolean placementBlocked;
    /**
     * The integer part of shownScore, which update moves towards targetScore at scoreStep points
     * per millisecond.
     */
    private static int score;
    private static float scoreStep;
    private static float shownScore;
    private static int targetScore;
    /**
     * Highest score ever shown. It is saved, it decides every milestone and unlock, and it never
     * goes down except in reset.
     */
    private static int bestScore;
    /**
     * Score the city would have with the pending building placed at the cursor. paintScoreBar
     * compares it with score to pick the up, down or neutral arrow.
     */
    private static int previewScore;
    /**
     * Set to 1000 when a milestone is crossed. paintScoreBar draws the flash at milestoneIndex
     * while it is positive.
     */
    public static int milestoneFlashTime;
    private static int milestoneIndex;
    private static Sprite neutralArrow;
    private static Sprite statusIcon;
    private static Sprite upArrow;
    private static Sprite downArrow;
    private static Sprite progressBar;
    private static Sprite milestoneMarker;
    private static Sprite nextMilestoneMarker;
    public static Sprite milestoneFlash;
    private static Sprite lockedIcon;
    /**
     * M3G objects for the selection frame: eight vertices drawn as one triangle strip around the
     * cursor box.
     */
    private static Appearance cursorAppearance;
    private static VertexArray cursorVertices;
    private static VertexBuffer cursorBuffer;
    private static IndexBuffer cursorIndices;
    private static short[] cursorCoords;
    /**
     * cameraYaw is an angle in radians added to the fixed camera direction. zoom blends from 0, a
     * close view of the cursor, to 1, a wide view of the map centre.
     */
    private static float cameraYaw;
    private static float zoom;
    /**
     * Extra points added to computeScore results, but only while GameScreen.cheatsEnabled is set.
     */
    private static int cheatBonus;
    public static boolean cheatUnlockAll;

    public static void addCheatBonus(int amount) {
        // Ignored unless cheats are enabled. refreshScore then retargets the score animation so
        // the bonus shows at once.
        if (GameScreen.cheatsEnabled) {
            cheatBonus += amount;
            refreshScore();
        }
    }

    public static void nextTurn() {
        // Resetting stage makes the next loadStep sequence run from case 0. On every fourth turn
        // (4, 8, 12, ...) GameScreen.phase becomes 4, unless finalTurnReached is already set.
        cityActive = true;
        stage = 0;
        turn++;
        if (turn % 4 == 0 && !finalTurnReached) {
            GameScreen.phase = 4;
        }
    }

    public static void enterCity() {
        // Called on each return to the city. firstUpdate makes the next update show tip 0. Until
        // tip 0 has been shown, entry goes to state 5, so the first visit starts with the free map
        // view. Later visits open the pending list if anything waits there, otherwise the menu.
        cityActive = true;
        firstUpdate = true;
        menuLevel = 0;
        menuIndex = 0;
        listIndex = 0;
        seen[0] = true;
        if (!unlocked[0]) {
            state = 5;
            updateSelection();
        } else {
            state = pendingBuildings.size() > 0 ? 1 : 0;
            if (!unlocked[5] && state == 1) {
                showTip(5);
            } else if (turn >= 5) {
                showTip(12);
            }
        }
        // turn / 4 equals 20 for turns 80 to 83, so the final-turn flag is set once and the rank
        // dialog (tip 19) is offered. Reaching rank 0 also offers it, but showTip lets each id
        // through only once.
        if (turn / 4 == 20 && !finalTurnReached) {
            finalTurnReached = true;
            showTip(19);
        } else if (rank == 0) {
            showTip(19);
        }
        // justResumed is consumed here, so the sound is skipped only on the first entry after it
        // was set.
        if (DCWind3D.justResumed) {
            DCWind3D.justResumed = false;
        } else {
            DCWind3D.playSound(65539, -1, false);
        }
        // Commands depend on the state chosen above, so they are rebuilt last.
        updateCommands();
    }

    private static void leaveCity() {
        cityActive = false;
    }

    public static void showTip(int id) {
        // Each id is shown only once, and the mark is set before the text is built. An id that
        // matches no branch still shows a dialog, with empty text and no icon. Ids of 27 and above
        // fall outside unlocked.
        if (!unlocked[id]) {
            unlocked[id] = true;
            String text = "";
            int icon = -1;
            if (id == 0) {
                text = Assets.getString(37);
            }
            if (id == 1) {
                text = Assets.getString(38);
            }
            if (id == 2) {
                text = Assets.getString(39);
            }
            if (id == 3) {
                text = Assets.getString(40);
            }
            if (id == 4) {
                text = Assets.getString(41);
            }
            if (id == 5) {
                text = Assets.getString(42);
            }
            if (id == 6) {
                text = Assets.getString(43);
            }
            if (id == 7) {
                text = Assets.getString(44);
            }
            if (id == 8) {
                text = Assets.getString(45);
            }
            if (id == 9) {
                text = Assets.getString(46);
            }
            if (id == 10) {
                text = Assets.getString(47);
            }
            if (id == 11) {
                text = Assets.getString(48);
            }
            if (id == 12) {
                text = Assets.getString(49);
            }
            if (id == 13) {
                text = Assets.getString(50);
            }
            if (id == 14) {
                text = Assets.getString(51);
            }
            if (id == 15) {
                text = Assets.getString(80);
            }
            if (id == 16) {
                text = Assets.getString(180);
            }
            if (id == 17) {
                text = Assets.getString(181);
            }
            if (id == 18) {
                text = Assets.getString(185);
            }
            if (id == 19) {
                // Rank 0 gets its own text and icon. Any other rank first calls updateRank, then
                // puts the current rank's name into the template string.
                if (rank == 0) {
                    text = Assets.getString(186);
                    icon = 131318;
                } else {
                    // Indexed directly by rank, so rank must stay between 0 and 19.
                    int[] rankNames = {81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
                    updateRank();
                    String rankName = Assets.getString(rankNames[rank]);
                    text = Assets.formatString(Assets.getString(187), new String[]{rankName});
                }
            }
            if (id == 20) {
                text = Assets.getString(159);
            }
            if (id == 21) {
                text = Assets.getString(160);
            }
            if (id == 22) {
                text = Assets.getString(161);
            }
            if (id == 23) {
                text = Assets.getString(162);
            }
            GameScreen.showDialog(text, icon, false);
        }
    }

    private static void loadModels() {
        // Runs only once, because buildingModels stays non-null afterwards.
        if (buildingModels != null) {
            return;
        }
        int length = Terrain.objectModelIds.length;
        buildingModels = new SceneNode[length];
        damagedModels = new SceneNode[length];
        for (int i = 0; i < length; i++) {
            buildingModels[i] = Scene3D.findMesh(Terrain.objectModelIds[i], 1, false);
            // For every model id, the damaged variant is looked up at the same id plus 100.
            // renderBuildings and the cards switch to it below half health.
            damagedModels[i] = Scene3D.findMesh(Terrain.objectModelIds[i] + 100, 1, false);
        }
        powerMarker = Scene3D.findMesh(377, 2, false);
        Appearance appearance = new Appearance();
        CompositingMode mode = new CompositingMode();
        // With depth testing off, the blinking marker draws on top of the building it sits over
        // instead of being hidden inside it.
        mode.setDepthTestEnable(false);
        appearance.setCompositingMode(mode);
        powerMarker.mesh.setAppearance(0, appearance);
        // Enemy.gaugeImage is shared and loaded here only if still missing. paintScoreBar uses it
        // for the turn gauge.
        if (Enemy.gaugeImage == null) {
            Enemy.gaugeImage = Assets.getImage(65545);
        }
    }

    private static boolean overlaps(int left, int top, int right, int bottom, short[] building) {
        // Rectangles are half-open, so edges that only touch do not overlap. Example: a building
        // at x 2 with width 3 covers 2 to 4, and a query with left 5 or right 2 returns false.
        short type = building[0];
        short x = building[1];
        short y = building[2];
        int endX = x + GameTables.widths[type];
        int endY = y + GameTables.depths[type];
        if (right <= x) {
            return false;
        }
        if (bottom <= y) {
            return false;
        }
        if (left >= endX) {
            return false;
        }
        if (top >= endY) {
            return false;
        }
        return true;
    }

    private static void collectOverlapping(Vector buildings, int left, int top, int right, int bottom, Vector result) {
        // Appends to result without clearing it, so callers that reuse a vector must empty it
        // first, as placePreview does with overlapping.
        for (int i = 0; i < buildings.size(); i++) {
            short[] building = (short[]) buildings.elementAt(i);
            if (overlaps(left, top, right, bottom, building)) {
                result.addElement(building);
            }
        }
    }

    // Orients the node like the camera so it always faces the viewer.
    private static void placeBillboard(SceneNode node, float x, float y, float z) {
        // M3G's Transform.get writes the matrix in row-major order, so entries 3, 7 and 11 form
        // the translation column. Overwriting them moves the node to x, y, z while keeping the
        // camera's rotation, which turns the node to face the view.
        Scene3D.getCameraTransform().get(matrixBuffer);
        matrixBuffer[3] = x;
        matrixBuffer[7] = y;
        matrixBuffer[11] = z;
        node.transform.set(matrixBuffer);
    }

    public static void renderBuildings(Vector buildings) {
        // Buildings are positioned at their centre. (2 * x + width) * 0.5 is the centre in grid
        // units. Example: x 4 and width 2 give toWorld(10) * 0.5 = 400 world units, and the height
        // comes from the terrain at that point.
        for (int i = 0; i < buildings.size(); i++) {
            short[] building = (short[]) buildings.elementAt(i);
            short type = building[0];
            int width = GameTables.widths[type];
            int depth = GameTables.depths[type];
            float x = toWorld(2 * building[1] + width) * 0.5F;
            float z = toWorld(2 * building[2] + depth) * 0.5F;
            float y = Terrain.heightAt(x, z) * Terrain.heightScale;
            // Health as a fraction of the type's maximum in buildingStats[type][0]. Below one
            // half, the damaged model is drawn instead.
            float health = (float) building[3] / GameTables.buildingStats[type][0];
            SceneNode node = buildingModels[type];
            if (health < 0.5F) {
                node = damagedModels[type];
            }
            node.resetTransform();
            node.translate(x, y, z);
            node.draw();
            // Houses without power get a blinking marker above them.
            boolean unpowered = buildingCategory[type] == 0 && building[6] == 0 && type != 0;
            // Bit 0x200 of the millisecond clock flips every 512 ms. Adding x + z shifts the phase
            // per building, so markers on different lots do not blink together.
            int time = (int) System.currentTimeMillis() + (int) (x + z);
            if (unpowered && (time & 0x200) == 0) {
                // The marker floats at half the model height above the ground, spins with the low
                // 12 bits of the clock, and is scaled from the footprint.
                float markerY = y + (GameTables.buildingHeights[type] >> 1);
                placeBillboard(powerMarker, x, markerY, z);
                powerMarker.rotate((time & 0xfff) / 4096.0F, 0.0F, 0.0F, 1.0F);
                // Example: width 2 and depth 3 give 0.3 * 2 + 0.1 * 3 = 0.9.
                float size = 0.3F * Math.min(width, depth) + 0.1F * Math.max(width, depth);
                powerMarker.scale(size, size, size);
                powerMarker.draw();
            }
        }
    }

    private static float toWorld(int gridCoord) {
        // 80 world units per grid unit, so one terrain cell of ten grid units spans 800. The
        // product 800 * gridCoord is taken in int before the float division. Example: toWorld(25)
        // = 2000.
        return 800 * gridCoord / 10.0F;
    }

    private static int toCell(int gridCoord) {
        // Ten grid units per terrain cell, so grid coordinate 37 lies in cell 3.
        return gridCoord / 10;
    }

    private static void removeBuilding(short[] building) {
        // The building must still be in placedBuildings while unlinkBuilding runs, so its
        // neighbours and the houses it served are corrected before it is dropped from the cell
        // list and the city.
        int cellX = toCell(building[1]);
        int cellY = toCell(building[2]);
        unlinkBuilding(building, placedBuildings);
        Terrain.cells[cellX][cellY].buildings.removeElement(building);
        placedBuildings.removeElement(building);
    }

    private static void registerAllBuildings() {
        // Puts every placed building into the cell list of its origin cell. loadStep calls it so
        // that buildings restored while Terrain.cells was still null become known to the terrain.
        for (int i = 0; i < placedBuildings.size(); i++) {
            registerInCell((short[]) placedBuildings.elementAt(i));
        }
    }

    private static void registerInCell(short[] building) {
        int cellX = toCell(building[1]);
        int cellY = toCell(building[2]);
        // Does nothing while the terrain grid does not exist, so restore can call placeBuilding
        // before the terrain is set up.
        if (Terrain.cells != null) {
            Terrain.cells[cellX][cellY].buildings.addElement(building);
        }
    }

    private static void placeBuilding(short type, short health, short x, short y) {
        // Buildings under the new footprint are replaced. Each one is removed and unlinked first,
        // so their neighbour and bonus effects are taken back before the new building is linked.
        Vector replaced = new Vector(10);
        collectOverlapping(placedBuildings, x, y, x + GameTables.widths[type], y + GameTables.depths[type], replaced);
        for (int i = 0; i < replaced.size(); i++) {
            removeBuilding((short[]) replaced.elementAt(i));
        }
        short[] building = new short[8];
        building[0] = type;
        building[3] = health;
        building[1] = x;
        building[2] = y;
        registerInCell(building);
        // Added to the list before linkBuilding runs, so the neighbour search finds the building
        // itself, which linkBuilding subtracts from its own count.
        placedBuildings.addElement(building);
        linkBuilding(building, placedBuildings);
    }

    private static void placePreview(short type, short health, short x, short y) {
        // Works on previewBuildings only. A blocked footprint adds nothing, so previewScore stays
        // the score of the current city.
        if (placementBlocked) {
            return;
        }
        // overlapping keeps this result after the call. If it is non-empty the building is not
        // added to the preview, and confirming in state 2 then moves to state 6 to list the
        // buildings that would be replaced.
        overlapping.removeAllElements();
        collectOverlapping(previewBuildings, x, y, x + GameTables.widths[type], y + GameTables.depths[type], overlapping);
        if (overlapping.size() > 0) {
            return;
        }
        short[] building = new short[8];
        building[0] = type;
        building[3] = health;
        building[1] = x;
        building[2] = y;
        previewBuildings.addElement(building);
        linkBuilding(building, previewBuildings);
    }

    public static void updateRank() {
        // The loop counts how many rank thresholds, each multiplied by the turn, the score
        // reaches, and stops at the first one it misses. The count is then inverted so that
        // reaching more thresholds gives a smaller rank. Example: with a 20-entry table and three
        // thresholds reached, the counter stops at 3 and rank becomes 16. Reaching all of the
        // first 19 gives rank 0, which also sets finalTurnReached.
        previousRank = rank;
        rank = 0;
        while (rank < GameTables.rankThresholds.length - 1) {
            int threshold = turn * GameTables.rankThresholds[rank];
            if (score < threshold) {
                break;
            }
            rank++;
        }
        rank = GameTables.rankThresholds.length - 1 - rank;
        if (rank == 0) {
            finalTurnReached = true;
        }
    }

    // Adds (or removes) the influence of a service building on every house.
    private static void applyInfluence(short[] source, int slot, boolean adding, Vector buildings) {
        // Only category 0 buildings receive influence. Each is measured at its doubled centre (2 *
        // x + width, 2 * y + depth), the coordinate form influenceAt expects. The amount is
        // negated twice when adding, so slot values rise when a service building is linked and
        // fall by the same amount when it is unlinked.
        for (int i = 0; i < buildings.size(); i++) {
            short[] other = (short[]) buildings.elementAt(i);
            short type = other[0];
            if (buildingCategory[type] == 0) {
                int amount = -influenceAt(source, 2 * other[1] + GameTables.widths[type], 2 * other[2] + GameTables.depths[type]);
                if (adding) {
                    amount = -amount;
                }
                other[slot] += amount;
            }
        }
    }

    private static void linkBuilding(short[] building, Vector buildings) {
        // The search box is one grid unit larger on every side, so buildings that only touch this
        // one count as neighbours. Each of them, including this building, has its count in slot 7
        // increased by one.
        Vector neighbours = new Vector(10);
        short type = building[0];
        int category = buildingCategory[type];
        short x = building[1];
        short y = building[2];
        int endX = x + GameTables.widths[type];
        int endY = y + GameTables.depths[type];
        collectOverlapping(buildings, x - 1, y - 1, endX + 1, endY + 1, neighbours);
        for (int i = 0; i < neighbours.size(); i++) {
            short[] neighbour = (short[]) neighbours.elementAt(i);
            neighbour[7]++;
        }
        // The building itself is among its neighbours.
        building[7] = (short) (neighbours.size() - 1);
        // A house collects the influence of every existing service building into its own slots. A
        // service building instead pushes its influence into every house in the list. Either way,
        // the slots hold the same sums whatever order buildings were placed in.
        switch (category) {
            case 0:
                for (int i = 0; i < buildings.size(); i++) {
                    short[] other = (short[]) buildings.elementAt(i);
                    short otherType = other[0];
                    switch (buildingCategory[otherType]) {
                        case 1:
                            // x + endX equals 2 * x + width, the house's doubled centre, and
                            // likewise for y. This matches the doubled coordinates influenceAt
                            // uses.
                            building[5] += influenceAt(other, x + endX, y + endY);
                            break;
                        case 2:
                            building[4] += influenceAt(other, x + endX, y + endY);
                            break;
                        case 3:
                            building[6] += influenceAt(other, x + endX, y + endY);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                applyInfluence(building, 5, true, buildings);
                return;
            case 2:
                applyInfluence(building, 4, true, buildings);
                return;
            case 3:
                applyInfluence(building, 6, true, buildings);
                break;
            default:
                break;
        }
    }

    private static void unlinkBuilding(short[] building, Vector buildings) {
        // Mirrors linkBuilding. Neighbour counts within one grid unit drop by one, and a service
        // building's influence is subtracted from every house. A house being removed pushes
        // nothing, because its own slots leave with it.
        Vector neighbours = new Vector(10);
        short type = building[0];
        int category = buildingCategory[type];
        short x = building[1];
        short y = building[2];
        collectOverlapping(buildings, x - 1, y - 1, x + GameTables.widths[type] + 1, y + GameTables.depths[type] + 1, neighbours);
        for (int i = 0; i < neighbours.size(); i++) {
            short[] neighbour = (short[]) neighbours.elementAt(i);
            neighbour[7]--;
        }
        switch (category) {
            case 0:
                return;
            case 1:
                applyInfluence(building, 5, false, buildings);
                return;
            case 2:
                applyInfluence(building, 4, false, buildings);
                return;
            case 3:
                applyInfluence(building, 6, false, buildings);
                break;
            default:
                break;
        }
    }

    // Integer approximation of sqrt(dx * dx + dy * dy).
    private static int approxDistance(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int min = Math.min(absX, absY);
        // The added term is min * 53 >> 7, about 0.414 * min. Example: dx 3 and dy 4 give 4 + (159
        // >> 7) = 5. Example: 10 and 10 give 10 + 4 = 14, against an exact 14.14.
        return Math.max(absX, absY) + ((min << 5) + (min << 4) + (min << 2) + min >> 7);
    }

    private static int influenceAt(short[] source, int px, int py) {
        // buildingStats[type][1] is the range and [2] the mode. Mode 3 gives nothing. Mode 2 gives
        // the source's full health anywhere within range. Mode 1 falls off linearly to zero at the
        // range. Mode 0 gives nothing.
        short type = source[0];
        short health = source[3];
        int mode = GameTables.buildingStats[type][2];
        int range = GameTables.buildingStats[type][1];
        if (mode == 3) {
            return 0;
        }
        // Both points are doubled centres, so halving the distance returns grid units, and one
        // more is subtracted. Example: a source with doubled centre 2 and a house at 12 on the
        // same row give 10 >> 1 = 5, minus 1 = 4.
        int distance = (approxDistance(2 * source[1] + GameTables.widths[type] - px,
                2 * source[2] + GameTables.depths[type] - py) >> 1) - 1;
        if (mode == 2) {
            if (distance > range) {
                return 0;
            }
            return health;
        }
        // Example: range 10, distance 4, health 50 give (10 - 4) * 50 / 10 = 30. At or beyond the
        // range the result is 0, never negative.
        int falloff = Math.max(0, (range - distance) * health / range);
        if (mode == 0) {
            return 0;
        }
        return falloff;
    }

    private static int computeScore(Vector buildings) {
        // Reads the real city and the current score even when a preview list is being scored.
        if (placedBuildings.size() >= 2 && score > 10) {
            showTip(7);
        }
        for (int i = 0; i < typeBuilt.length; i++) {
            typeBuilt[i] = false;
        }
        int total = 0;
        for (int i = 0; i < buildings.size(); i++) {
            short[] building = (short[]) buildings.elementAt(i);
            short type = building[0];
            int category = buildingCategory[type];
            typeBuilt[type] = true;
            // A house's value starts at its health and is halved if any other building touches it.
            // It is then raised by the commerce and public percentages and halved again if it has
            // no power, except for type 0. Example: health 40 with a neighbour gives 20, bonuses 5
            // and 10 give 20 * 115 / 100 = 23, and no power gives 11.
            if (category == 0) {
                int value = building[3];
                if (building[7] > 0) {
                    value /= 2;
                }
                int boosted = value * (100 + building[5] + building[4]) / 100;
                if (type != 0 && building[6] == 0) {
                    boosted /= 2;
                }
                total += boosted;
            }
        }
        int publicTypes = 0;
        for (int i = 0; i < typeBuilt.length; i++) {
            if (buildingCategory[i] == 2 && typeBuilt[i]) {
                publicTypes++;
            }
        }
        // Each distinct category 2 type built adds one sixth. Example: total 120 with three such
        // types gives 120 * 9 / 6 = 180.
        int result = total * (6 + publicTypes) / 6;
        if (GameScreen.cheatsEnabled) {
            result += cheatBonus;
        }
        return result;
    }

    private static void copyToPreview() {
        // Deep copies each array, so linking the preview building changes only the copies' slots
        // and neighbour counts.
        previewBuildings.removeAllElements();
        for (int i = 0; i < placedBuildings.size(); i++) {
            short[] building = (short[]) placedBuildings.elementAt(i);
            short[] copy = new short[building.length];
            System.arraycopy(building, 0, copy, 0, building.length);
            previewBuildings.addElement(copy);
        }
    }

    private static int computePreviewScore() {
        copyToPreview();
        Enemy pending = (Enemy) pendingBuildings.elementAt(listIndex);
        // Health scales the type's maximum by the share of the damage threshold still unused.
        // Example: maximum 100, threshold 20 and damage 5 give 100 * 15 / 20 = 75.
        short health = (short) (GameTables.buildingStats[pending.subtype][0]
                * (GameTables.damageThresholds[pending.subtype] - pending.damage) / GameTables.damageThresholds[pending.subtype]);
        placePreview((short) pending.subtype, health, (short) gridX, (short) gridY);
        return computeScore(previewBuildings);
    }

    // Loads resources in steps; returns the progress in percent.
    public static int loadStep() {
        // Each call runs one stage and returns 25, 50, 75 and then 100. After stage 3 the default
        // case leaves progress at 100, so further calls report completion.
        int progress = 100;
        try {
            switch (stage) {
                case 0:
                    menuTitles = new String[6];
                    menuTitles[0] = Assets.getString(122);
                    menuTitles[1] = Assets.getString(125);
                    menuTitles[2] = Assets.getString(132);
                    menuTitles[3] = Assets.getString(133);
                    menuTitles[4] = Assets.getString(134);
                    menuTitles[5] = Assets.getString(135);
                    // Indexed by building type, so its length follows Terrain.objectModelIds, the
                    // same length as the model arrays.
                    typeNames = new String[Terrain.objectModelIds.length];
                    typeNames[0] = Assets.getString(202);
                    typeNames[1] = Assets.getString(203);
                    typeNames[2] = Assets.getString(204);
                    typeNames[3] = Assets.getString(205);
                    typeNames[4] = Assets.getString(188);
                    typeNames[5] = Assets.getString(189);
                    typeNames[6] = Assets.getString(190);
                    typeNames[7] = Assets.getString(191);
                    typeNames[8] = Assets.getString(192);
                    typeNames[9] = Assets.getString(193);
                    typeNames[10] = Assets.getString(194);
                    typeNames[11] = Assets.getString(196);
                    typeNames[12] = Assets.getString(197);
                    typeNames[13] = Assets.getString(195);
                    typeNames[14] = Assets.getString(198);
                    typeNames[15] = Assets.getString(199);
                    typeNames[16] = Assets.getString(200);
                    typeNames[17] = Assets.getString(201);
                    demolishPrompt = Assets.getString(137);
                    // Sprites and images are loaded only if still null, so later load sequences
                    // reuse them. The menu strings above are fetched again on every pass.
                    if (menuIcons == null) {
                        menuIcons = new Sprite[6];
                        selectedMenuIcons = new Sprite[6];
                        newMarkers = new Sprite[6];
                        menuIcons[0] = new Sprite(Sprite.loadData(131275), false);
                        selectedMenuIcons[0] = new Sprite(Sprite.loadData(131307), false);
                        menuIcons[1] = new Sprite(Sprite.loadData(131272), false);
                        selectedMenuIcons[1] = new Sprite(Sprite.loadData(131262), false);
                        menuIcons[2] = new Sprite(Sprite.loadData(131294), false);
                        selectedMenuIcons[2] = new Sprite(Sprite.loadData(131230), false);
                        newMarkers[2] = new Sprite(Sprite.loadData(131286), true);
                        menuIcons[3] = new Sprite(Sprite.loadData(131308), false);
                        selectedMenuIcons[3] = new Sprite(Sprite.loadData(131289), false);
                        newMarkers[3] = new Sprite(Sprite.loadData(131278), true);
                        menuIcons[4] = new Sprite(Sprite.loadData(131292), false);
                        selectedMenuIcons[4] = new Sprite(Sprite.loadData(131249), false);
                        newMarkers[4] = new Sprite(Sprite.loadData(131277), true);
                        menuIcons[5] = new Sprite(Sprite.loadData(131290), false);
                        selectedMenuIcons[5] = new Sprite(Sprite.loadData(131284), false);
                        newMarkers[5] = new Sprite(Sprite.loadData(131242), true);
                    }
                    if (healthSprite == null) {
                        healthSprite = new Sprite(Sprite.loadData(131296), false);
                    }
                    if (logoImg == null) {
                        logoImg = Sprite.loadImage(131130, 0, 1);
                        bannerImg = Sprite.loadImage(131128, 0, 1);
                    }
                    // initCursor must come before updateSelection, because updateCursor writes
                    // into cursorCoords and cursorVertices. The cursor starts at the centre of the
                    // grid with the camera unzoomed.
                    initCursor();
                    loadModels();
                    gridSize = Terrain.gridSize * 10;
                    gridX = gridSize >> 1;
                    gridY = gridSize >> 1;
                    zoom = 0.0F;
                    cameraYaw = 0.0F;
                    registerAllBuildings();
                    updateSelection();
                    progress = 25;
                    stage++;
                    break;
                case 1:
                    if (progressBar == null) {
                        progressBar = new Sprite(Sprite.loadData(131152), false);
                    }
                    if (milestoneMarker == null) {
                        milestoneMarker = new Sprite(Sprite.loadData(131238), false);
                    }
                    if (nextMilestoneMarker == null) {
                        nextMilestoneMarker = new Sprite(Sprite.loadData(131268), false);
                    }
                    if (milestoneFlash == null) {
                        milestoneFlash = new Sprite(Sprite.loadData(131233), true);
                    }
                    if (lockedIcon == null) {
                        lockedIcon = new Sprite(Sprite.loadData(131280), false);
                    }
                    if (neutralArrow == null) {
                        neutralArrow = new Sprite(Sprite.loadData(131287), false);
                    }
                    if (statusIcon == null) {
                        statusIcon = new Sprite(Sprite.loadData(131285), false);
                    }
                    if (upArrow == null) {
                        upArrow = new Sprite(Sprite.loadData(131316), false);
                    }
                    if (downArrow == null) {
                        downArrow = new Sprite(Sprite.loadData(131266), false);
                    }
                    progress = 50;
                    stage++;
                    break;
                case 2:
                    // Defines the soft commands the handlers test: 4001 confirms a pending
                    // building or a placement, 4002 discards the pending entry, 4004 leaves the
                    // free map view of state 5, and 4005 asks to demolish the selected building.
                    Assets.defineCommand(4001, 77, null, 0);
                    Assets.defineCommand(4002, 75, null, 4);
                    Assets.defineCommand(4004, 76, null, 0);
                    Assets.defineCommand(4005, 78, null, 0);
                    Assets.defineCommand(4003, 79, Assets.getImage(65546), 0);
                    progress = 75;
                    stage++;
                    break;
                case 3:
                    progress = 100;
                    stage++;
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        return progress;
    }

    public static void handleInput(int code, int event) {
        // Routes input by state. States 2, 3 and 5 share the map handler, which checks state
        // itself for the actions it allows.
        switch (state) {
            case 0:
                handleMenuInput(code, event);
                return;
            case 1:
                handlePendingInput(code, event);
                return;
            case 2:
            case 3:
            case 5:
                handleMapInput(code, event);
                return;
            case 4:
                rewardBox.handleKey(code, event);
                // Command 1 or a press of key 5 closes the reward. A building reward returns to
                // the pending list or the menu and offers tip 8. A trophy reward switches
                // GameScreen to level 26 and resets stage so the city loads again afterwards.
                if (event == 3 && code == 1 || event == 0 && Assets.mapKey(code) == Canvas.KEY_NUM5) {
                    if (rewardKind == 0) {
                        state = pendingBuildings.size() > 0 ? 1 : 0;
                        showTip(8);
                    } else {
                        GameScreen.setLevel(26);
                        stage = 0;
                    }
                    updateCommands();
                }
                break;
            case 6:
                handleOverlapInput(code, event);
                return;
            case 7:
                handleDemolishInput(code, event);
                return;
            default:
                break;
        }
    }

    private static void handleMenuInput(int code, int event) {
        // Command 0 or key 5 confirms. At levels 0 and 1 this follows menuTransitions. Deeper
        // levels try to start building the chosen type.
        if (event == 3 && code == 0 || event == 0 && Assets.mapKey(code) == Canvas.KEY_NUM5) {
            if (menuLevel <= 1) {
                int next = menuTransitions[menuLevel][menuIndex];
                if (next == -2) {
                    state = 3;
                    updateSelection();
                    showTip(15);
                } else if (next != -1) {
                    // Leaving level 0 resets menuIndex so the group row starts at its first icon.
                    // Leaving level 1 keeps menuIndex, because it then names the chosen group.
                    if (menuLevel == 0) {
                        menuIndex = 0;
                    }
                    menuLevel = next;
                    if (menuLevel == 1) {
                        showTip(2);
                    }
                    if (menuLevel == 2) {
                        showTip(3);
                    }
                    int[] types = null;
                    if (menuLevel == 2) {
                        types = GameTables.firstGroupTypes;
                    }
                    if (menuLevel == 3) {
                        types = GameTables.secondGroupTypes;
                    }
                    if (menuLevel == 4) {
                        types = GameTables.thirdGroupTypes;
                    }
                    if (menuLevel == 5) {
                        types = GameTables.fourthGroupTypes;
                    }
                    // Opening a list marks each unlocked type in it as seen, which clears the new
                    // marker on its group. Locked types are set back to unseen, so they are
                    // flagged once they unlock.
                    if (types != null) {
                        for (int i = 0; i < types.length; i++) {
                            int type = types[i];
                            seen[type] = !isLocked(type);
                        }
                    }
                }
            } else {
                // Locked types ignore the confirm. Otherwise one of the type's build screens is
                // chosen at random and the city is left for it.
                chosenType = GameTables.menuBuildings[menuIndex][listIndex];
                if (!isLocked(chosenType)) {
                    int[] screens = GameTables.buildScreens[chosenType];
                    GameScreen.setLevel(screens[Terrain.randomInt(screens.length)]);
                    leaveCity();
                }
            }
        }
        // Back (code 5) climbs one level: from any list to the group row, and from the group row
        // to level 0. listIndex always resets.
        if (event == 3 && code == 5) {
            if (menuLevel > 1) {
                menuLevel = 1;
            } else if (menuLevel > 0) {
                menuLevel = 0;
                menuIndex = 0;
            }
            listIndex = 0;
        }
        if (event == 0) {
            if (menuLevel <= 1) {
                int length = menuLayout[menuLevel].length;
                if (Assets.mapKey(code) == Canvas.KEY_NUM4) {
                    // Adding length before the modulo keeps the index non-negative, so moving left
                    // from 0 in a row of 4 wraps to 3.
                    menuIndex = (menuIndex - 1 + length) % length;
                }
                if (Assets.mapKey(code) == Canvas.KEY_NUM6) {
                    menuIndex = (menuIndex + 1) % length;
                }
            } else {
                int length = GameTables.menuBuildings[menuIndex].length;
                if (Assets.mapKey(code) == Canvas.KEY_NUM4) {
                    listIndex = (listIndex - 1 + length) % length;
                }
                if (Assets.mapKey(code) == Canvas.KEY_NUM6) {
                    listIndex = (listIndex + 1) % length;
                }
            }
        }
        updateCommands();
    }

    private static void updateSelection() {
        // Cleared first, so states other than 3 and 5 never keep a stale selection.
        selectedBuilding = null;
        switch (state) {
            case 2: {
                // In state 2 the box is the pending building's footprint at the cursor. Its
                // blocked flag and preview score are recomputed on every move, and the preview
                // score needs a full copy and re-score of the city.
                Enemy pending = (Enemy) pendingBuildings.elementAt(listIndex);
                int type = pending.subtype;
                boxW = GameTables.widths[type];
                boxH = GameTables.depths[type];
                selectionLeft = gridX;
                selectionTop = gridY;
                selectionRight = gridX + boxW;
                selectionBottom = gridY + boxH;
                placementBlocked = isSelectionBlocked();
                previewScore = computePreviewScore();
                break;
            }
            case 3:
            case 5: {
                Vector found = new Vector(10);
                // In states 3 and 5 the cursor is one grid point. If any building covers it, the
                // last one found in list order is selected, and the box grows to that building's
                // footprint.
                collectOverlapping(placedBuildings, gridX, gridY, gridX + 1, gridY + 1, found);
                boxW = 1;
                boxH = 1;
                selectionLeft = gridX;
                selectionTop = gridY;
                selectionRight = gridX + 1;
                selectionBottom = gridY + 1;
                if (found.size() > 0) {
                    short[] building = (short[]) found.lastElement();
                    selectedBuilding = building;
                    short type = building[0];
                    selectionLeft = building[1];
                    selectionTop = building[2];
                    selectionRight = selectionLeft + GameTables.widths[type];
                    selectionBottom = selectionTop + GameTables.depths[type];
                }
                break;
            }
            default:
                break;
        }
        updateCursor(selectionLeft, selectionTop, selectionRight, selectionBottom);
    }

    private static boolean isSelectionBlocked() {
        // Tests every grid point of the half-open box, width times depth points, and stops at the
        // first blocked one.
        for (int x = selectionLeft; x < selectionRight; x++) {
            for (int y = selectionTop; y < selectionBottom; y++) {
                if (isBlocked(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Outside the map and the border rows of some cells cannot be built on.
    private static boolean isBlocked(int x, int y) {
        // Local coordinate 9 is the last row or column of a cell. Tile type 1 blocks both, type 2
        // only the last row, type 3 only the last column, type 4 only the corner where they meet,
        // and other types block nothing. Cells outside Terrain.cells count as blocked.
        int cellX = x / 10;
        int cellY = y / 10;
        int localX = x % 10;
        int localY = y % 10;
        if (cellX >= 0 && cellX < Terrain.cells.length) {
            if (cellY >= 0 && cellY < Terrain.cells[cellX].length) {
                switch (Terrain.cells[cellX][cellY].tileType) {
                    case 1:
                        if (localX != 9 && localY != 9) {
                            break;
                        }
                        return true;
                    case 2:
                        if (localY == 9) {
                            return true;
                        }
                        break;
                    case 3:
                        if (localX == 9) {
                            return true;
                        }
                        break;
                    case 4:
                        if (localX == 9 && localY == 9) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    private static void handleMapInput(int code, int event) {
        boolean confirm = false;
        // Press (event 0) and event 2 both move the cursor. Confirming with key 5 reacts to a
        // press only.
        if (event == 0 || event == 2) {
            int digit = Assets.mapKey(code);
            boolean move = false;
            int dx = 0;
            int dy = 0;
            switch (digit) {
                // Keys as mapped here: 2 moves +x, 8 moves -x, 4 moves -y and 6 moves +y, each
                // clamped to the grid before canMove tests the radius.
                case 50:
                    if (gridX < gridSize - 1) {
                        dx = 1;
                        move = true;
                    }
                    break;
                case 52:
                    if (gridY > 0) {
                        dy = -1;
                        move = true;
                    }
                    break;
                case 53:
                    // In state 2, key 5 confirms only when placement is not blocked. In state 3 it
                    // asks to demolish the building under the cursor.
                    if (event == 0) {
                        if (state == 2 && !placementBlocked) {
                            confirm = true;
                            break;
                        }
                        if (state == 3 && selectedBuilding != null) {
                            state = 7;
                        }
                    }
                    break;
                case 54:
                    if (gridY < gridSize - 1) {
                        dy = 1;
                        move = true;
                    }
                    break;
                case 56:
                    if (gridX > 0) {
                        dx = -1;
                        move = true;
                    }
                    break;
                default:
                    break;
            }
            if (move && canMove(dx, dy)) {
                gridX += dx;
                gridY += dy;
                updateSelection();
            }
        }
        // Back (code 5) returns to the menu from any map state and steps the menu level up the
        // same way handleMenuInput does.
        if (event == 3 && code == 5) {
            if (menuLevel > 1) {
                menuLevel = 1;
            } else if (menuLevel > 0) {
                menuLevel = 0;
                menuIndex = 0;
            }
            state = 0;
            listIndex = 0;
        }
        if (state == 2) {
            // Command 4001 confirms like key 5. Command 4002 drops the current pending building
            // without placing it.
            if (event == 3 && code == 4001 && !placementBlocked) {
                confirm = true;
            } else if (event == 3 && code == 4002) {
                pendingBuildings.removeElementAt(listIndex);
                listIndex = Math.max(0, listIndex - 1);
                state = pendingBuildings.size() > 0 ? 1 : 0;
            }
        }
        if (state == 3 && event == 3 && code == 4005 && selectedBuilding != null) {
            state = 7;
        }
        // Leaving the free map view of state 5 returns to the menu and offers tip 1.
        if (state == 5 && (event == 3 && code == 4004 || event == 0 && Assets.mapKey(code) == Canvas.KEY_NUM5)) {
            state = 0;
            showTip(1);
        }
        if (confirm) {
            // If the preview found buildings under the footprint, state 6 shows each of them
            // before placing. Otherwise the building is placed at once.
            if (overlapping.size() > 0) {
                state = 6;
                infoIndex = 0;
                updateCommands();
            } else {
                buildSelected();
            }
        }
        updateCommands();
    }

    private static boolean isInsideRadius(int x, int y) {
        // Measures from the map centre in world units. The check is strict, so a corner exactly on
        // visibleRadius is outside.
        float dx = toWorld(x) - Terrain.worldSize * 0.5F;
        float dy = toWorld(y) - Terrain.worldSize * 0.5F;
        if (Math.sqrt(dx * dx + dy * dy) < visibleRadius) {
            return true;
        }
        return false;
    }

    private static boolean canMove(int dx, int dy) {
        // All four corners of the moved box must lie inside the radius. The right and bottom
        // edges, one past the last covered point, are tested too.
        int left = gridX + dx;
        int right = gridX + boxW + dx;
        int top = gridY + dy;
        int bottom = gridY + boxH + dy;
        if (!isInsideRadius(left, top)) {
            return false;
        }
        if (!isInsideRadius(right, top)) {
            return false;
        }
        if (!isInsideRadius(left, bottom)) {
            return false;
        }
        if (!isInsideRadius(right, bottom)) {
            return false;
        }
        return true;
    }

    private static void handleOverlapInput(int code, int event) {
        // Command 2 or key 5 moves to the next overlapped building. After the last one, the
        // pending building is placed, which removes them all. Command 7 cancels back to placement.
        if (event == 3 && code == 2 || event == 0 && Assets.mapKey(code) == Canvas.KEY_NUM5) {
            infoIndex++;
            if (infoIndex >= overlapping.size()) {
                buildSelected();
                updateCommands();
                return;
            }
        } else if (event == 3 && code == 7) {
            state = 2;
            updateCommands();
        }
    }

    private static void handleDemolishInput(int code, int event) {
        // Confirming removes the selected building, rescores, saves, and reselects under the
        // cursor in state 3. Command 7 returns to state 3 without changes.
        if (event == 3 && code == 2 || event == 0 && Assets.mapKey(code) == Canvas.KEY_NUM5) {
            removeBuilding(selectedBuilding);
            refreshScore();
            save();
            state = 3;
            updateSelection();
            updateCommands();
            return;
        }
        if (event == 3 && code == 7) {
            state = 3;
            updateCommands();
        }
    }

    private static void handlePendingInput(int code, int event) {
        // Command 4001 or key 5 starts placing the shown pending building. Type 4 also offers tip
        // 11.
        if (event == 3 && code == 4001 || event == 0 && Assets.mapKey(code) == Canvas.KEY_NUM5) {
            state = 2;
            updateSelection();
            showTip(6);
            Enemy pending = (Enemy) pendingBuildings.elementAt(listIndex);
            if (pending.subtype == 4) {
                showTip(11);
            }
        }
        // Discarding steps listIndex back. The state changes to the menu only when the queue
        // becomes empty.
        if (event == 3 && code == 4002) {
            pendingBuildings.removeElementAt(listIndex);
            listIndex = Math.max(0, listIndex - 1);
            if (pendingBuildings.size() == 0) {
                state = 0;
            }
        }
        // Left and right cycle through the queue with wrap-around, as in the menu lists.
        if (event == 0) {
            int size = pendingBuildings.size();
            if (Assets.mapKey(code) == Canvas.KEY_NUM4) {
                listIndex = (listIndex - 1 + size) % size;
            }
            if (Assets.mapKey(code) == Canvas.KEY_NUM6) {
                listIndex = (listIndex + 1) % size;
            }
        }
        updateCommands();
    }

    private static void buildSelected() {
        Enemy pending = (Enemy) pendingBuildings.elementAt(listIndex);
        if (pending.subtype == 1) {
            showTip(13);
        }
        if (pending.subtype == 8) {
            showTip(14);
        }
        // Uses the same health formula as computePreviewScore, so the placed building matches the
        // preview.
        short health = (short) (GameTables.buildingStats[pending.subtype][0]
                * (GameTables.damageThresholds[pending.subtype] - pending.damage) / GameTables.damageThresholds[pending.subtype]);
        placeBuilding((short) pending.subtype, health, (short) gridX, (short) gridY);
        // Only placed buildings and progress are saved, so removing the pending entry after saving
        // changes nothing that is stored.
        save();
        pendingBuildings.removeElement(pending);
        listIndex = Math.max(0, listIndex - 1);
        refreshScore();
        state = pendingBuildings.size() > 0 ? 1 : 0;
    }

    private static void refreshScore() {
        // The step is set so the shown score reaches its target in about 2000 ms, however large
        // the change. Example: from 100 to 300 the step is 0.1 per ms.
        int oldScore = score;
        targetScore = computeScore(placedBuildings);
        scoreStep = Math.abs(oldScore - targetScore) / 2000.0F;
    }

    private static final void updateCamera(int elapsedMs) {
        // In the menu the view orbits at 0.00025 rad per ms, wrapped into -pi to pi, and zooms out
        // over two seconds. In any other state the yaw decays towards 0, snapping to 0 below
        // 0.0003, and the view zooms back in.
        if (state == 0) {
            cameraYaw += elapsedMs * 0.00025F;
            if (cameraYaw > 3.1415927F) {
                cameraYaw -= 6.2831855F;
            }
            zoom += elapsedMs * 0.0005F;
        } else {
            cameraYaw = Math.abs(cameraYaw) < 0.0003F ? 0.0F : cameraYaw - cameraYaw * elapsedMs * 0.001F;
            zoom -= elapsedMs * 0.0005F;
        }
        zoom = Math.max(0.0F, zoom);
        zoom = Math.min(1.0F, zoom);
    }

    public static final void update(int elapsedMs) {
        try {
            // Tip 0 is shown on the first frame after enterCity, which also lets the next entry
            // skip state 5.
            if (firstUpdate) {
                firstUpdate = false;
                showTip(0);
            }
            updateCamera(elapsedMs);
            screenWidth = Assets.screenWidth();
            screenHeight = Assets.screenHeight();
            cityTime += GameScreen.frameTime;
            for (int i = 0; i < newMarkers.length; i++) {
                if (newMarkers[i] != null) {
                    newMarkers[i].update((int) (GameScreen.frameTime * 1000.0F));
                }
            }
            // While the reward screen is up the score animation pauses. The reward only advances
            // once no dialog is open.
            if (state == 4) {
                if (GameScreen.dialog == null) {
                    rewardBox.update(elapsedMs);
                    rewardTime += elapsedMs * 0.001F;
                }
            } else {
                // The shown score moves towards the real one.
                float difference = targetScore - shownScore;
                // When the remaining gap is smaller than one step, the value snaps to the target
                // instead of overshooting.
                float step = elapsedMs * scoreStep;
                if (Math.abs(difference) < step) {
                    shownScore = targetScore;
                } else if (difference > 0.0F) {
                    shownScore += step;
                } else if (difference < 0.0F) {
                    shownScore -= step;
                }
                score = (int) shownScore;
                int previousBest = bestScore;
                bestScore = Math.max(score, bestScore);
                // A milestone fires only when bestScore first crosses its threshold, so it never
                // repeats, including after restore. Rewards below 100 unlock that building type
                // and show it. Rewards 100 and above, except 106, show a trophy and widen the
                // buildable radius by 240.
                for (int i = 0; i < GameTables.milestones.length; i++) {
                    int threshold = GameTables.milestones[i][0];
                    int reward = GameTables.milestones[i][1];
                    if (previousBest < threshold && bestScore >= threshold) {
                        milestoneFlashTime = 1000;
                        milestoneIndex = i;
                        if (reward < 100) {
                            GameScreen.showDialog(Assets.getString(182), 131240, false);
                            showReward(0, GameTables.milestoneTexts[reward], reward);
                        } else if (reward != 106) {
                            GameScreen.showDialog(Assets.getString(184), 131264, false);
                            showReward(1, -1, reward);
                            visibleRadius = (int) (visibleRadius + 240.00002F);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static final void renderPreview() {
        // Guards against an empty queue. The building floats 50 units above the terrain at the box
        // centre.
        if (listIndex < pendingBuildings.size()) {
            Enemy pending = (Enemy) pendingBuildings.elementAt(listIndex);
            int type = pending.subtype;
            int time = (int) System.currentTimeMillis() >> 1;
            float x = toWorld(selectionLeft + selectionRight) * 0.5F;
            float z = toWorld(selectionTop + selectionBottom) * 0.5F;
            float y = Terrain.heightAt(x, z) * Terrain.heightScale + 50.0F;
            // Each axis reads the 1024-entry cosine table, masked with 0x3ff, at its own speed and
            // phase, scaled by 1/1024 and by 5. This gives a slow, uneven bob.
            float floatX = x + 5 * FastMath.cosineTable[time * 1 + 10 & 0x3ff] * 0.0009765625F;
            float floatY = y + 5 * FastMath.cosineTable[time * 3 + 20 & 0x3ff] * 0.0009765625F;
            float floatZ = z + 5 * FastMath.cosineTable[time * 2 + 300 & 0x3ff] * 0.0009765625F;
            SceneNode node = buildingModels[type];
            // The damaged model is used once damage passes half the type's threshold, matching the
            // half-health rule for placed buildings.
            if (pending.damage > GameTables.damageThresholds[pending.subtype] / 2.0F) {
                node = damagedModels[type];
            }
            node.resetTransform();
            node.translate(floatX, floatY, floatZ);
            node.draw();
        }
    }

    public static final void render3D() {
        try {
            // The focus point blends from the cursor (zoom 0) to the map centre (zoom 1). The
            // distance goes from 215 to 480 and the height from 800 to 530, looking back at the
            // focus. Example: zoom 0 puts the camera 215 units out and 800 units above the cursor
            // ground.
            float center = toWorld(gridSize) * 0.5F;
            float focusX = Terrain.lerp(toWorld(gridX), center, zoom);
            float focusZ = Terrain.lerp(toWorld(gridY), center, zoom);
            float focusY = Terrain.heightAt(focusX, focusZ) * Terrain.heightScale;
            float distance = Terrain.lerp(215.0F, 480.0F, zoom);
            float angle = -1.18F + cameraYaw;
            float offsetX = distance * (float) Math.sin(angle);
            float height = Terrain.lerp(800.0F, 530.0F, zoom);
            float offsetZ = distance * (float) Math.cos(angle);
            Scene3D.placeCamera(focusX + offsetX, focusY + height, focusZ + offsetZ, -offsetX, -height, -offsetZ, 0.0F, 1.0F, 0.0F);
            Scene3D.setFieldOfView(50.0F);
            Terrain.updateBounds(focusX, focusZ, 1.0F, 0.0F);
            Terrain.renderVisibleCells();
            if (state == 2) {
                renderPreview();
            }
            renderCursor();
        } catch (Exception ignored) {
        }
    }

    public static final void paint(Graphics graphics) {
        // The score bar is drawn in every state. Each state then adds at most one overlay and
        // returns.
        paintScoreBar(graphics);
        if (state == 0) {
            paintMenu(graphics);
            return;
        }
        if (state == 1) {
            paintPending(graphics);
            return;
        }
        if (state == 4) {
            paintReward(graphics);
            return;
        }
        if (state == 6) {
            if (infoIndex < overlapping.size()) {
                paintBuildingInfo(graphics, (short[]) overlapping.elementAt(infoIndex));
                return;
            }
        } else {
            if (state == 7) {
                paintBuildingInfo(graphics, selectedBuilding);
                return;
            }
            if (state == 3 && selectedBuilding != null) {
                drawHealth(graphics, screenWidth >> 1, screenHeight >> 1, selectedBuilding);
            }
        }
    }

    private static final void drawHealth(Graphics graphics, int x, int y, short[] building) {
        short health = building[3];
        short type = building[0];
        // Frame 9 is the background. Frames 0 to 8 fill it, 0 at full health and 8 at none.
        // Example: health 30 of 60 gives frame 8 - 4 = 4 and the label 50%.
        int frame = 8 - health * 8 / GameTables.buildingStats[type][0];
        int percent = health * 100 / GameTables.buildingStats[type][0];
        healthSprite.setFrame(9);
        healthSprite.draw(graphics, x, y);
        healthSprite.setFrame(frame);
        healthSprite.draw(graphics, x, y);
        int width = healthSprite.getWidth();
        String label = percent + "%";
        int offset = width * 2 / 3;
        int fontHeight = DCWind3D.normalStyle.getHeight();
        DCWind3D.normalStyle.drawString(graphics, label, x + offset, y - (fontHeight >> 1), 20);
    }

    public static final boolean isActive() {
        return cityActive;
    }

    private static void paintMenu(Graphics graphics) {
        try {
            // Every level above 0 draws the group row. Levels above 1 add the building card over
            // it.
            int row = Math.min(menuLevel, 1);
            int length = menuLayout[row].length;
            int barHeight = menuIcons[0].getHeight() + Assets.commandBarHeight() + DCWind3D.normalStyle.getHeight();
            int iconWidth = menuIcons[0].getWidth();
            for (int i = 0; i < length; i++) {
                // Centres the row: half its total span, (length - 1) * (iconWidth + 5), is taken
                // from the screen middle. Example: two icons 30 wide on a 240-wide screen give 120
                // - 17 = 103 and 138.
                int x = (screenWidth >> 1) - ((length - 1) * 5 + (length - 1) * iconWidth >> 1) + i * (iconWidth + 5);
                int y = screenHeight - barHeight;
                if (menuIndex == i) {
                    selectedMenuIcons[menuLayout[row][i]].draw(graphics, x, y);
                    int titleWidth = DCWind3D.normalStyle.stringWidth(menuTitles[menuLayout[row][i]]);
                    int titleY = screenHeight - Assets.commandBarHeight() - DCWind3D.normalStyle.getHeight();
                    DCWind3D.normalStyle.drawString(graphics, menuTitles[menuLayout[row][i]], (screenWidth >> 1) - (titleWidth >> 1), titleY, 20);
                } else {
                    menuIcons[menuLayout[row][i]].draw(graphics, x, y);
                }
                if (menuLevel == 1) {
                    // Mark groups that hold newly available buildings.
                    for (int j = 0; j < GameTables.menuBuildings[i].length; j++) {
                        int type = GameTables.menuBuildings[i][j];
                        // A group is marked if any of its unlocked types is still unseen, and this
                        // also offers tip 9.
                        if (!isLocked(type) && !seen[type] && newMarkers[menuLayout[row][i]] != null) {
                            newMarkers[menuLayout[row][i]].draw(graphics, x, y);
                            showTip(9);
                        }
                    }
                }
            }
            if (menuLevel > 1) {
                paintBuildingCard(graphics, GameTables.menuBuildings[menuIndex][listIndex], false);
            } else {
                paintArrows(graphics, screenHeight - barHeight - bannerImg.getHeight() / 2);
            }
        } catch (Exception ignored) {
        }
    }

    private static void paintPending(Graphics graphics) {
        // The modulo keeps the index inside the queue when drawing the card model. The card's
        // counter and condition text read listIndex directly.
        int index = listIndex % pendingBuildings.size();
        Enemy pending = (Enemy) pendingBuildings.elementAt(index);
        // A building more than half damaged is shown with its damaged model.
        float progress = pending.damage / GameTables.damageThresholds[pending.subtype];
        paintBuildingCard(graphics, pending.subtype, progress > 0.5F);
    }

    private static void paintBuildingInfo(Graphics graphics, short[] building) {
        short type = building[0];
        int top = screenHeight / 5;
        int height = screenHeight * 2 / 5;
        // The panel layout and camera match paintBuildingCard. The camera backs off further for
        // taller models.
        float health = (float) building[3] / GameTables.buildingStats[type][0];
        graphics.setColor(11184810);
        graphics.fillRect(0, top - 4, screenWidth, height + 8);
        graphics.setColor(16777215);
        graphics.fillRect(0, top, screenWidth, height);
        Scene3D.reconfigure(screenHeight / 5, 2 * screenHeight / 5, screenWidth, screenHeight);
        Scene3D.beginFrame(graphics);
        float modelHeight = GameTables.buildingHeights[type];
        float distance = (350.0F + modelHeight) * 0.3F;
        Scene3D.placeCamera(0.0F, distance * 0.5F, -distance, 0.0F, -distance * 0.5F, distance, 0.0F, 1.0F, 0.0F);
        Scene3D.setFieldOfView(80.0F);
        SceneNode node = buildingModels[type];
        if (health < 0.5F) {
            node = damagedModels[type];
        }
        node.resetTransform();
        node.rotate(cityTime * 0.1F, 0.0F, 1.0F, 0.0F);
        node.translate(0.0F, -modelHeight * 0.5F, 0.0F);
        node.draw();
        Scene3D.endFrame(graphics);
        String label = demolishPrompt;
        int labelX = (screenWidth >> 1) - (DCWind3D.normalStyle.stringWidth(label) >> 1);
        DCWind3D.normalStyle.drawString(graphics, label, labelX, top + 4, 20);
        // Shows current health against the type's maximum, for example 45/60.
        String value = building[3] + "/" + GameTables.buildingStats[type][0];
        int valueX = (screenWidth >> 1) - (DCWind3D.normalStyle.stringWidth(value) >> 1);
        DCWind3D.normalStyle.drawString(graphics, value, valueX, top + height - 6 - DCWind3D.normalStyle.getHeight(), 20);
    }

    // Draws the two halves of the banner as pulsing left/right arrows.
    private static void paintArrows(Graphics graphics, int y) {
        // Clips to the banner's left half near the left edge and to its right half near the right
        // edge. The inset swings between 5 and 10 pixels with cityTime, so the two arrows pulse.
        // The clip is reset to the full screen after.
        int width = bannerImg.getWidth();
        int height = bannerImg.getHeight();
        int inset = 5 + (int) Math.abs(Math.sin(cityTime * 4.0F) * 5.0);
        graphics.setClip(inset, y, width >> 1, height);
        graphics.drawImage(bannerImg, inset, y, 20);
        graphics.setClip(screenWidth - inset - (width >> 1), y, width >> 1, height);
        graphics.drawImage(bannerImg, screenWidth - inset - width, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintBuildingCard(Graphics graphics, int type, boolean damaged) {
        int top = screenHeight / 5;
        int height = screenHeight * 2 / 5;
        graphics.setColor(11184810);
        graphics.fillRect(0, top - 4, screenWidth, height + 8);
        graphics.setColor(16777215);
        graphics.fillRect(0, top, screenWidth, height);
        // Locked types show the lock icon instead of the model, so they cannot be previewed.
        if (isLocked(type)) {
            int centerX = screenWidth >> 1;
            lockedIcon.draw(graphics, centerX, top + (height >> 1));
        } else {
            Scene3D.reconfigure(screenHeight / 5, 2 * screenHeight / 5, screenWidth, screenHeight);
            Scene3D.beginFrame(graphics);
            float modelHeight = GameTables.buildingHeights[type];
            float distance = (350.0F + modelHeight) * 0.3F;
            Scene3D.placeCamera(0.0F, distance * 0.5F, -distance, 0.0F, -distance * 0.5F, distance, 0.0F, 1.0F, 0.0F);
            Scene3D.setFieldOfView(80.0F);
            SceneNode node = buildingModels[type];
            if (damaged) {
                node = damagedModels[type];
            }
            node.resetTransform();
            node.rotate(cityTime * 0.1F, 0.0F, 1.0F, 0.0F);
            node.translate(0.0F, -modelHeight * 0.5F, 0.0F);
            node.draw();
            Scene3D.endFrame(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // Arrows are hidden in the pending list when it holds a single entry, since there is
        // nothing to cycle to.
        if (state != 1 || pendingBuildings.size() > 1) {
            paintArrows(graphics, screenHeight * 2 / 5);
        }
        int nameX = (screenWidth >> 1) - (DCWind3D.normalStyle.stringWidth(typeNames[type]) >> 1);
        DCWind3D.normalStyle.drawString(graphics, typeNames[type], nameX, top + 4, 20);
        if (state == 1) {
            if (pendingBuildings.size() > 1) {
                String counter = (listIndex + 1) + "/" + pendingBuildings.size();
                DCWind3D.normalStyle.drawString(graphics, counter, 5, top + height - 6 - DCWind3D.normalStyle.getHeight(), 20);
            }
            Enemy pending = (Enemy) pendingBuildings.elementAt(listIndex);
            // Condition is the unused share of the damage threshold. Example: damage 5 of 20 shows
            // 75%.
            String condition = (int) (100.0F - pending.damage / GameTables.damageThresholds[pending.subtype] * 100.0F) + "%";
            int conditionX = (screenWidth >> 1) - (DCWind3D.normalStyle.stringWidth(condition) >> 1);
            DCWind3D.normalStyle.drawString(graphics, condition, conditionX, top + height - 6 - DCWind3D.normalStyle.getHeight(), 20);
        }
    }

    // A building is available once the best score reached its milestone.
    private static boolean isLocked(int type) {
        // Only the first milestone listing this type decides. A type with no milestone stays
        // locked unless the cheat unlock is active.
        if (GameScreen.cheatsEnabled && cheatUnlockAll) {
            return false;
        }
        for (int i = 0; i < GameTables.milestones.length; i++) {
            if (GameTables.milestones[i][1] == type) {
                if (GameTables.milestones[i][0] > bestScore) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    public static void updateCommands() {
        // Rebuilt after each input. An open dialog keeps its own commands, and the reward box does
        // the same in state 4.
        Assets.clearCommands();
        if (GameScreen.dialog != null) {
            GameScreen.dialog.refresh();
            return;
        }
        if (state == 3) {
            Assets.addCommand(5, 0);
            Assets.addCommand(4005, 0);
            return;
        }
        if (state == 5) {
            Assets.addCommand(4004, 0);
            return;
        }
        // The menu always offers command 0, plus back (5) below level 0 or command 9 at level 0.
        // States 6 and 7 offer confirm (2) and cancel (7). States 1 and 2 fall through to 4001 and
        // 4002.
        if (state != 1 && state != 2) {
            if (state == 0) {
                Assets.addCommand(0, 0);
                if (menuLevel > 0) {
                    Assets.addCommand(5, 0);
                    return;
                }
                Assets.addCommand(9, 0);
                return;
            }
            if (state == 4) {
                rewardBox.refresh();
                return;
            }
            if (state == 6 || state == 7) {
                Assets.addCommand(2, 0);
                Assets.addCommand(7, 0);
            }
            return;
        }
        Assets.addCommand(4001, 0);
        Assets.addCommand(4002, 0);
    }

    public static void paintScoreBar(Graphics graphics) {
        int barWidth = progressBar.getWidth();
        int barHeight = progressBar.getHeight();
        int barX = (screenWidth >> 1) + progressBar.getAnchorX() - (barWidth >> 1);
        progressBar.draw(graphics, barX, 0);
        // The bar spans the last trophy milestone reached (rewards of 100 and above) up to the
        // next one, with 0 and 100000 as defaults.
        int lower = 0;
        int upper = 100000;
        for (int i = 0; i < GameTables.milestones.length; i++) {
            if (GameTables.milestones[i][1] >= 100) {
                int threshold = GameTables.milestones[i][0];
                if (threshold > lower && threshold <= score) {
                    lower = threshold;
                }
                if (threshold < upper && threshold > score) {
                    upper = threshold;
                }
            }
        }
        int span = upper - lower;
        int fillX = (screenWidth >> 1) - (barWidth >> 1) + 3;
        int fillY = 0 - progressBar.getAnchorY() + 3;
        // Example: lower 1000, upper 3000, score 2000 and a bar 106 wide fill (106 - 6) * 1000 /
        // 2000 = 50 pixels.
        int fillWidth = (barWidth - 6) * (score - lower) / span;
        int fillHeight = barHeight - 6;
        for (int i = 0; i < GameTables.milestones.length; i++) {
            int threshold = GameTables.milestones[i][0];
            // Markers are drawn only for milestones not yet reached and inside the current span.
            // The next trophy uses its own marker.
            if (threshold > bestScore && threshold > lower && threshold <= upper) {
                int markerX = (barWidth - 6) * (threshold - lower) / span;
                if (threshold == upper) {
                    nextMilestoneMarker.draw(graphics, fillX + markerX, 0);
                } else {
                    milestoneMarker.draw(graphics, fillX + markerX, 0);
                }
            }
        }
        graphics.setColor(13344543);
        graphics.fillRect(fillX, fillY, fillWidth, 1);
        graphics.setColor(16772658);
        graphics.fillRect(fillX, fillY + 1, fillWidth, fillHeight - 2);
        graphics.setColor(11888668);
        graphics.fillRect(fillX, fillY + fillHeight - 1, fillWidth, 1);
        if (milestoneFlashTime > 0) {
            int flashX = (barWidth - 6) * (GameTables.milestones[milestoneIndex][0] - lower) / span;
            milestoneFlash.draw(graphics, fillX + flashX, 0);
        }
        int iconSize = Enemy.gaugeImage.getHeight();
        int iconX = (screenWidth >> 1) + (barWidth >> 1) + 3;
        if (!finalTurnReached) {
            graphics.setClip(iconX, 2, iconSize, iconSize);
            // The gauge image is a strip of square frames. Shifting it left by frame * iconSize
            // while clipped to one square shows frame 19 plus the position within the current
            // block of four turns. The label counts blocks, for example turn 9 shows 3/20.
            int frame = 19 + turn % 4;
            graphics.drawImage(Enemy.gaugeImage, iconX - iconSize * frame, fillY + (fillHeight >> 1) - (iconSize >> 1), 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String turnLabel = (turn / 4 + 1) + "/20";
            int labelX = iconX + ((iconSize >> 1) - (DCWind3D.normalStyle.stringWidth(turnLabel) >> 1));
            DCWind3D.normalStyle.drawString(graphics, turnLabel, labelX, 2 + (iconSize >> 1) + 10, 20);
        }
        DCWind3D.normalStyle.drawString(graphics, String.valueOf(score), fillX - 3, 2 + (iconSize >> 1) + 10,
                20);
        if (GameScreen.cheatsEnabled) {
            DCWind3D.normalStyle.drawString(graphics, String.valueOf(previewScore), fillX - 3, 2 + (3 * iconSize >> 1),
                    20);
        }
        int arrowX = screenWidth >> 1;
        int change = 0;
        // Only during placement the arrow shows whether the preview would raise or lower the
        // score. Otherwise it is neutral.
        if (state == 2) {
            change = previewScore - score;
        }
        if (change > 0) {
            upArrow.draw(graphics, arrowX, 0);
            return;
        }
        if (change < 0) {
            downArrow.draw(graphics, arrowX, 0);
            return;
        }
        neutralArrow.draw(graphics, arrowX, 0);
    }

    private static void showReward(int kind, int textId, int rewardId) {
        // Switches to state 4 and builds a new reward box each time. Kind 0 shows building
        // rewardId with a text, and kind 1 shows a trophy. Trophy pieces are copied once and then
        // reused.
        state = 4;
        currentReward = rewardId;
        rewardKind = kind;
        rewardTime = 0.0F;
        rewardBox = new BattleView();
        rewardBox.init(1, 2, 3);
        rewardBox.setStyle(2);
        rewardBox.setAlignment(1, 0);
        if (textId != -1) {
            rewardBox.setItem(0, 1, Assets.getString(textId), null, 0);
        }
        int border = BattleView.borderSize();
        int top = (Assets.screenHeight() >> 1) - 15;
        int height = Assets.screenHeight() - Assets.commandBarHeight() - top;
        rewardBox.setBounds(10 + border, top, Assets.screenWidth() - 20 - border * 2, height);
        rewardBox.setStyles(DCWind3D.highlightStyle, DCWind3D.highlightStyle, DCWind3D.highlightStyle);
        rewardBox.refresh();
        if (rewardKind == 1 && trophyModels == null) {
            trophyModels = new SceneNode[2];
            trophyModels[0] = Scene3D.findMesh(1, 0, false).copy();
            trophyModels[1] = Scene3D.findMesh(2, 0, false).copy();
        }
    }

    private static void paintReward(Graphics graphics) {
        BattleView.drawPanel(graphics, 10, 10, screenWidth - 20, screenHeight - 20 - Assets.commandBarHeight());
        // A building reward spins the unlocked model in the upper half above the reward box. Its
        // camera is pulled back 60 units further than on the cards.
        if (rewardKind == 0) {
            Scene3D.reconfigure(10, (Assets.screenHeight() >> 1) - 20, screenWidth, screenHeight);
            Scene3D.beginFrame(graphics);
            float modelHeight = GameTables.buildingHeights[currentReward];
            float distance = (350.0F + modelHeight) * 0.27F + 60.0F;
            Scene3D.placeCamera(0.0F, distance * 0.6F, -distance, 0.0F, -distance * 0.6F, distance, 0.0F, 1.0F, 0.0F);
            Scene3D.setFieldOfView(80.0F);
            SceneNode node = buildingModels[currentReward];
            node.resetTransform();
            node.rotate(cityTime * 0.1F, 0.0F, 1.0F, 0.0F);
            node.translate(0.0F, -modelHeight * 0.5F, 0.0F);
            node.draw();
            Scene3D.endFrame(graphics);
            rewardBox.paint(graphics);
            return;
        }
        Scene3D.beginFrame(graphics);
        float distance = 225.0F;
        Scene3D.placeCamera(0.0F, distance, -distance, 0.0F, -distance * 0.3F, distance, 0.0F, 1.0F, 0.0F);
        Scene3D.setFieldOfView(80.0F);
        // Trophy 101 to 104 stacks 4 to 7 pieces, and any other reward 3.
        int levels = 3;
        if (currentReward == 101) {
            levels = 4;
        }
        if (currentReward == 102) {
            levels = 5;
        }
        if (currentReward == 103) {
            levels = 6;
        }
        if (currentReward == 104) {
            levels = 7;
        }
        // Stacks the trophy pieces one by one; the top piece blinks for a while.
        Vec3 size = new Vec3(0.9F, 1.45F, 0.9F);
        float y = 115.0F;
        for (int i = 6; i >= 0; i--) {
            float step = Math.max(15.0F * size.y, 15.0F);
            int model = 0;
            if (i == levels - 1) {
                model = 1;
            }
            // Piece i appears after i * 0.5 s. The top piece uses the second model and blinks,
            // drawn during 100 ms of every 200 ms, until 2 s after it appears.
            if (rewardTime > i * 0.5F && i < levels) {
                trophyModels[model].resetTransform();
                trophyModels[model].translate(0.0F, y, 0.0F);
                trophyModels[model].rotate(cityTime, 0.0F, 1.0F, 0.0F);
                trophyModels[model].scale(size.x, size.y, size.z);
                if (i < levels - 1 || (int) (rewardTime * 1000.0F) % 200 > 100 || rewardTime > i * 0.5F + 2.0F) {
                    trophyModels[model].draw();
                }
            }
            size.set(size.x * 0.83F, size.y * 0.77F, size.z * 0.83F);
            y -= step;
        }
        Scene3D.endFrame(graphics);
    }

    public static int trophyLevel() {
        // Later table entries overwrite earlier ones, so the level comes from the last reached
        // milestone among rewards 101 to 104, or 0 if none was reached.
        int level = 0;
        for (int i = 0; i < GameTables.milestones.length; i++) {
            int threshold = GameTables.milestones[i][0];
            int reward = GameTables.milestones[i][1];
            if (threshold <= bestScore) {
                if (reward == 101) {
                    level = 1;
                }
                if (reward == 102) {
                    level = 2;
                }
                if (reward == 103) {
                    level = 3;
                }
                if (reward == 104) {
                    level = 4;
                }
            }
        }
        return level;
    }

    private static void initCursor() {
        // Built once. The strip indices 0 to 7 followed by 0 and 1 close a ring of eight vertices,
        // two per corner. Scale 1 keeps the coordinates in world units, and culling is off so the
        // thin frame shows from either side.
        if (cursorBuffer != null) {
            return;
        }
        cursorIndices = new TriangleStripArray(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 0, 1}, new int[]{10});
        cursorBuffer = new VertexBuffer();
        cursorCoords = new short[24];
        cursorVertices = new VertexArray(cursorCoords.length / 3, 3, 2);
        cursorBuffer.setPositions(cursorVertices, 1.0F, null);
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setDepthTestEnable(false);
        // The frame draws over the terrain and buildings and blends using the alpha of the default
        // colour set in renderCursor.
        compositingMode.setBlending(CompositingMode.ALPHA);
        cursorAppearance = new Appearance();
        cursorAppearance.setCompositingMode(compositingMode);
        cursorAppearance.setPolygonMode(polygonMode);
    }

    // Builds a frame strip around the selected grid rectangle, following the terrain height.
    private static void updateCursor(int left, int top, int right, int bottom) {
        // Each corner gets an outer vertex 8 units outside the box and an inner one 8 units
        // inside, at the terrain height of that corner. The ring of pairs forms a frame 16 units
        // wide. Coordinates are stored as shorts, so world positions must fit that range.
        float worldLeft = toWorld(left);
        float worldTop = toWorld(top);
        float worldRight = toWorld(right);
        float worldBottom = toWorld(bottom);
        float topLeftHeight = Terrain.heightAt(worldLeft, worldTop) * Terrain.heightScale;
        cursorCoords[0] = (short) (worldLeft - 8.0F);
        cursorCoords[1] = (short) topLeftHeight;
        cursorCoords[2] = (short) (worldTop - 8.0F);
        cursorCoords[3] = (short) (worldLeft + 8.0F);
        cursorCoords[4] = (short) topLeftHeight;
        cursorCoords[5] = (short) (worldTop + 8.0F);
        float bottomLeftHeight = Terrain.heightAt(worldLeft, worldBottom) * Terrain.heightScale;
        cursorCoords[6] = (short) (worldLeft - 8.0F);
        cursorCoords[7] = (short) bottomLeftHeight;
        cursorCoords[8] = (short) (worldBottom + 8.0F);
        cursorCoords[9] = (short) (worldLeft + 8.0F);
        cursorCoords[10] = (short) bottomLeftHeight;
        cursorCoords[11] = (short) (worldBottom - 8.0F);
        float bottomRightHeight = Terrain.heightAt(worldRight, worldBottom) * Terrain.heightScale;
        cursorCoords[12] = (short) (worldRight + 8.0F);
        cursorCoords[13] = (short) bottomRightHeight;
        cursorCoords[14] = (short) (worldBottom + 8.0F);
        cursorCoords[15] = (short) (worldRight - 8.0F);
        cursorCoords[16] = (short) bottomRightHeight;
        cursorCoords[17] = (short) (worldBottom - 8.0F);
        float topRightHeight = Terrain.heightAt(worldRight, worldTop) * Terrain.heightScale;
        cursorCoords[18] = (short) (worldRight + 8.0F);
        cursorCoords[19] = (short) topRightHeight;
        cursorCoords[20] = (short) (worldTop - 8.0F);
        cursorCoords[21] = (short) (worldRight - 8.0F);
        cursorCoords[22] = (short) topRightHeight;
        cursorCoords[23] = (short) (worldTop + 8.0F);
        cursorVertices.set(0, cursorCoords.length / 3, cursorCoords);
    }

    private static void renderCursor() {
        // Drawn only in placement and the two browsing states. The pulse varies the brightness
        // around 158, clamped to 0 to 255, with alpha 0x80 for half transparency.
        if (state == 3 || state == 5 || state == 2) {
            int pulse = 158 + (FastMath.cosineTable[(int) System.currentTimeMillis() >> 1 & 0x3ff] >> 3);
            int intensity = Math.min(Math.max(pulse, 0), 255);
            int color;
            if (placementBlocked && state == 2) {
                // Red when the building cannot be placed, yellow otherwise.
                color = 0x80000000 | intensity << 16;
            } else {
                color = 0x80000000 | intensity << 16 | intensity << 8;
            }
            cursorBuffer.setDefaultColor(color);
            Scene3D.getGraphics3D().render(cursorBuffer, cursorIndices, cursorAppearance, null);
        }
    }

    private static byte[] serialize() throws IOException {
        // Record layout: five ints (best score, radius, turn, rank, previous rank), the final-turn
        // flag, the building count, then four bytes per building (type, health, x, y), then the
        // tip flags and seen flags. restore must read in exactly this order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(bestScore);
        out.writeInt(visibleRadius);
        out.writeInt(turn);
        out.writeInt(rank);
        out.writeInt(previousRank);
        out.writeBoolean(finalTurnReached);
        out.writeInt(placedBuildings.size());
        for (int i = 0; i < placedBuildings.size(); i++) {
            short[] building = (short[]) placedBuildings.elementAt(i);
            out.writeByte((byte) building[0]);
            out.writeByte((byte) building[3]);
            out.writeByte((byte) building[1]);
            out.writeByte((byte) building[2]);
        }
        for (int i = 0; i < unlocked.length; i++) {
            out.writeBoolean(unlocked[i]);
        }
        for (int i = 0; i < seen.length; i++) {
            out.writeBoolean(seen[i]);
        }
        return bytes.toByteArray();
    }

    public static void restore(byte[] data) throws IOException {
        // Reads the fields in serialize's order. Health comes back unsigned (0 to 255), and type,
        // x and y come back as signed bytes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        bestScore = in.readInt();
        visibleRadius = in.readInt();
        turn = in.readInt();
        rank = in.readInt();
        previousRank = in.readInt();
        finalTurnReached = in.readBoolean();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Rebuilding through placeBuilding recomputes every neighbour count and bonus slot
            // instead of storing them.
            placeBuilding((short) in.readByte(), (short) in.readUnsignedByte(), (short) in.readByte(),
                    (short) in.readByte());
        }
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = in.readBoolean();
        }
        for (int i = 0; i < seen.length; i++) {
            seen[i] = in.readBoolean();
        }
        // The score is set directly, with no animation, and previewScore matches so the arrow
        // starts neutral.
        score = computeScore(placedBuildings);
        shownScore = score;
        targetScore = score;
        previewScore = score;
    }

    private static void save() {
        // Nothing is written while cheats are enabled. Any failure while writing is swallowed, so
        // the game continues without saving.
        if (GameScreen.cheatsEnabled) {
            return;
        }
        try {
            Assets.saveRecord("vl", serialize());
        } catch (Throwable ignored) {
        }
    }

    public static void reset() {
        // Returns the city to a fresh game, marks type 0 as seen, and writes that state at once so
        // the old save is replaced. Loaded models and sprites are kept.
        menuLevel = 0;
        menuIndex = 0;
        listIndex = 0;
        visibleRadius = 480;
        placedBuildings = new Vector(200);
        pendingBuildings = new Vector();
        cityActive = true;
        turn = 0;
        finalTurnReached = false;
        rank = 19;
        previousRank = 19;
        unlocked = new boolean[27];
        seen = new boolean[18];
        seen[0] = true;
        score = 0;
        bestScore = 0;
        targetScore = 0;
        scoreStep = 0.0F;
        shownScore = 0.0F;
        previewScore = 0;
        save();
    }
}
