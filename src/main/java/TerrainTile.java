/*
 * Builds and draws one 800×800 world-unit tile of the terrain grid. rebuild samples a 5×5 vertex
 * grid from Terrain height and color data, shades each vertex against a fixed light vector, and
 * flattens the grid into a ground mesh; when some vertices count as water it splits cells into
 * ground and water strips and jitters the water vertices. The tile's last row and/or column can
 * instead be drawn as a textured overlay strip with a rotated corner quad. The vertices, colors
 * and blocked scratch grids, the strip lists and the layout state are static, so all tiles share
 * them and one rebuild must finish before another starts. render then draws ground, overlay and
 * animated water, followed by the tile's enemies.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TerrainTile {

    /**
     * Row index is the layoutId passed to rebuild. Variant 100 sends writeQuad down its
     * stepOffsets path; any other variant picks a 64-texel-wide band starting at variant*64.
     * Rotation selects a row of cornerOrder.
     */
    private static final int[][] tileLayouts = {
            {0, 3, 0}, {2, 100, 3}, {0, 3, 0}, {2, 100, 3},
            {3, 100, 0}, {1, 0, 0}, {3, 0, 1}, {1, 2, 1},
            {0, 3, 0}, {2, 0, 3}, {4, 0, 2}, {2, 2, 3},
            {3, 100, 0}, {1, 2, 0}, {3, 2, 2}, {1, 3, 0}
    } /* {tileType, variant, rotation} per layout */;
    /**
     * After division the factors run from about -0.77 (-24532) to 0.94 (30000). applyJitter picks
     * an entry with (x>>4)+(z>>3) masked to 0..7.
     */
    private static final short[] jitterTable = {13461, -24532, 24532, -23463, 25994, 30000, -15343, 12438} /* per-vertex offset table, divided by 32000 */;
    /**
     * tileType also decides what leaves the main mesh for the overlay: 1 trims the last row and
     * column, 2 only the row, 3 only the column, 4 trims nothing but drops the last cell, and 0
     * has no overlay.
     */
    public int tileType /* layout shape 0..4, indexes edgeIndices and overlayIndices */;
    /**
     * Either 5 or 4. This is the stride of the flattened vertex and color arrays and of index(),
     * so it must match the grid shape the index buffers assume.
     */
    private int rowCount /* trimmed vertex rows */;
    private int colCount /* trimmed vertex columns */;
    /**
     * Set on each rebuild from the tile's grid position. isEdgeCell and updateWaterColors use
     * these flags to leave the outermost map vertices unmoved and uncolored.
     */
    private boolean atMinY;
    private boolean atMaxY;
    private boolean atMaxX;
    private boolean atMinX;
    public Vector buildings = new Vector(5);
    /**
     * Filled only by updateWaterColors, so new water colors reach this array when render runs, not
     * at rebuild.
     */
    private VertexArray colorArray /* water color vertex array, dynamically updated */;
    private VertexBuffer mainBuffer /* static ground vertex buffer */;
    /**
     * rebuild does not clear this buffer. render draws it only while waterIndices is non-null, and
     * a tile without water has a null waterIndices.
     */
    private VertexBuffer waterBuffer;
    /**
     * Holds one RGB triple per water-buffer vertex, in the same row-major order as the flattened
     * grid.
     */
    private byte[] colorBytes;
    private VertexBuffer overlayBuffer /* textured overlay vertex buffer */;
    /**
     * Stays null when the tile has no water. render then falls back to the shared
     * edgeIndices[tileType] grid.
     */
    private IndexBuffer mainIndices /* ground triangle strip indices */;
    private IndexBuffer waterIndices;
    public Vector enemies = new Vector() /* enemies currently on this tile */;
    /**
     * These appearances, the transform and the texture are created lazily on the first rebuild and
     * are shared by every tile.
     */
    private static Appearance mainAppearance;
    private static Appearance overlayAppearance;
    private static Appearance waterAppearance;
    private static Transform identityTransform;
    /**
     * Built once by initIndexBuffers. The index values assume the flattened stride of each shape,
     * for example 4 for tileType 1.
     */
    private static IndexBuffer[] edgeIndices = new IndexBuffer[5] /* per-tileType triangle strip indices */;
    private static IndexBuffer[] overlayIndices = new IndexBuffer[5] /* per-tileType overlay indices */;
    private static Texture2D tileTexture = null;
    /**
     * Scratch grids shared by all tiles and overwritten on each rebuild. vertices and colors are
     * indexed [x][z], while blocked is indexed [z][x].
     */
    private static byte[][][] colors = new byte[5][5][3] /* per-vertex RGB */;
    private static short[][][] vertices = new short[5][5][3] /* per-vertex xyz */;
    private static boolean[][] blocked = new boolean[5][5] /* blocked/water flags */;
    /**
     * Set true at the start of each rebuild. It is cleared only when a shaded vertex is judged to
     * be water.
     */
    private static boolean noWater;
    /**
     * After initSteps these hold 0, 76, 153, 230 and 255, in 1/256 texture units.
     */
    private static short[] stepOffsets = new short[5] /* texture coordinate steps along the tile */;
    /**
     * variant and rotation belong to the tile being rebuilt and are read by writeQuad during the
     * same call.
     */
    private static int variant;
    private static int rotation;
    /**
     * Set to 240 by initSteps. Inner cells are 240 units wide, which leaves 80 units for the last
     * cell up to the 800-unit tile edge.
     */
    private static float cellWidth;
    private static float cellHeight;
    /**
     * One row per rotation. For each logical corner it gives the quad slot (0..3) that receives
     * that corner's texture coordinate. The slots are in copyRegion's order: (x3,z3), (x3,z4),
     * (x4,z3), (x4,z4).
     */
    private static int[][] cornerOrder = {
            {0, 1, 2, 3}, {2, 0, 3, 1}, {3, 2, 1, 0}, {1, 3, 0, 2}
    } /* quad corner selection table */;
    /**
     * These four lists are static scratch space shared by every tile, and buildStrips empties them
     * before each use.
     */
    private static Vector stripIndexList = new Vector(100) /* ground strip vertex indices */;
    private static Vector stripCounts = new Vector(40) /* ground strip segment lengths */;
    private static Vector waterIndexList = new Vector(100);
    private static Vector waterCounts = new Vector(40);
    /**
     * Saved by rebuild so that applyJitter can find the neighbouring tiles to the left and above.
     */
    private static int currentX;
    private static int currentY;

    /**
     * Rebuilds this tile's geometry from Terrain data.
     * Decides each vertex's height/color, emits the main ground strip, the water
     * overlay, and the edge overlay.
     *
     * @param tileX     grid column
     * @param tileY     grid row
     * @param layoutId  0..15, looked up into tileLayouts
     * @param overrideColor RRGGBB color replacing the map color, 0=keep the map color
     */
    public final void rebuild(int tileX, int tileY, int layoutId, int overrideColor) {
        try {
            currentX = tileX;
            currentY = tileY;
            this.atMinY = currentY == 0;
            this.atMaxY = currentY == Terrain.gridSize - 1;
            this.atMinX = currentX == 0;
            this.atMaxX = currentX == Terrain.gridSize - 1;
            // Each tile spans 800 world units, so tile (2,1) starts at x=1600, z=800.
            float baseX = tileX * 800;
            float baseZ = tileY * 800;
            // Runs on every rebuild because cellWidth, cellHeight and stepOffsets must be set
            // before the vertex positions below are computed.
            initSteps();
            this.tileType = tileLayouts[layoutId][0];
            variant = tileLayouts[layoutId][1];
            rotation = tileLayouts[layoutId][2];
            this.rowCount = 5;
            this.colCount = 5;
            // Example: layoutId 1 gives tileType 2, so rowCount is 4 and colCount stays 5.
            if (this.tileType == 3 || this.tileType == 1) {
                --this.colCount;
            }
            if (this.tileType == 2 || this.tileType == 1) {
                --this.rowCount;
            }
            // The texture is loaded once and shared by all tiles. initAppearances later binds it,
            // so this load has to come first.
            if (tileTexture == null) {
                Image texImage = Assets.getImage(65544);
                tileTexture = new Texture2D(new Image2D(Image2D.RGB, texImage));
                tileTexture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            }
            // The light vector is not normalized, so the dot product with a normal can exceed 1
            // and is clamped below.
            Vec3 sunLight = new Vec3(20.0F, -10.0F, 5.0F);
            noWater = true;
            for (int zIdx = 0; zIdx < 5; ++zIdx) {
                for (int xIdx = 0; xIdx < 5; ++xIdx) {
                    short vx = (short) (baseX + xIdx * cellWidth);
                    short vz = (short) (baseZ + zIdx * cellHeight);
                    short yOffset = 0;
                    boolean useTexColor = true;
                    // Snaps the last column to the tile edge. The x offsets become 0, 240, 480,
                    // 720 and 800, which matches the neighbour tile's first column.
                    if (xIdx == 4) {
                        vx = (short) (baseX + 800);
                    }
                    if (zIdx == 4) {
                        vz = (short) (baseZ + 800);
                    }
                    // In this city mode, a vertex beyond visibleRadius from the map center is
                    // pulled back onto a circle of slightly smaller radius and lowered. Example: a
                    // vertex 1000 units outside gives fallOff 10, so it moves to radius
                    // visibleRadius-10 and drops 50 units. Such a vertex skips shading.
                    if (GameScreen.mode == 0 && CityGame.isActive()) {
                        Vec3 mapCenter = new Vec3(Terrain.worldSize * 0.5F, 0.0F, Terrain.worldSize * 0.5F);
                        Vec3 vertPos = new Vec3(vx, 0.0F, vz);
                        float dist = Vec3.distance(vertPos, mapCenter);
                        if (dist > CityGame.visibleRadius) {
                            float angle = FastMath.atan2Approx(mapCenter.x - vertPos.x, mapCenter.z - vertPos.z);
                            float angleRad = 3.1415927F * angle * 2.0F + 3.1415927F;
                            float fallOff = (dist - CityGame.visibleRadius) * 0.01F;
                            vx = (short) (mapCenter.x + Math.sin(angleRad) * (CityGame.visibleRadius - fallOff));
                            vz = (short) (mapCenter.z + Math.cos(angleRad) * (CityGame.visibleRadius - fallOff));
                            yOffset = (short) (fallOff * -5.0F);
                            useTexColor = false;
                        }
                    }
                    // The height is sampled at the possibly warped position, so warped vertices
                    // follow the terrain where they land.
                    float heightVal = Terrain.heightAt(vx, vz);
                    vertices[xIdx][zIdx][0] = vx;
                    vertices[xIdx][zIdx][1] = (short) (heightVal * Terrain.heightScale + yOffset);
                    vertices[xIdx][zIdx][2] = vz;
                    int texColor = Terrain.colorAt(vx, vz);
                    int color = texColor;
                    int workColor = texColor;
                    // A map color of 0 means the vertex takes the scene clear color and is not
                    // shaded. overrideColor only reaches the shaded path; warped vertices keep
                    // texColor.
                    if (texColor == 0) {
                        workColor = Scene3D.getClearColor();
                        useTexColor = false;
                    } else if (overrideColor != 0) {
                        color = overrideColor;
                    }
                    // Neighbour heights half an lodDistance away give a central-difference normal.
                    // sideH, the sample to the left, is also reused for the water test.
                    float sampleDist = Terrain.lodDistance * 0.5F;
                    float sideH = Terrain.heightAt(vx - sampleDist, vz);
                    if (useTexColor) {
                        // With a weight of 0.4 on black, shadowColor is 60% of color in each
                        // channel.
                        int shadowColor = blendColor(0, color, 0.4F);
                        float h1 = Terrain.heightAt(vx + sampleDist, vz);
                        float h2 = Terrain.heightAt(vx, vz - sampleDist);
                        float h3 = Terrain.heightAt(vx, vz + sampleDist);
                        Vec3 normal = new Vec3(sideH - h1, 0.2F, h2 - h3);
                        // The water test reads sideH, the sample to the left of the vertex, and
                        // not the vertex's own height. A water vertex is flattened to y=0.
                        boolean isWater = sideH < 0.1F;
                        if (isWater) {
                            vertices[xIdx][zIdx][1] = 0;
                            noWater = false;
                        }
                        blocked[zIdx][xIdx] = isWater;
                        // Trace for flat ground: normal (0, 0.2, 0) dotted with the light gives
                        // |-2|, which clamps to 1, so the vertex gets shadowColor in full. A dot
                        // of 0 would keep the full color.
                        float dot = Math.abs(Vec3.dot(normal, sunLight));
                        if (dot > 1.0F) {
                            dot = 1.0F;
                        }
                        workColor = blendColor(shadowColor, color, dot);
                        if (isWater) {
                            // Water vertices get a fixed color in the ground color array. The
                            // water layer has its own color buffer.
                            workColor = 0xFFEC4C;
                        }
                    } else {
                        // Unshaded vertices still mark blocked from their height but never clear
                        // noWater. They only affect how cells are split when some other vertex has
                        // turned on the water path.
                        blocked[zIdx][xIdx] = vertices[xIdx][zIdx][1] < 0.1F;
                    }
                    colors[xIdx][zIdx][0] = (byte) (workColor >> 16 & 255);
                    colors[xIdx][zIdx][1] = (byte) (workColor >> 8 & 255);
                    colors[xIdx][zIdx][2] = (byte) (workColor & 255);
                }
            }
            // Only the first rowCount rows and colCount columns are copied, row by row, in the
            // order index() expects. Vertices of a trimmed last row or column appear only in the
            // overlay.
            short[] flatVertices = new short[3 * this.rowCount * this.colCount];
            byte[] flatColors = new byte[3 * this.rowCount * this.colCount];
            int fIdx = 0;
            for (int z = 0; z < this.rowCount; ++z) {
                for (int x = 0; x < this.colCount; ++x) {
                    for (int axis = 0; axis < 3; ++axis) {
                        flatVertices[fIdx] = vertices[x][z][axis];
                        flatColors[fIdx] = colors[x][z][axis];
                        ++fIdx;
                    }
                }
            }
            // Discards the previous rebuild's ground and water results. Each of these is recreated
            // below only when the new data calls for it.
            this.mainBuffer = null;
            this.mainIndices = null;
            this.waterIndices = null;
            // This must run while the static vertices grid still holds this tile. The overlay is
            // built from vertices that have not been jittered.
            buildEdgeStrips();
            // Ground and water share flatVertices, so jittering it before either buffer is built
            // keeps both layers on identical positions. mainBuffer is built only when at least one
            // ground segment exists.
            if (!noWater) {
                buildStrips();
                applyJitter(flatVertices);
                if (mainIndices != null) {
                    buildMainBuffer(flatVertices, flatColors);
                }
                buildWaterBuffer(flatVertices, Scene3D.getClearColor());
            } else {
                // With no water the full flattened grid is drawn, and render supplies
                // edgeIndices[tileType] as the indices.
                buildMainBuffer(flatVertices, flatColors);
            }
            // The index buffers, transform and appearances are created once and shared by all
            // tiles. They are set up after the per-tile buffers but before render first needs
            // them.
            if (edgeIndices[0] == null) {
                initIndexBuffers();
            }
            if (identityTransform == null) {
                identityTransform = new Transform();
                identityTransform.setIdentity();
            }
            if (mainAppearance == null) {
                initAppearances();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes the texture coordinates of the overlay's corner quad, ordered by the
     * layout's rotation.
     */
    private static void writeQuad(short[] texCoords, int offset) {
        // Keeps the rotation in 0..3 so that it always selects a valid row of cornerOrder.
        int rot = rotation & 3;
        int stepIdx;
        // Variant 100 continues the edge strips' texture band: s runs from stepOffsets[3] to
        // stepOffsets[4] (230..255) and t from 128 to 0. Any other variant uses s from variant*64
        // to variant*64+64 and t from 128 to 256. For example, variant 2 gives s = 0.5..0.75 after
        // the 1/256 scale.
        if (variant == 100) {
            stepIdx = stepOffsets.length - 2;
            // Each slot takes two shorts (s, t), so a corner's entry starts at offset + slot*2.
            int i = offset + cornerOrder[rot][0] * 2;
            texCoords[i++] = stepOffsets[stepIdx];
            texCoords[i] = 128;
            i = offset + cornerOrder[rot][1] * 2;
            texCoords[i++] = stepOffsets[stepIdx + 1];
            texCoords[i] = 128;
            i = offset + cornerOrder[rot][2] * 2;
            texCoords[i++] = stepOffsets[stepIdx];
            texCoords[i] = 0;
            i = offset + cornerOrder[rot][3] * 2;
            texCoords[i++] = stepOffsets[stepIdx + 1];
            texCoords[i] = 0;
        } else {
            stepIdx = variant * 64;
            int i = offset + cornerOrder[rot][0] * 2;
            texCoords[i++] = (short) (64 + stepIdx);
            texCoords[i] = 256;
            i = offset + cornerOrder[rot][1] * 2;
            texCoords[i++] = (short) (0 + stepIdx);
            texCoords[i] = 256;
            i = offset + cornerOrder[rot][2] * 2;
            texCoords[i++] = (short) (64 + stepIdx);
            texCoords[i] = 128;
            i = offset + cornerOrder[rot][3] * 2;
            texCoords[i++] = (short) (0 + stepIdx);
            texCoords[i] = 128;
        }
    }

    /**
     * Copies the last 2x2 vertices of the grid into the output.
     */
    private static void copyRegion(short[] out, int offset, int n) {
        // With n=5 this emits (x3,z3), (x3,z4), (x4,z3), (x4,z4), which is 4 vertices and 12
        // shorts. Drawn as a 4-vertex strip they cover the corner cell.
        for (int x = n - 2; x < n; ++x) {
            for (int y = n - 2; y < n; ++y) {
                for (int axis = 0; axis < 3; ++axis) {
                    out[offset++] = vertices[x][y][axis];
                }
            }
        }
    }

    /**
     * Builds the overlay strip over the last two vertex columns, one pair of
     * vertices per row. Tex coords follow the same layout.
     */
    private static void buildColumnStrip(short[] verts, short[] texCoords, int vertOffset, int texOffset, int n) {
        // vertices is indexed [x][z], so here y walks columns 4 and 3 while x walks rows 0..3. The
        // result is 8 vertices and 16 texture shorts; s follows stepOffsets along the edge, column
        // 4 gets t=128 and column 3 gets t=0. The strip stops at row 3, where the corner quad
        // starts.
        for (int x = 0; x < n - 1; ++x) {
            for (int y = n - 1; y >= n - 2; --y) {
                for (int axis = 0; axis < 3; ++axis) {
                    verts[vertOffset++] = vertices[y][x][axis];
                }
            }
            texCoords[texOffset++] = stepOffsets[x];
            texCoords[texOffset++] = 128;
            texCoords[texOffset++] = stepOffsets[x];
            texCoords[texOffset++] = 0;
        }
    }

    /**
     * Builds the overlay strip over the last two vertex rows, one pair of
     * vertices per column.
     */
    private static void buildRowStrip(short[] verts, short[] texCoords, int vertOffset, int texOffset, int n) {
        // For each column 0..3 this emits row 3 and then row 4, giving t=128 and t=0. That is 8
        // vertices along the bottom edge, ending where the corner quad begins.
        for (int x = 0; x < n - 1; ++x) {
            for (int y = n - 2; y < n; ++y) {
                for (int axis = 0; axis < 3; ++axis) {
                    verts[vertOffset++] = vertices[x][y][axis];
                }
            }
            texCoords[texOffset++] = stepOffsets[x];
            texCoords[texOffset++] = 128;
            texCoords[texOffset++] = stepOffsets[x];
            texCoords[texOffset++] = 0;
        }
    }

    /**
     * Emits the edge overlay. Varies by tileType:
     * - 1: column strip + row strip + corner quad
     * - 2: row strip + corner quad
     * - 3: column strip + corner quad
     * - 4: corner quad only
     * - 0: nothing
     */
    private void buildEdgeStrips() {
        short[] verts = null;
        short[] texCoords = null;
        // The sections are laid out back to back. For tileType 1 the column strip takes shorts
        // 0-23, the row strip 24-47 and the quad 48-59, with texture coordinates at 0, 16 and 32.
        // These run lengths match overlayIndices, for example {8, 8, 4}.
        switch (this.tileType) {
            case 1:
                verts = new short[60];
                texCoords = new short[40];
                buildColumnStrip(verts, texCoords, 0, 0, 5);
                buildRowStrip(verts, texCoords, 24, 16, 5);
                copyRegion(verts, 48, 5);
                writeQuad(texCoords, 32);
                break;
            case 2:
                verts = new short[36];
                texCoords = new short[24];
                buildRowStrip(verts, texCoords, 0, 0, 5);
                copyRegion(verts, 24, 5);
                writeQuad(texCoords, 16);
                break;
            case 3:
                verts = new short[36];
                texCoords = new short[24];
                buildColumnStrip(verts, texCoords, 0, 0, 5);
                copyRegion(verts, 24, 5);
                writeQuad(texCoords, 16);
                break;
            case 4:
                verts = new short[12];
                texCoords = new short[8];
                copyRegion(verts, 0, 5);
                writeQuad(texCoords, 0);
        }
        if (verts != null) {
            buildOverlayBuffer(verts, texCoords);
        }
    }

    private static void initSteps() {
        // The inner cells share 720 units, so cellWidth is 240. The loop gives v = 0, 240, 480,
        // 720, which maps to 0, 76, 153, 230; index 4 is pinned to 255.
        float edge = 80.0F;
        cellWidth = (800.0F - edge) / 3.0F;
        cellHeight = (800.0F - edge) / 3.0F;
        float v = 0.0F;
        for (int i = 0; i < 4; ++i) {
            stepOffsets[i] = (short) (256.0F * v / 800.0F);
            v += cellWidth;
        }
        stepOffsets[4] = 255;
    }

    /**
     * Builds the static ground vertex buffer from 16-bit positions and 8-bit
     * vertex colors.
     */
    private void buildMainBuffer(short[] verts, byte[] colorBytes) {
        // Kind 2 makes 16-bit positions and kind 0 makes 8-bit RGB. A scale of 1 with no bias
        // keeps positions in raw world units. The colorBytes parameter shadows the water color
        // field.
        VertexArray posArray = createVertexArray(verts.length / 3, 2);
        VertexArray colArray = createVertexArray(colorBytes.length / 3, 0);
        posArray.set(0, verts.length / 3, verts);
        colArray.set(0, colorBytes.length / 3, colorBytes);
        this.mainBuffer = new VertexBuffer();
        this.mainBuffer.setPositions(posArray, 1.0F, null);
        this.mainBuffer.setColors(colArray);
    }

    /**
     * Builds the water overlay buffer.
     * The color array is refilled every frame via
     * {@link #updateWaterColors(int)}.
     */
    private void buildWaterBuffer(short[] verts, int clearColor) {
        // Uses the same jittered flat vertices as the ground buffer, so the indices from
        // buildStrips address both buffers alike.
        VertexArray posArray = new VertexArray(verts.length / 3, 3, 2);
        colorArray = new VertexArray(verts.length / 3, 3, 1);

        posArray.set(0, verts.length / 3, verts);
        this.waterBuffer = new VertexBuffer();
        this.waterBuffer.setPositions(posArray, 1.0F, null);
        this.waterBuffer.setColors(colorArray);
        // colorArray is not filled here. The first updateWaterColors call uploads colorBytes.
        this.colorBytes = new byte[this.waterBuffer.getVertexCount() * 3];

        // Pre-fills every vertex with the clear color. updateWaterColors never rewrites vertices
        // on the map border, so those keep this color.
        byte r = (byte) (clearColor >> 16 & 255);
        byte g = (byte) (clearColor >> 8 & 255);
        byte b = (byte) (clearColor >> 0 & 255);
        for (int i = 0; i < this.colorBytes.length; i += 3) {
            this.colorBytes[i] = r;
            this.colorBytes[i + 1] = g;
            this.colorBytes[i + 2] = b;
        }
    }

    /**
     * Updates water vertex colors each frame. Vertices on the map border are
     * skipped.
     */
    private void updateWaterColors(int time) {
        int startY = 0;
        int startX = 0;
        int endY = this.rowCount;
        int endX = this.colCount;

        // Leaves out the grid row or column that lies on a map border, so those vertices keep the
        // clear color.
        if (this.atMinY) {
            ++startY;
        }
        if (this.atMaxY) {
            --endY;
        }
        if (this.atMinX) {
            ++startX;
        }
        if (this.atMaxX) {
            --endX;
        }
        for (int y = startY; y < endY; ++y) {
            for (int x = startX; x < endX; ++x) {
                // Row y adds 256 and column x adds 512 to the phase out of 1024, so adjacent rows
                // are a quarter cycle apart and adjacent columns half a cycle apart. Masking with
                // 1023 keeps the index in 0..1023 even when time is negative.
                short s = FastMath.cosineTable[time + y * 256 + x * 512 & 1023];
                int i = (x + y * this.colCount) * 3;
                // s>>5 shifts each base channel (61, 158, 219) together. The byte cast wraps
                // values outside 0..255.
                this.colorBytes[i++] = (byte) (61 + (s >> 5));
                this.colorBytes[i++] = (byte) (158 + (s >> 5));
                this.colorBytes[i] = (byte) (219 + (s >> 5));
            }
        }
        // Uploads the whole array, including the border entries that were left unchanged.
        this.colorArray.set(0, this.colorBytes.length / 3, this.colorBytes);
    }

    /**
     * Builds the overlay buffer. Texture coordinates are shorts scaled by 1/256.
     * Tile-specific indices go through overlayIndices[].
     */
    private void buildOverlayBuffer(short[] verts, short[] texCoords) {
        this.overlayBuffer = new VertexBuffer();
        VertexArray posArray = createVertexArray(verts.length / 3, 2);
        posArray.set(0, verts.length / 3, verts);
        this.overlayBuffer.setPositions(posArray, 1.0F, null);
        VertexArray texArray = createVertexArray(texCoords.length / 2, 1);
        texArray.set(0, texCoords.length / 2, texCoords);
        // With a scale of 1/256, a stored 128 maps to 0.5 and 256 maps to 1.0.
        this.overlayBuffer.setTexCoords(0, texArray, 0.00390625F, null);
    }

    /**
     * True when this cell touches a map edge. Edge cells are exempt from jitter.
     */
    private boolean isEdgeCell(int x, int y) {
        // The fixed indices 0 and 4 refer to the full 5×5 grid, not to the trimmed counts.
        if (x == 0 && this.atMinX) {
            return true;
        }
        if (x == 4 && this.atMaxX) {
            return true;
        }
        if (y == 0 && this.atMinY) {
            return true;
        }
        return y == 4 && this.atMaxY;
    }

    /**
     * Applies a pseudo-random displacement to each water vertex.
     * A per-vertex index out of {@code jitterTable} is computed from the x and z
     * coordinates, then scaled by the tile width.
     */
    private void applyJitter(short[] verts) {
        // Reads tileType as set by each neighbour's own last rebuild, so the result depends on
        // whether those tiles were rebuilt first.
        TerrainTile leftTile = null;
        TerrainTile upTile = null;
        if (currentX > 0) {
            leftTile = Terrain.cells[currentX - 1][currentY];
        }
        if (currentY > 0) {
            upTile = Terrain.cells[currentX][currentY - 1];
        }
        // With cellWidth 240 this gives (80*4)>>3 = 40, so a vertex moves at most about 37 units
        // along each axis.
        int jitterAmplitude = (int) Math.min(cellWidth, 80.0F) * 4 >> 3;
        int xStartOffs = 0;
        int yStartOffs = 0;
        // When the last column is trimmed, column 3 is shared with this tile's overlay strip,
        // which uses vertices that were not jittered. Stopping at 3 keeps that seam closed.
        int colEnd = (this.colCount == 5 ? this.colCount : this.colCount - 1);
        int rowEnd = (this.rowCount == 5 ? this.rowCount : this.rowCount - 1);
        // A neighbour above of type 1 or 2 draws its row overlay along this tile's row 0 without
        // jitter, so row 0 is skipped here. The left neighbour check does the same for column 0.
        if (upTile != null && (upTile.tileType == 2 || upTile.tileType == 1)) {
            ++yStartOffs;
        }
        if (leftTile != null && (leftTile.tileType == 3 || leftTile.tileType == 1)) {
            ++xStartOffs;
        }
        for (int y = yStartOffs; y < rowEnd; ++y) {
            for (int x = xStartOffs; x < colEnd; ++x) {
                // Only water vertices move, and never those on the map border.
                if (blocked[y][x] && !isEdgeCell(x, y)) {
                    int vertIdx = index(y, x) * 3;

                    // Trace for x=1040, z=240: 65+30=95, and 95&7=7 gives 12438/32000, so x gains
                    // 15. Then 96&7=0 gives 13461/32000, so z gains 16. Because the offset depends
                    // only on world x and z, a vertex at the same position moves the same way in
                    // every tile that jitters it.
                    int jitterIdx = (verts[vertIdx + 0] >> 4) + (verts[vertIdx + 2] >> 3);
                    float wave = jitterTable[jitterIdx & 7] / 32000.0F;
                    verts[vertIdx + 0] += (short) (jitterAmplitude * wave);

                    ++jitterIdx;
                    wave = jitterTable[jitterIdx & 7] / 32000.0F;
                    verts[vertIdx + 2] += (short) (jitterAmplitude * wave);
                }
            }
        }
    }

    /**
     * Computes the vertex index of (x, y). Row-major.
     */
    private int index(int y, int x) {
        // Row-major with stride colCount, matching the flattening loop in rebuild and the grids
        // from createGridIndices.
        return y * this.colCount + x;
    }

    /**
     * Splits a single cell's 4 vertices into triangle-strip segments according to
     * their blocked/clear mix.
     */
    private void addCellStrips(int x, int y) {
        // In each name the first digit is the row offset and the second is the column offset,
        // since blocked is indexed [row][column].
        boolean b00 = blocked[y + 0][x + 0];
        boolean b01 = blocked[y + 0][x + 1];
        boolean b10 = blocked[y + 1][x + 0];
        boolean b11 = blocked[y + 1][x + 1];
        int blockedCount = 0;
        if (b00) {
            ++blockedCount;
        }
        if (b01) {
            ++blockedCount;
        }
        if (b10) {
            ++blockedCount;
        }
        if (b11) {
            ++blockedCount;
        }
        // When all four corners are blocked, the whole cell becomes a two-triangle water strip.
        if (blockedCount == 4) {
            waterIndexList.addElement(new Integer(index(y + 0, x + 0)));
            waterIndexList.addElement(new Integer(index(y + 1, x + 0)));
            waterIndexList.addElement(new Integer(index(y + 0, x + 1)));
            waterIndexList.addElement(new Integer(index(y + 1, x + 1)));
            waterCounts.addElement(new Integer(4));
        } else if (blockedCount < 3) {
            stripIndexList.addElement(new Integer(index(y + 0, x + 0)));
            stripIndexList.addElement(new Integer(index(y + 1, x + 0)));
            stripIndexList.addElement(new Integer(index(y + 0, x + 1)));
            stripIndexList.addElement(new Integer(index(y + 1, x + 1)));
            stripCounts.addElement(new Integer(4));
        } else if (!b00) {
            stripIndexList.addElement(new Integer(index(y + 0, x + 0)));
            stripIndexList.addElement(new Integer(index(y + 1, x + 0)));
            stripIndexList.addElement(new Integer(index(y + 0, x + 1)));
            stripCounts.addElement(new Integer(3));

            waterIndexList.addElement(new Integer(index(y + 1, x + 0)));
            waterIndexList.addElement(new Integer(index(y + 1, x + 1)));
            waterIndexList.addElement(new Integer(index(y + 0, x + 1)));
            waterCounts.addElement(new Integer(3));
        } else if (!b01) {
            stripIndexList.addElement(new Integer(index(y + 1, x + 1)));
            stripIndexList.addElement(new Integer(index(y + 0, x + 1)));
            stripIndexList.addElement(new Integer(index(y + 0, x + 0)));
            stripCounts.addElement(new Integer(3));

            waterIndexList.addElement(new Integer(index(y + 1, x + 1)));
            waterIndexList.addElement(new Integer(index(y + 0, x + 0)));
            waterIndexList.addElement(new Integer(index(y + 1, x + 0)));
            waterCounts.addElement(new Integer(3));
        } else if (!b10) {
            stripIndexList.addElement(new Integer(index(y + 0, x + 0)));
            stripIndexList.addElement(new Integer(index(y + 1, x + 0)));
            stripIndexList.addElement(new Integer(index(y + 1, x + 1)));
            stripCounts.addElement(new Integer(3));

            waterIndexList.addElement(new Integer(index(y + 0, x + 0)));
            waterIndexList.addElement(new Integer(index(y + 1, x + 1)));
            waterIndexList.addElement(new Integer(index(y + 0, x + 1)));
            waterCounts.addElement(new Integer(3));
        } else {
            if (!b11) {
                stripIndexList.addElement(new Integer(index(y + 0, x + 1)));
                stripIndexList.addElement(new Integer(index(y + 1, x + 0)));
                stripIndexList.addElement(new Integer(index(y + 1, x + 1)));
                stripCounts.addElement(new Integer(3));

                waterIndexList.addElement(new Integer(index(y + 1, x + 0)));
                waterIndexList.addElement(new Integer(index(y + 0, x + 1)));
                waterIndexList.addElement(new Integer(index(y + 0, x + 0)));
                waterCounts.addElement(new Integer(3));
            }
        }
    }

    /**
     * Builds the index buffers for the ground and water layers.
     */
    private void buildStrips() {
        // These lists are static and still hold the previous tile's segments, so they have to be
        // emptied here.
        stripIndexList.removeAllElements();
        stripCounts.removeAllElements();
        waterIndexList.removeAllElements();
        waterCounts.removeAllElements();

        for (int x = 0; x < this.colCount - 1; ++x) {
            for (int y = 0; y < this.rowCount - 1; ++y) {
                // For tileType 4 the corner cell is skipped because the overlay quad draws it.
                if (this.tileType != 4 || x != this.colCount - 2 || y != this.rowCount - 2) {
                    addCellStrips(x, y);
                }
            }
        }
        // If no cell produced ground, mainIndices stays null and rebuild leaves mainBuffer unset.
        if (stripCounts.size() > 0) {
            int[] indices = new int[stripIndexList.size()];
            int[] counts = new int[stripCounts.size()];
            int i;
            for (i = 0; i < indices.length; ++i) {
                indices[i] = ((Integer) stripIndexList.elementAt(i)).intValue();
            }
            for (i = 0; i < counts.length; ++i) {
                counts[i] = ((Integer) stripCounts.elementAt(i)).intValue();
            }
            this.mainIndices = new TriangleStripArray(indices, counts);
        }
        if (waterCounts.size() > 0) {
            int[] waterIndices = new int[waterIndexList.size()];
            // The local array shadows the static list of the same name, so the static one is
            // reached through the class name.
            int[] waterCounts = new int[TerrainTile.waterCounts.size()];
            int i;
            for (i = 0; i < waterIndices.length; ++i) {
                waterIndices[i] = ((Integer) waterIndexList.elementAt(i)).intValue();
            }
            for (i = 0; i < waterCounts.length; ++i) {
                waterCounts[i] = ((Integer) TerrainTile.waterCounts.elementAt(i)).intValue();
            }
            this.waterIndices = new TriangleStripArray(waterIndices, waterCounts);
        }
    }

    /**
     * Builds a triangle-strip index array for a grid.
     *
     * @param columns      number of columns
     * @param rows         number of rows
     * @param skipLastCell when true, drops the last column from the last strip
     */
    private static IndexBuffer createGridIndices(int columns, int rows, boolean skipLastCell) {
        // Each strip zigzags between one row and the next. For a 5×5 grid, strip 0 is
        // 0,5,1,6,2,7,3,8,4,9.
        int rowLength = columns * 2 /* indices in one row */;
        int[] segmentLengths = new int[rows - 1];
        int i;
        for (i = 0; i < segmentLengths.length; ++i) {
            segmentLengths[i] = rowLength;
        }
        if (skipLastCell) {
            // The last strip loses its final pair of vertices, which removes the cell at the last
            // column and row.
            segmentLengths[segmentLengths.length - 1] = rowLength - 2;
        }
        // Sized for full strips. When the last cell is skipped, the last two entries stay 0 and
        // lie beyond the summed segment lengths.
        int[] indices = new int[rowLength * (rows - 1)];
        for (int row = 0; row < rows - 1; ++row) {
            int count = columns;
            if (skipLastCell && row == rows - 2) {
                --count;
            }
            for (int col = 0; col < count; ++col) {
                int offset = row * rowLength + col * 2;
                indices[offset + 1] = (row + 1) * columns + col;
                indices[offset + 0] = row * columns + col;
            }
        }
        return new TriangleStripArray(indices, segmentLengths);
    }

    /**
     * Builds the full array of ground index buffers across the 5 tile shapes:
     * - [0] 5x5
     * - [1] 4x4
     * - [3] 4 columns x 5 rows
     * - [2] 5 columns x 4 rows
     * - [4] 5x5 without the last cell
     */
    private static void initIndexBuffers() {
        // Each grid matches the rowCount and colCount that rebuild sets for that tileType, for
        // example tileType 3 with 4 columns and 5 rows.
        edgeIndices[0] = createGridIndices(5, 5, false);
        edgeIndices[1] = createGridIndices(4, 4, false);
        edgeIndices[3] = createGridIndices(4, 5, false);
        edgeIndices[2] = createGridIndices(5, 4, false);
        edgeIndices[4] = createGridIndices(5, 5, true);
        overlayIndices[0] = null;
        // These use consecutive indices from 0, with run lengths matching how buildEdgeStrips
        // packs the column strip, row strip and corner quad.
        overlayIndices[1] = new TriangleStripArray(0, new int[]{8, 8, 4});
        overlayIndices[3] = new TriangleStripArray(0, new int[]{8, 4});
        overlayIndices[2] = new TriangleStripArray(0, new int[]{8, 4});
        overlayIndices[4] = new TriangleStripArray(0, new int[]{4});
    }

    private static void initAppearances() {
        // No Material is set on any of these, so M3G draws without lighting. Ground and water take
        // their per-vertex colors, which already include the shading from rebuild.
        mainAppearance = new Appearance();
        overlayAppearance = new Appearance();
        overlayAppearance.setTexture(0, tileTexture);
        PolygonMode pm = new PolygonMode();
        // Perspective correction is turned off for the textured overlay only.
        pm.setPerspectiveCorrectionEnable(false);
        overlayAppearance.setPolygonMode(pm);
        waterAppearance = new Appearance();
    }

    public final void render() {
        try {
            // This flag only gates the terrain layers; enemies below are drawn either way.
            if (DCWind3D.terrainVisible) {
                Graphics3D g = Scene3D.getGraphics3D();
                if (this.mainBuffer != null) {
                    // With no water there are no per-cell strips, so the shared grid for this tile
                    // shape is used.
                    if (this.mainIndices == null) {
                        g.render(this.mainBuffer, edgeIndices[this.tileType], mainAppearance, identityTransform);
                    } else {
                        g.render(this.mainBuffer, this.mainIndices, mainAppearance, identityTransform);
                    }
                }
                // overlayIndices[0] is null, so tileType 0 draws no overlay even if an older
                // overlayBuffer remains.
                IndexBuffer ib = overlayIndices[this.tileType];
                if (ib != null && this.overlayBuffer != null) {
                    g.render(this.overlayBuffer, ib, overlayAppearance, identityTransform);
                }

                if (this.waterBuffer != null && this.waterIndices != null) {
                    // The cast binds before the shift: the milliseconds are truncated to int and
                    // then divided by 4. One 1024-step cycle lasts about 4.1 seconds.
                    int rawTime = (int) System.currentTimeMillis() >> 2;
                    updateWaterColors(rawTime);
                    g.render(this.waterBuffer, this.waterIndices, waterAppearance, identityTransform);
                }
            }
            for (int i = 0; i < this.enemies.size(); ++i) {
                Enemy en = (Enemy) this.enemies.elementAt(i);
                if (en != null) {
                    en.render();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Linearly blends two RGB colors.
     */
    private static int blendColor(int a, int b, float p) {
        // p weights a and 1-p weights b. Example: blendColor(0, 0x804020, 0.4) truncates each
        // channel to 60% and gives 0x4C2613.
        int r = (int) ((a >> 16 & 255) * p + (b >> 16 & 255) * (1.0F - p)) << 16;
        int g = (int) ((a >> 8 & 255) * p + (b >> 8 & 255) * (1.0F - p)) << 8;
        int b2 = (int) ((a & 255) * p + (b & 255) * (1.0F - p));
        return r + g + b2;
    }

    /**
     * Registers an enemy on this tile.
     */
    public final void addEnemy(Enemy e) {
        // No duplicate check is made, so adding the same enemy twice makes render draw it twice.
        this.enemies.addElement(e);
    }

    /**
     * Builds a {@link VertexArray} with the requested component type.
     */
    private static VertexArray createVertexArray(int vertexCount, int kind) {
        // Kind 0 makes 3 byte components (colors), kind 1 makes 2 short components (texture
        // coordinates) and kind 2 makes 3 short components (positions). Any other kind returns
        // null.
        VertexArray array = null;
        switch (kind) {
            case 0:
                array = new VertexArray(vertexCount, 3, 1);
                break;
            case 1:
                array = new VertexArray(vertexCount, 2, 2);
                break;
            case 2:
                array = new VertexArray(vertexCount, 3, 2);
                break;
        }
        return array;
    }
}
