/*
 * Simulates critters of three types that each steer toward a target point, with a different rule
 * for picking targets. Type 0 walks the road tile grid from border spawn points. Type 1 follows
 * the point lists in paths. Type 2 roams to random points. Each frame, update calls think when the
 * critter is within 80 units of its target, then eases speed, steers heading toward the target,
 * moves and samples terrain height; draw then renders the mesh from that state. After a capture,
 * spinBy, drawFade and isDone run a three-second animation that rises and shrinks around
 * WindScene.focusPos. checkCollision detects the capture and adds to the score. buildPathTable and
 * setPaths fill the shared static tables and must run before type 0 or type 1 critters are
 * constructed.
 */
import java.util.Vector;

/**
 * Each instance holds its own motion state; the static tables are shared by all critters.
 */
public final class Critter {
    /**
     * Indexed by type: cruise speed, the slower speed used within 210 units of the target, and the
     * steering rate multiplier.
     */
    private static final float[] baseSpeeds =  {140, 100, 200};
    private static final float[] approachSpeeds =   {35,  70, 150};
    private static final float[] turnRates =   {0.18f, 0.3f, 0.3f};
    /**
     * Round-robin cursor into spawnPoints, shared by every type 0 critter.
     */
    private static int spawnIndex = 0;
    /**
     * Four (dx, dy) tile steps read in pairs by chooseNextDirection.
     */
    private static final int[] neighborOffsets = {0, 1, 1, 0, -1, 0, 0, -1};
    public Vec3 position = new Vec3();
    public float heading;
    public float speed;
    public float rudder;
    public  float targetX, targetZ;
    /**
     * Grid cell under the current position, at 800 world units per tile, updated at the end of
     * update.
     */
    public int tileX, tileZ;
    private SceneNode model;
    private int type;
    private float age;
    private int pathIndex;
    private int pathId;
    /**
     * Road tile a type 0 critter is heading for, its current step direction, and the step before
     * that.
     */
    private int tileCol, tileRow;
    private int dirX, dirY;
    private int prevDirX, prevDirY;

    /**
     * Flattened quadruples (col, row, dirX, dirY) built by buildPathTable.
     */
    public static int[] spawnPoints;
    /**
     * Each array holds alternating x, z coordinates of one path; pathLoops has one flag per path.
     */
    private static float[][] paths;
    private static boolean[] pathLoops;

    /**
     * Turns the step direction into a heading in quarters: +x gives 0, +y gives 0.25, -x gives
     * 0.5, -y gives 0.75.
     */
    private float headingPhase() {
        if(dirX > 0) return 0.0f;
        if(dirX < 0) return 0.5f;
        if(dirY < 0) return 0.75f;
        return 0.25f;
    }

    /**
     * Jumps to the target at height 0 and aims toward the following path point; needs pathIndex+1
     * to be a valid point.
     */
    private void snapToPath() {
        this.position.set(this.targetX, 0.0f, this.targetZ);
        float nextX = paths[this.pathId][2*this.pathIndex + 2];
        float nextZ = paths[this.pathId][2*this.pathIndex + 3];
        this.heading = 0.25f - FastMath.atan2Approx(nextX - this.targetX, nextZ - this.targetZ);
    }

    public Critter(int type) {
        this.type = type;
        switch(this.type) {
            case 0: {
                this.nextSpawn();
                float px = this.targetX;
                float pz = this.targetZ;
                this.heading = this.headingPhase();
                float height = Terrain.heightAt(px, pz);
                this.position.set(px, height, pz);
                this.model = Scene3D.findMesh(358, 2, false);
                break;
            }
            case 1: {
                this.pathId = Terrain.randomInt(paths.length);
                // (length-2)>>1 is the point count minus one, so the start always has a next
                // point; 5 points (10 floats) gives start indices up to 3.
                this.pathIndex = Terrain.randomInt((paths[this.pathId].length - 2) >> 1);
                float startX = paths[this.pathId][this.pathIndex*2 + 0];
                float startZ = paths[this.pathId][this.pathIndex*2 + 1];
                this.targetX = startX;
                this.targetZ = startZ;
                this.snapToPath();
                this.model = Scene3D.findMesh(364, 2, false);
                break;
            }
            case 2: {
                this.spawnRandom();
                this.rudder = 0.0f;
                this.position.x = this.targetX;
                this.position.y = 0.0f;
                this.position.z = this.targetZ;
                this.model = Scene3D.findMesh(373, 2, false);
                break;
            }
        }

        this.speed = 0.0f;
        this.age = 0.0f;
    }


    private void spawnRandom() {
        int roll = Terrain.randomInt(20);
        // Rolls 16 to 19 (4 in 20) pick a corner from bits 0 and 1; with worldSize 8000, edge is
        // 4800, so -edge shifted by 4000 gives -800, outside the world.
        if(roll > 15) {
            // Spawn just outside a corner of the world
            float edge = Terrain.worldSize * 0.5f + 800.0f;
            this.targetX = (roll & 1) == 0 ? -edge : edge;
            this.targetZ = (roll & 2) == 0 ? -edge : edge;
            this.targetX += Terrain.worldSize / 2.0f;
            this.targetZ += Terrain.worldSize / 2.0f;
        } else {
            // Otherwise the target lies at least 200 units in from the low edges.
            this.targetX = Terrain.randomInt((int) Terrain.worldSize - 400) + 200;
            this.targetZ = Terrain.randomInt((int) Terrain.worldSize - 400) + 200;
        }
    }

    private float distanceSqToTarget() {
        float dx = this.targetX - this.position.x;
        float dz = this.targetZ - this.position.z;
        // Tiny offsets count as zero, so a critter sitting on its target reports distance 0.
        if(Math.abs(dx) < 0.01f) dx = 0.0f;
        if(Math.abs(dz) < 0.01f) dz = 0.0f;
        return dx * dx + dz * dz;
    }

    private void placeAtTile() {
        // The offset for x comes from the y steps and the one for z from the x steps, so the
        // target sits beside the road tile's corner; going +x twice gives clampX 0 and clampZ 1,
        // which is offsetX 40 and offsetZ 20.
        int rawPrevX = this.prevDirY + this.dirY;
        int rawPrevZ = this.prevDirX + this.dirX;
        int clampPrevX = Math.max(-1, rawPrevX);
        int clampPrevZ = Math.max(-1, rawPrevZ);
        int clampX = Math.min(1, clampPrevX);
        int clampZ = Math.min(1, clampPrevZ);
        float offsetX = (2 + clampX) * 20;
        float offsetZ = (2 - clampZ) * 20;
        this.targetX = this.tileCol * 800 - offsetX;
        this.targetZ = this.tileRow * 800 - offsetZ;
    }


    /**
     * Offsets are relative to the current tile; anything off the grid counts as blocked, and the
     * grid is treated as square.
     */
    private boolean isWalkable(int col, int row) {
        int size = Terrain.roadFlags.length;
        int nc = this.tileCol + col;
        int nr = this.tileRow + row;
        if(nc < 0 || nr < 0 || nc >= size || nr >= size) return false;
        return Terrain.roadFlags[nc][nr];
    }

    /**
     * Pick a new random direction from neighboring walkable tiles.
     * Won't choose the direction we just came from.
     */
    private void chooseNextDirection() {
        // Starting at a random slot and rotating through all four, each direction is tried at most
        // once.
        int dir = Terrain.randomInt(4);
        int tries = 0;
        while(tries < 4) {
            int nx = neighborOffsets[dir*2 + 0];
            int ny = neighborOffsets[dir*2 + 1];
            if(nx == -this.dirX && ny == -this.dirY || !this.isWalkable(nx, ny)) {
                dir = dir + 1 & 3;
                tries++;
                continue;
            }
            this.prevDirX = this.dirX;
            this.prevDirY = this.dirY;
            this.dirX = nx;
            this.dirY = ny;
            return;
        }
        // With no exit, the direction becomes (0, 0); think treats that as a dead end and respawns
        // the critter. prevDir is left unchanged here.
        this.dirX = 0;
        this.dirY = 0;
    }

    private void think() {
        switch(this.type) {
            case 2: {
                this.spawnRandom();
                break;
            }
            case 0: {
                // Dead end: teleport to the next border spawn and restart from there.
                if(this.dirX == 0 && this.dirY == 0) {
                    this.nextSpawn();
                    this.position.x = this.targetX;
                    this.position.z = this.targetZ;
                    this.heading = this.headingPhase();
                }
                this.tileCol += this.dirX;
                this.tileRow += this.dirY;
                this.chooseNextDirection();
                this.placeAtTile();
                return;
            }
            case 1: {
                float[] path = paths[this.pathId];
                this.pathIndex++;
                // Past the last point the index wraps to 0; looping paths jump straight to the
                // first point, while other paths steer back to it.
                if(this.pathIndex >= path.length >> 1) {
                    this.pathIndex = 0;
                    if(pathLoops[this.pathId]) {
                        this.targetX = path[this.pathIndex*2 + 0];
                        this.targetZ = path[this.pathIndex*2 + 1];
                        this.snapToPath();
                    }
                }
                this.targetX = path[this.pathIndex*2 + 0];
                this.targetZ = path[this.pathIndex*2 + 1];
                return;
            }
        }
    }

    /**
     * Returns 0 for vectors shorter than 1, which removes any steering input once the critter is
     * on its target.
     */
    private static float invLength(float x, float z) {
        if(Math.abs(x) < 0.01f) x = 0.0f;
        if(Math.abs(z) < 0.01f) z = 0.0f;
        float len = x * x + z * z;
        if(len < 1.0f) return 0.0f;
        return 1.0f / (float) Math.sqrt(len);
    }

    public final void update(float dt) {
        float distSq = this.distanceSqToTarget();
        // 6400 is 80 squared: within 80 units the critter picks its next target.
        if(distSq < 6400.0f) {
            this.think();
        }
        float targetSpeed = baseSpeeds[this.type];
        if(distSq < 44100.0f) {
            targetSpeed = approachSpeeds[this.type];
        }
        // Speed moves a dt fraction toward the target speed; from 0 toward 140 with dt 0.1 it
        // reaches 14.
        this.speed -= (this.speed - targetSpeed) * dt;
        float headSin = FastMath.sin(this.heading * 2.0f);
        float headCos = FastMath.cos(this.heading * 2.0f);
        float toX = this.targetX - this.position.x;
        float toZ = this.targetZ - this.position.z;
        float lenInv = invLength(toX, toZ);

        float crossZ = headSin * (toZ * lenInv);
        float crossX = headCos * (toX * lenInv);
        // Turn is 2·(sin·toZ − cos·toX) on the unit vector to the target, clamped to ±1; its sign
        // picks the turn side.
        float turn = Math.max(-1.0f, Math.min(1.0f, (crossZ - crossX) * 2.0f));
        this.heading += turn * dt * turnRates[this.type];
        headSin = FastMath.sin(this.heading * 2.0f);
        headCos = FastMath.cos(this.heading * 2.0f);
        // Moves along (sin, cos) of heading·2, using the heading after this frame's turn.
        this.position.x += headSin * this.speed * dt;
        this.position.z += headCos * this.speed * dt;
        if(this.type == 2) {
            // The rudder slews at 0.2 per second toward 0.2·turn, snapping once it is within one
            // step.
            float targetRudder = turn * 0.2f;
            float diff = targetRudder - this.rudder;
            float step = 0.2f * dt;
            if(Math.abs(diff) < step) {
                this.rudder = targetRudder;
            } else {
                this.rudder += diff > 0.0f ? step : -step;
            }
        }
        this.position.y = Terrain.heightAt(this.position.x, this.position.z) * Terrain.heightScale;
        this.tileX = (int)(this.position.x / 800.0f);
        this.tileZ = (int)(this.position.z / 800.0f);
    }

    public final void draw() {
        this.model.resetTransform();
        // Type 2 is lifted 200 units, other types 5.
        this.model.translate(this.position.x,
                this.position.y + (this.type == 2 ? 200.0f : 5.0f),
                this.position.z);
        this.model.rotate(this.heading - 0.25f, 0.0f, -1.0f, 0.0f);
        if(this.type == 0 || this.type == 2) {
            float localX = this.position.x + 15.0f * FastMath.sin(this.heading * 2.0f);
            float localZ = this.position.z + 15.0f * FastMath.cos(this.heading * 2.0f);
            // Tilt comes from the height drop 15 units ahead: the slope s gives (s − s³/3)/2π, the
            // first two terms of the arctangent series.
            float diff = this.position.y - Terrain.heightAt(localX, localZ) * Terrain.heightScale;
            float dHeight = diff / 15.0f;
            float tiltAngle = (float)((dHeight - dHeight * dHeight * dHeight / 3.0f) / 6.283185307179586);
            this.model.rotate(tiltAngle, 1.0f, 0.0f, 0.0f);
        }
        if(this.type == 2) {
            // Type 2 meshes are drawn at 0.3 scale and rolled by the rudder.
            this.model.scale(0.3f, 0.3f, 0.3f);
            this.model.rotate(this.rudder, 0.0f, 0.0f, 1.0f);
        }
        this.model.draw();
    }

    /**
     * Used after capture: spins the critter and advances the age that drives drawFade and isDone.
     */
    public final void spinBy(float dt) {
        this.heading -= dt;
        this.age += dt;
    }


    /**
     * Offset from the focus, taken on the first drawFade and then fixed, including the same lift
     * that draw uses.
     */
    private Vec3 offsetFromFocus = null;
    /**
     * The critter orbits the focus at 1.1 per second of age and rises 10 per second. It stays full
     * size until age 2, then shrinks to nothing at age 3; type 2 keeps its 0.3 scale factor.
     */
    public final void drawFade() {
        if(this.offsetFromFocus == null){
            this.offsetFromFocus = new Vec3(position.subtract(WindScene.focusPos));
            this.offsetFromFocus.y += this.type == 2 ? 200.0f : 5.0f;
        }
        this.model.resetTransform();
        this.model.translate(WindScene.focusPos.x,
                WindScene.focusPos.y + 10.0f * this.age,
                WindScene.focusPos.z);
        float fade = 3.0f - this.age;
        if(fade > 1.0f) fade = 1.0f;
        if(fade > 0.001f) {
            this.model.rotate(this.age * 1.1f, 0.0f, 1.0f, 0.0f);
            this.model.translate(offsetFromFocus.x, offsetFromFocus.y, offsetFromFocus.z);
            if(this.type == 2) fade *= 0.3f;
            this.model.scale(fade, fade, fade);
            this.model.rotate(this.heading - 0.25f, 0.0f, -1.0f, 0.0f);
            this.model.draw();
        }
    }


    /**
     * Matches the point where drawFade's scale reaches 0.
     */
    public final boolean isDone() {
        return this.age > 3.0f;
    }


    /**
     * Type 2 critters can't be caught before stage 5; a catch within 90 units adds 50 to the
     * score.
     */
    public final boolean checkCollision() {
        float dist = Vec3.heuristicDistance(position, WindScene.focusPos);
        if(this.type == 2 && WindScene.stage < 5) return false;
        if(dist < 90.0f) {
            GameScreen.score += 50;
            return true;
        }
        return false;
    }


    /**
     * Scans border tiles, leaving out the corners, and records each road tile with the step
     * pointing into the grid, for example row 0 gives (0, 1). It also resets the round-robin
     * cursor.
     */
    public static void buildPathTable() {
        Critter.spawnIndex = 0;
        int size = Terrain.roadFlags.length;
        Vector spawns = new Vector(100);
        for(int i=1; i < size-1; i++){
            if(Terrain.roadFlags[i][0]){
                spawns.addElement(new Integer(i));
                spawns.addElement(new Integer(0));
                spawns.addElement(new Integer(0));
                spawns.addElement(new Integer(1));
            }
            if(Terrain.roadFlags[0][i]){
                spawns.addElement(new Integer(0));
                spawns.addElement(new Integer(i));
                spawns.addElement(new Integer(1));
                spawns.addElement(new Integer(0));
            }
            if(Terrain.roadFlags[i][size-1]){
                spawns.addElement(new Integer(i));
                spawns.addElement(new Integer(size-1));
                spawns.addElement(new Integer(0));
                spawns.addElement(new Integer(-1));
            }
            if(Terrain.roadFlags[size-1][i]){
                spawns.addElement(new Integer(size-1));
                spawns.addElement(new Integer(i));
                spawns.addElement(new Integer(-1));
                spawns.addElement(new Integer(0));
            }
        }
        spawnPoints = new int[spawns.size()];
        for(int i=0; i < spawns.size(); i++) spawnPoints[i] = ((Integer)spawns.elementAt(i)).intValue();
    }


    /**
     * Each element of pathVector must be a float[] of x, z pairs; the loops array is kept as
     * given.
     */
    public static void setPaths(Vector pathVector, boolean[] loops) {
        Critter.pathLoops = loops;
        paths = new float[pathVector.size()][];

        for(int i=0; i < paths.length; ++i){
            paths[i] = (float[])pathVector.elementAt(i);
        }
    }


    private void nextSpawn() {
        // Reads the quadruple at the current cursor and then advances it, wrapping after the last
        // entry.
        int offset = Critter.spawnIndex * 4;
        Critter.spawnIndex++;
        if(Critter.spawnIndex >= spawnPoints.length >> 2) Critter.spawnIndex = 0;
        this.tileCol = spawnPoints[offset++];
        this.tileRow = spawnPoints[offset++];
        this.dirX = spawnPoints[offset++];
        dirY = spawnPoints[offset];
        this.placeAtTile();
    }
}
