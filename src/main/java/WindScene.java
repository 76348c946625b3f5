/*
 * Keeps every piece of state for a segmented whirl that moves over the terrain in static fields.
 * init builds the meshes once and resets the state, and it must run before anything else here.
 * update advances the state in fixed steps, renderFrame draws it, and paintHud draws its level
 * meter. The focus point circles a centre point (cameraPos) at cameraDistance, and a chain of
 * ChainSegment nodes follows it. A wind level, raised by each added pickup or obstacle, is
 * compared with GameTables.thresholds to grow or shrink the chain, and the resulting stage sets
 * speed, orbit radius and rates. Rising triangles, a trail ribbon, gust figures and a target
 * marker are drawn from the same state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class WindScene {
  /**
   * One mesh node per possible chain segment; the seven here match the limit checked in growTrack,
   * so every live segment has a node to draw into.
   */
  public static SceneNode[] segments = new SceneNode[7];
  private static SceneNode[] markers;
  private static SceneNode[] arrows;
  private static SceneNode[] gusts;
  private static Group root;
  public static Vec3 cameraPos;
  public static Vec3 focusPos;
  public static Vec3 drift;
  public static float cameraDistance;
  public static float targetDistance;
  public static float cameraAngle;
  public static float speed;
  public static float heading;
  public static int stage;
  public static int maxStage;
  public static float wreckRate;
  public static float captureRate;
  public static float pulsePhase;
  public static float timeSinceToggle;
  /**
   * First node of the segment chain. When not quiet, step pins its position to focusPos, and
   * ChainSegment.update moves the rest of the chain.
   */
  public static ChainSegment trackHead;
  private static int wobblePhase;
  public static boolean reversed;
  public static Vector pickups;
  public static Vector obstacles;
  /**
   * Per-particle state for 16 slots. A negative distance marks a free slot, the angle is an index
   * into a 1024-step cycle, and the height is the base radius of the particle's circle.
   */
  private static float[] entityDist;
  private static short[] entityAngles;
  private static float[] entityHeights;
  private static short[] quadVertices;
  private static byte[] colorBytes;
  private static VertexArray quadVerts;
  private static VertexArray colorArray;
  private static VertexBuffer quadBuffer;
  private static IndexBuffer quadIndices;
  private static Appearance quadAppearance;
  private static Transform quadTransform;
  /**
   * Trail samples with the newest at index 1. Index 0 is set to the same sample, and updateRibbon
   * reads only its cos and sin. The cos and sin arrays hold the heading at sample time and give
   * the ribbon's cross direction.
   */
  private static Vec3[] trailPoints;
  private static float[] trailCos;
  private static float[] trailSin;
  private static float trailTimer;
  static float trailInterval = 0.3F;
  private static short[] ribbonVertices;
  private static VertexArray ribbonVerts;
  private static VertexBuffer ribbonBuffer;
  private static IndexBuffer ribbonIndices;
  private static Appearance ribbonAppearance;
  private static Transform ribbonTransform;
  /**
   * Time not yet used by fixed steps. update lets it go slightly negative, carrying the overshoot
   * into the next call.
   */
  private static float tickAccumulator;
  public static float windLevel;
  public static int multiplier = 1;
  public static float multiplierTimer;
  public static float multiplierDuration;
  public static float flashTimer;
  public static float speedScale;
  public static float boostTimer;
  public static float spinAngle;
  public static int gustCount;
  public static float gustShield;
  /**
   * releaseTimer and releaseSlots together meter out a burst of particle spawns; see
   * triggerRelease and consumeReleases.
   */
  public static float releaseTimer;
  public static int releaseSlots;
  public static int activeEntities;
  /**
   * Packed 0xRRGGBB integers; initQuads unpacks them into one colour per particle triangle.
   */
  public static final int[] palette = {3945259, 10589577, 8880244, 7367263, 11443338, 11774350, 9403497, 3814955,
      13223356, 12170399, 13416027, 11638863};

  public static void init(Vec3 start) {
    try {
      // Meshes and buffers are built only on the first call; later calls only reset the state
      // below.
      if (gusts == null) {
        initSegments();
        gusts = new SceneNode[6];
        for (int idx = 0; idx < 6; idx++) {
          // Six copies give two stacked nodes for each of up to three gusts; renderFrame reads
          // indices idx*2 and idx*2+1.
          gusts[idx] = Scene3D.findMesh(1, 0, false).copy();
        }
        initMarkers();
        initQuads();
        initRibbon();
      }
      tickAccumulator = 0.0F;
      cameraPos = new Vec3(start);
      focusPos = new Vec3(start);
      drift = new Vec3();
      pickups = new Vector();
      obstacles = new Vector();
      targetDistance = 100.0F;
      cameraDistance = 50.0F;
      speed = 0.4F;
      reversed = false;
      multiplier = 1;
      multiplierTimer = 0.0F;
      flashTimer = 0.0F;
      speedScale = 1.0F;
      boostTimer = 0.0F;
      gustCount = 0;
      windLevel = 0.0F;
      stage = 0;
      maxStage = 5;
      cameraAngle = 1.5707964F;
      heading = 1.5707964F;
      trackHead = new ChainSegment();
      trackHead.position = new Vec3(cameraPos);
      // Adds a second node to the fresh head and derives stage, speed, targetDistance and the
      // rates from the new chain length.
      growTrack();
      for (int idx = 0; idx < 20; idx++) {
        trailPoints[idx] = new Vec3(start);
        trailCos[idx] = 0.0F;
        trailSin[idx] = 0.0F;
      }
      releaseTimer = 0.0F;
      releaseSlots = 0;
      activeEntities = 0;
      // Every particle slot starts free at -10, with a random angle and a base radius between 25
      // and 50.
      for (int idx = 0; idx < 16; idx++) {
        entityDist[idx] = -10.0F;
        entityAngles[idx] = (short)Terrain.randomInt(1024);
        entityHeights[idx] = 25.0F + Terrain.randomFloat() * 25.0F;
      }
    } catch (Throwable error) {
      error.printStackTrace();
    }
  }

  /**
   * Both arrow nodes turn off depth testing, so they draw over scenery; both marker nodes only
   * turn off back-face culling. Index 0 of each pair is used without a null check, and index 1 is
   * checked.
   */
  private static void initMarkers() {
    markers = new SceneNode[2];
    arrows = new SceneNode[2];
    arrows[0] = Scene3D.findMesh(365, 2, false);
    arrows[1] = Scene3D.findMesh(386, 2, false);
    Appearance appearance = new Appearance();
    CompositingMode compositing;
    (compositing = new CompositingMode()).setDepthTestEnable(false);
    appearance.setCompositingMode(compositing);
    PolygonMode arrowMode;
    (arrowMode = new PolygonMode()).setCulling(PolygonMode.CULL_NONE);
    appearance.setPolygonMode(arrowMode);
    arrows[0].mesh.setAppearance(0, appearance);
    if (arrows[1] != null) {
      arrows[1].mesh.setAppearance(0, appearance);
    }
    markers[0] = Scene3D.findMesh(352, 2, false);
    markers[1] = Scene3D.findMesh(385, 2, false);
    Appearance markerAppearance = new Appearance();
    PolygonMode markerMode;
    (markerMode = new PolygonMode()).setCulling(PolygonMode.CULL_NONE);
    markerAppearance.setPolygonMode(markerMode);
    markers[0].mesh.setAppearance(0, markerAppearance);
    if (markers[1] != null) {
      markers[1].mesh.setAppearance(0, markerAppearance);
    }
  }

  /**
   * Sets up 16 independent triangles: 48 vertices of three shorts for positions, filled each frame
   * by updateQuads, and 48 byte colours fixed here.
   */
  private static void initQuads() {
    entityDist = new float[16];
    entityAngles = new short[16];
    entityHeights = new float[16];
    quadVertices = new short[144];
    colorBytes = new byte[144];
    int[] stripLengths = new int[16];

    // Each step of 9 bytes colours one triangle's three vertices alike. The palette index wraps,
    // so triangle 12 reuses palette[0].
    for (int idx = 0; idx < colorBytes.length; idx += 9) {
      int color;
      byte red = (byte)((color = palette[idx / 9 % palette.length]) >> 16 & 0xFF);
      byte green = (byte)(color >> 8 & 0xFF);
      byte blue = (byte)(color >> 0 & 0xFF);
      colorBytes[idx + 0] = red;
      colorBytes[idx + 1] = green;
      colorBytes[idx + 2] = blue;
      colorBytes[idx + 0 + 3] = red;
      colorBytes[idx + 1 + 3] = green;
      colorBytes[idx + 2 + 3] = blue;
      colorBytes[idx + 0 + 6] = red;
      colorBytes[idx + 1 + 6] = green;
      colorBytes[idx + 2 + 6] = blue;
    }

    // Sixteen strips of length 3 make each strip a single separate triangle over consecutive
    // vertices.
    for (int idx = 0; idx < 16; idx++) {
      stripLengths[idx] = 3;
    }

    quadIndices = new TriangleStripArray(0, stripLengths);
    quadBuffer = new VertexBuffer();
    quadVerts = new VertexArray(quadVertices.length / 3, 3, 2);
    colorArray = new VertexArray(colorBytes.length / 3, 3, 1);
    colorArray.set(0, colorBytes.length / 3, colorBytes);
    quadBuffer.setColors(colorArray);
    quadAppearance = new Appearance();
    PolygonMode quadMode = new PolygonMode();
    quadMode.setCulling(PolygonMode.CULL_NONE);
    quadAppearance.setPolygonMode(quadMode);
    quadTransform = new Transform();
    quadTransform.setIdentity();
  }

  /**
   * The ribbon is one 40-vertex strip: 20 trail points, each split into a left and a right vertex,
   * drawn in one default colour.
   */
  private static void initRibbon() {
    trailInterval = 0.20833333F;
    // The timer starts full, so the first trail sample is taken one interval after init.
    trailTimer = trailInterval;
    trailPoints = new Vec3[20];
    trailCos = new float[20];
    trailSin = new float[20];
    ribbonVertices = new short[120];
    ribbonIndices = new TriangleStripArray(0, new int[]{40});
    ribbonBuffer = new VertexBuffer();
    ribbonBuffer.setDefaultColor(15591363);
    ribbonVerts = new VertexArray(ribbonVertices.length / 3, 3, 2);
    ribbonAppearance = new Appearance();
    PolygonMode mode;
    (mode = new PolygonMode()).setCulling(PolygonMode.CULL_NONE);
    ribbonAppearance.setPolygonMode(mode);
    ribbonTransform = new Transform();
    ribbonTransform.setIdentity();
  }

  /**
   * segments[0] uses a different mesh from the other six; renderSegments fills the slots from the
   * tail, so the tail gets that mesh.
   */
  private static void initSegments() {
    segments[0] = Scene3D.findMesh(2, 0, false).copy();

    for (int idx = 1; idx < segments.length; idx++) {
      segments[idx] = Scene3D.findMesh(1, 0, false).copy();
    }

    root = new Group();
    for (int idx = 0; idx < segments.length; idx++) {
      root.addChild(segments[idx].mesh);
    }
  }

  /**
   * Extends the chain by one, up to seven nodes. If a node is still retracting, that retraction is
   * cancelled instead of adding a new node.
   */
  private static void growTrack() {
    ChainSegment node;
    if ((node = trackHead).chainLength() < 7) {
      for (; node.child != null && !node.retracting; node = node.child) {

      }

      if (node.retracting) {
        node.retracting = false;
      } else {
        node.child = new ChainSegment(node);
      }

      // Stage is the chain length minus two, capped at 5. For example, stage 0 gives speed 0.6 and
      // targetDistance 60, and stage 5 gives speed 0.7, targetDistance 135, wreckRate 2.1 and
      // captureRate 1.2.
      stage = Math.min(trackHead.chainLength() - 2, 5);
      speed = 0.6F + 0.02F * stage;
      targetDistance = 60.0F + 15.0F * stage;
      wreckRate = 0.6F + 0.3F * stage;
      captureRate = 0.2F + 0.2F * stage;
    }
  }

  /**
   * Marks the last node that is not already retracting as retracting, and never the head. Nothing
   * happens at two nodes or fewer.
   */
  private static void shrinkTrack() {
    ChainSegment node;
    if ((node = trackHead).chainLength() > 2) {
      for (; node.child != null && !node.child.retracting; node = node.child) {

      }

      // When the head has no non-retracting child, only the stage and rates are recomputed.
      if (node != trackHead) {
        node.retracting = true;
      }

      stage = Math.max(trackHead.chainLength() - 2, 0);
      speed = 0.6F + 0.02F * stage;
      targetDistance = 60.0F + 15.0F * stage;
      wreckRate = 0.6F + 0.3F * stage;
      captureRate = 0.2F + 0.2F * stage;
    }
  }

  /**
   * Fast-forwards growth: wind is held at the next stage's threshold, and quiet updates skip orbit
   * motion and trail sampling. Each 0.01 s call runs a fixed step only when the accumulator has
   * turned positive.
   */
  public static void simulateSteps(int count) {
    maxStage = 5;

    for (int idx = 0; idx < count; idx++) {
      windLevel = (stage + 1 < GameTables.thresholds.length ? (float)GameTables.thresholds[stage + 1] : GameTables.thresholds[GameTables.thresholds.length - 1]);
      update(0.01F, true);
    }
  }

  /**
   * Holding the mapped 5 key reverses the orbit. Event code 0 turns reversal on and 1 turns it
   * off; other events are ignored.
   */
  public static void handleKey(int keyCode, int event) {
    if (Assets.mapKey(keyCode) == Canvas.KEY_NUM5) {
      if (event == 0) {
        setReversed(true);
        return;
      }

      if (event == 1) {
        setReversed(false);
      }
    }
  }

  /**
   * Moves the centre to the far side of the orbit at twice the radius and turns the angle by pi.
   * The focus point stays at the same x and z, so only the direction of travel changes. The
   * centre's height is reset to 0.
   */
  public static void setReversed(boolean value) {
    if (reversed != value) {
      reversed = value;
      if (reversed) {
        float x = cameraPos.x + (float)Math.cos(cameraAngle) * cameraDistance * 2.0F;
        float z = cameraPos.z + (float)Math.sin(cameraAngle) * cameraDistance * 2.0F;
        cameraPos.set(x, 0.0F, z);
        cameraAngle = (float)(cameraAngle + 3.141592653589793);
        timeSinceToggle = 0.0F;
      } else {
        float x = cameraPos.x + (float)Math.cos(cameraAngle) * cameraDistance * 2.0F;
        float z = cameraPos.z + (float)Math.sin(cameraAngle) * cameraDistance * 2.0F;
        cameraPos.set(x, 0.0F, z);
        cameraAngle = (float)(cameraAngle + 3.141592653589793);
        timeSinceToggle = 0.0F;
      }
    }
  }

  /**
   * Radius added along the particle's climb, scaled by stage. At stage 2, t=0 gives 46, t=0.5
   * gives 7.875 and t=1 gives 40, so the circle is wide at both ends and narrow in the middle.
   */
  private static float easeCurve(float t) {
    return (1.0F - t) * (1.0F - t) * (1.0F - t) * (1.0F - t) * (23 * stage) + t * t * t * (20 * stage);
  }

  /**
   * Turns a normalized height into angle steps per frame. The input is clamped to 0.4..0.6, so
   * with dt 0.033 a particle turns by 21 to 32 of the 1024 steps.
   */
  private static short scaledStep(float value, float scale) {
    return (short)(Math.min(Math.max(value, 0.4F), 0.6F) * 1629.0F * scale);
  }

  /**
   * Fraction of the full climb height stage*62, clamped to 0..1.
   */
  private static float normalizeDistance(float value) {
    return Math.max(Math.min(value / (stage * 62.0F), 1.0F), 0.0F);
  }

  public static void update(float dt, boolean quiet) {
    try {
      tickAccumulator += dt;

      // Advance the simulation in fixed 0.033 s steps
      while (tickAccumulator > 0.0F) {
        step(0.033F, quiet);
        // The loop runs while time remains, so the accumulator ends in (-0.033, 0]. For example,
        // dt 0.05 runs two steps and leaves -0.016 for the next call.
        tickAccumulator -= 0.033F;
      }

      // Push the camera back inside the world borders
      if (cameraPos.x < 200.0F) {
        // The push is proportional to the depth inside the 200-unit margin. At x=150 with dt 0.05,
        // x grows by 50*0.075 = 3.75.
        cameraPos.x += (200.0F - cameraPos.x) * dt * 1.5F;
      }

      if (cameraPos.z < 200.0F) {
        cameraPos.z += (200.0F - cameraPos.z) * dt * 1.5F;
      }

      if (cameraPos.x > Terrain.worldSize - 200.0F) {
        cameraPos.x -= (200.0F - (Terrain.worldSize - cameraPos.x)) * dt * 1.5F;
      }

      if (cameraPos.z > Terrain.worldSize - 200.0F) {
        cameraPos.z -= (200.0F - (Terrain.worldSize - cameraPos.z)) * dt * 1.5F;
      }

      timeSinceToggle += dt;
      // Drift gathers a vector perpendicular to the heading at 0.5 per second, and its length is
      // kept at or below 1.
      drift = drift.add(new Vec3((float)Math.cos(heading + 1.5707963267948966), 0.0F, (float)Math.sin(heading + 1.5707963267948966)).scale(dt * 0.5F));
      if (drift.length() > 1.0F) {
        drift.normalize();
      }

      if (windLevel < 0.0F) {
        windLevel = 0.0F;
      }

      if (windLevel > GameTables.thresholds[5]) {
        windLevel = GameTables.thresholds[5];
      }

      // Wind is capped by both the top threshold and the threshold of maxStage, so the chain
      // cannot be driven past the allowed stage.
      windLevel = Math.min(windLevel, GameTables.thresholds[maxStage]);
      int lower = stage > 0 ? GameTables.thresholds[stage - 1] : 0;
      int upper = GameTables.thresholds[stage];

      // At most one shrink and one grow happen per update, so a large jump in wind changes the
      // stage over several calls.
      if (windLevel < lower && stage > 0) {
        shrinkTrack();
      }

      if (windLevel >= upper && stage <= maxStage) {
        growTrack();
      }

      for (int idx = 0; idx < pickups.size(); idx++) {
        Enemy pickup;
        if ((pickup = (Enemy)pickups.elementAt(idx)) != null) {
          pickup.update(dt);
          if (pickup.isGone()) {
            pickups.removeElement(pickup);
            // Stepping back keeps the loop on the element that slid into the removed slot.
            idx--;
            // Checked after each removal, as a pickup leaving may finish the level.
            Terrain.checkLevelComplete();
          }
        }
      }

      for (int idx = 0; idx < obstacles.size(); idx++) {
        Critter obstacle;
        if ((obstacle = (Critter)obstacles.elementAt(idx)) != null) {
          obstacle.spinBy(dt);
          if (obstacle.isDone()) {
            obstacles.removeElementAt(idx);
            idx--;
          }
        }
      }

      // Timers, speed boost and gusts are only advanced in mode 1.
      if (GameScreen.mode == 1) {
        multiplierTimer -= dt;
        if (multiplierTimer < 0.0F) {
          multiplier = 1;
          multiplierTimer = 0.0F;
        }

        if (flashTimer > 0.0F) {
          flashTimer -= dt;
        }

        if (boostTimer > 0.0F) {
          boostTimer -= dt;
          speedScale += dt * 0.3F;
        } else {
          speedScale -= dt * 0.3F;
        }

        // speedScale ramps by 0.3 per second within 1..1.5, so a full boost builds over about 1.7
        // s and fades at the same rate.
        speedScale = Math.max(speedScale, 1.0F);
        speedScale = Math.min(speedScale, 1.5F);
        spinAngle += dt * 2.0F;
        // Capping at three keeps renderFrame's gusts[idx*2+1] within the six nodes.
        gustCount = Math.min(gustCount, 3);
      }
    } catch (Exception e) {
      ;
    }
  }

  /**
   * Starts a one-second burst of five particle spawns.
   */
  public static void triggerRelease() {
    releaseTimer = 1.0F;
    releaseSlots = 5;
  }

  /**
   * Returns how many spawns became due this step. With dt 0.033, the timer falls to 0.967, so
   * remaining is 4 and one is released; one follows about every 0.2 s. When the timer goes
   * negative, the cast gives 0 and any leftover slots are released.
   */
  private static int consumeReleases(float dt) {
    int released = 0;
    if (releaseTimer > 0.0F) {
      releaseTimer -= dt;
      int remaining = (int) (releaseTimer * 5.0F);
      released = releaseSlots - remaining;
      releaseSlots = remaining;
    }
    return released;
  }

  private static void step(float dt, boolean quiet) {
    try {
      // Angular step of the orbit. At stage 0 with speedScale 1 and dt 0.033, it is about 0.062
      // rad. Heading turns by the same amount, so it keeps a fixed offset from the orbit angle.
      float advance = dt * 3.1415927F * speed * speedScale;
      wobblePhase = (int) (wobblePhase + dt * 500.0F);
      if (!quiet) {
        if (reversed) advance *= -1.0F;
        cameraAngle += advance;
        heading += advance;
        // The focus lies on the orbit circle around cameraPos, raised 10 above the terrain height
        // there.
        float x1 = cameraPos.x + (float) Math.cos(cameraAngle) * cameraDistance;
        float z1 = cameraPos.z + (float) Math.sin(cameraAngle) * cameraDistance;
        focusPos.set(x1, Terrain.heightAt(x1, z1) * Terrain.heightScale + 10.0F, z1);
        trackHead.position.set(focusPos.x, focusPos.y, focusPos.z);
      }

      trackHead.update(dt, wobblePhase);

      // The radius eases toward targetDistance at 20 units per second, which is 0.66 per step, and
      // clamps so it never overshoots.
      if (cameraDistance < targetDistance) {
        cameraDistance += dt * 20.0F;

        if (cameraDistance > targetDistance) {
          cameraDistance = targetDistance;
        }
      }

      if (cameraDistance > targetDistance) {
        cameraDistance -= dt * 20.0F;

        if (cameraDistance < targetDistance) {
          cameraDistance = targetDistance;
        }
      }

      int consumed = consumeReleases(dt);
      for (int idx = 0; idx < 16; idx++) {
        if (entityDist[idx] > 0.0F) {
          entityDist[idx] += dt * 80.0F;
          entityAngles[idx] = (short) (entityAngles[idx] + scaledStep(normalizeDistance(entityDist[idx]), dt));
        }
        // Particles past the climb height are freed. At stage 0 the limit is 0, so any moving
        // particle is freed at once.
        if (entityDist[idx] > stage * 62.0F) {
          entityDist[idx] = -10.0F;
        }

        // Each due spawn fills one free slot with a distance in 0..10, a random angle and a base
        // radius in 0..25, lower than the 25..50 set by init.
        if (consumed > 0 && entityDist[idx] < 0.0F) {
          entityDist[idx] = Terrain.randomFloat() * 10.0F;
          entityAngles[idx] = (short) Terrain.randomInt(1024);
          entityHeights[idx] = Terrain.randomFloat() * 25.0F;
          consumed--;
        }
      }

      if (!quiet) {
        trailTimer -= dt * speedScale;
        if (trailTimer <= 0.0F) {
          trailTimer = trailInterval;
          // Shifts samples one place toward the tail, dropping the oldest, before the new one is
          // written at 0 and 1.
          for (int idx = 19; idx > 1; idx--) {
            trailPoints[idx] = trailPoints[idx - 1];
            trailCos[idx] = trailCos[idx - 1];
            trailSin[idx] = trailSin[idx - 1];
          }
          // The sample sits 15 above the focus, the same height updateRibbon uses for the live
          // front pair.
          trailPoints[0] = trailPoints[1] = new Vec3(focusPos.x, focusPos.y + 15.0F, focusPos.z);
          trailCos[0] = trailCos[1] = (float) Math.cos(heading);
          trailSin[0] = trailSin[1] = (float) Math.sin(heading);
        }
      }

      // Wraps every 2 s; renderMarker uses it for bobbing and spin.
      pulsePhase += dt * 0.5F;
      if (pulsePhase > 1.0F) {
        pulsePhase -= 1.0F;
      }
    } catch (Exception e) {
    }
  }

  public static void addPickup(Enemy pickup) {
    if (pickup != null) {
      pickups.addElement(pickup);
      // Each pickup raises wind by 7. In mode 0, category 0 pickups are also queued in
      // CityGame.pendingBuildings.
      windLevel += 7.0F;
      if (pickup.category == 0 && GameScreen.mode == 0) {
        CityGame.pendingBuildings.addElement(pickup);
      }
    }

  }

  public static void addObstacle(Critter obstacle) {
    if (obstacle != null) {
      obstacles.addElement(obstacle);
      // Obstacles raise wind by the same 7 as pickups.
      windLevel += 7.0F;
    }

  }

  /**
   * Rebuilds the ribbon strip: pair 0 follows the live focus, pairs 1..18 follow stored samples,
   * and pair 19 is a single point at the tail.
   */
  private static void updateRibbon() {
    try {
      for (int idx = 0; idx < 20; idx++) {
        int v = (idx * 3 * 2);
        // The half width narrows toward the tail but is capped at 5. Index 0 would give 7.5 and is
        // capped, index 10 gives 3.75, and index 18 gives 0.75.
        float halfWidth = Math.min((1.0F - idx / 20.0F) * 15.0F * 0.5F, 5.0F);

        if (idx == 0) {
          ribbonVertices[v + 0] = (short)(focusPos.x + trailCos[0] * halfWidth);
          ribbonVertices[v + 1] = (short)(focusPos.y + 15.0F);
          ribbonVertices[v + 2] = (short)(focusPos.z + trailSin[0] * halfWidth);
          ribbonVertices[v + 3] = (short)(focusPos.x - trailCos[0] * halfWidth);
          ribbonVertices[v + 4] = (short)(focusPos.y + 15.0F);
          ribbonVertices[v + 5] = (short)(focusPos.z - trailSin[0] * halfWidth);
        } else if (idx < 19) {
          ribbonVertices[v + 0] = (short)(trailPoints[idx].x + trailCos[idx] * halfWidth);
          ribbonVertices[v + 1] = (short)trailPoints[idx].y;
          ribbonVertices[v + 2] = (short)(trailPoints[idx].z + trailSin[idx] * halfWidth);
          ribbonVertices[v + 3] = (short)(trailPoints[idx].x - trailCos[idx] * halfWidth);
          ribbonVertices[v + 4] = (short)trailPoints[idx].y;
          ribbonVertices[v + 5] = (short)(trailPoints[idx].z - trailSin[idx] * halfWidth);
        } else {
          // t is the share of the sampling interval still to run, so the tail point blends between
          // the last two samples instead of jumping when samples shift.
          float t = trailTimer / trailInterval;
          Vec3 lerped = Vec3.lerp(trailPoints[idx - 1], trailPoints[idx], t);
          ribbonVertices[v + 0] = (short)lerped.x;
          ribbonVertices[v + 1] = (short)lerped.y;
          ribbonVertices[v + 2] = (short)lerped.z;
          ribbonVertices[v + 3] = (short)lerped.x;
          ribbonVertices[v + 4] = (short)lerped.y;
          ribbonVertices[v + 5] = (short)lerped.z;
        }
      }

      ribbonVerts.set(0, ribbonVertices.length / 3, ribbonVertices);
      ribbonBuffer.setPositions(ribbonVerts, 1.0F, null);
    } catch (Exception e) {
      ;
    }

  }

  /**
   * Walks child links to the last node, including any still retracting.
   */
  private static ChainSegment findTail() {
    ChainSegment tail;
    for (tail = trackHead; tail.child != null; tail = tail.child) {

    }
    return tail;
  }

  /**
   * Rebuilds particle triangles in coordinates relative to focusPos. Each particle rises with its
   * distance and sits on a circle whose radius follows easeCurve, and its centre leans from the
   * head toward the tail as it climbs.
   */
  private static void updateQuads() {
    try {
      float heightStep = stage / 5.0F;
      ChainSegment tail;
      float dx = (tail = findTail()).position.x - trackHead.position.x;
      float dz = tail.position.z - trackHead.position.z;
      activeEntities = 0;

      for (int idx = 0; idx < 16; idx++) {
        int v = (idx * 3 * 3);
        float dist;
        if ((dist = entityDist[idx]) > 0.0F) {
          activeEntities++;
          short y = (short)dist;
          float norm = normalizeDistance(dist);
          // The 256 offset is a quarter of the 1024-step cycle, so the two lookups give
          // perpendicular components of one direction.
          float dirX = FastMath.cosineTable[entityAngles[idx] & 1023] / 1024.0F;
          float dirZ = FastMath.cosineTable[entityAngles[idx] + 256 & 1023] / 1024.0F;
          float radius = entityHeights[idx] + easeCurve(norm);
          // The lean is a share of the head-to-tail offset: halfway up, the centre is shifted half
          // the way toward the tail.
          short offsetX = (short)(norm * dx);
          short offsetZ = (short)(norm * dz);
          // The first two vertices lie along the radius, 20*heightStep apart, and the third sticks
          // out 30 units sideways, giving a flat flake.
          quadVertices[v + 0] = (short)(dirX * (radius + 10.0F * heightStep) + offsetX);
          quadVertices[v + 1] = y;
          quadVertices[v + 2] = (short)(dirZ * (radius + 10.0F * heightStep) + offsetZ);
          quadVertices[v + 3] = (short)(dirX * (radius - 10.0F * heightStep) + offsetX);
          quadVertices[v + 4] = y;
          quadVertices[v + 5] = (short)(dirZ * (radius - 10.0F * heightStep) + offsetZ);
          quadVertices[v + 6] = (short)(dirX * radius + dirZ * 30.0F + offsetX);
          quadVertices[v + 7] = y;
          quadVertices[v + 8] = (short)(dirZ * radius - dirX * 30.0F + offsetZ);
        } else {
          // Two vertices set to the origin make the triangle degenerate, so free slots draw
          // nothing visible.
          for (int k = 0; k < 6; k++) {
            quadVertices[v + k] = 0;
          }
        }
      }

      quadVerts.set(0, quadVertices.length / 3, quadVertices);
      quadBuffer.setPositions(quadVerts, 1.0F, null);
      quadTransform.setIdentity();
      // Only the translation changes; the vertices already carry the particle offsets.
      quadTransform.postTranslate(focusPos.x, focusPos.y, focusPos.z);
    } catch (Exception e) {
      ;
    }
  }

  /**
   * Fills segment nodes from the tail up through parent links and hides nodes beyond the chain's
   * length, then draws the whole group in one call.
   */
  private static void renderSegments() {
    try {
      if (!DCWind3D.tornadoVisible) {
        return;
      }

      ChainSegment node = findTail();

      for (int idx = 0; idx < segments.length; idx++) {
        if (node != null) {
          segments[idx].show();
          node.render(segments[idx]);
          node = node.parent;
        } else {
          segments[idx].hide();
        }
      }

      Scene3D.getGraphics3D().render(root, null);
    } catch (Exception e) {
      ;
    }
  }

  public static void renderFrame() {
    try {
      // While flashTimer runs, the chain shows only in the second half of each 300 ms cycle. For
      // example, 0.25 s gives 250 and is shown, while 0.4 s gives 100 and is hidden.
      if (flashTimer <= 0.0F || flashTimer * 1000.0F % 300.0F > 150.0F) {
        renderSegments();
      }

      for (int idx = 0; idx < pickups.size(); idx++) {
        Enemy pickup;
        if ((pickup = (Enemy)pickups.elementAt(idx)) != null) {
          pickup.render();
        }
      }

      for (int idx = 0; idx < obstacles.size(); idx++) {
        Critter obstacle;
        if ((obstacle = (Critter)obstacles.elementAt(idx)) != null) {
          obstacle.drawFade();
        }
      }

      if (gustCount > 0 && GameScreen.mode == 1) {
        // Gusts are spaced evenly on a circle of radius 120 around the focus, and the whole ring
        // turns with spinAngle.
        float slice = 6.2831855F / gustCount;

        for (int idx = 0; idx < gustCount; idx++) {
          float angle = spinAngle + slice * idx;
          float gx = focusPos.x + (float) Math.cos(angle) * 120.0F;
          float gz = focusPos.z + (float) Math.sin(angle) * 120.0F;
          float gy = Terrain.heightAt(gx, gz) * Terrain.heightScale;
          gusts[idx * 2 + 0].resetTransform();
          gusts[idx * 2 + 0].translate(gx, gy, gz);
          gusts[idx * 2 + 0].rotate(spinAngle * 1.5F, 0.0F, 1.0F, 0.0F);
          gusts[idx * 2 + 0].scale(0.25F, 0.5F, 0.25F);
          gusts[idx * 2 + 0].draw();
          // The second node of each pair sits 30 higher and is scaled slightly larger.
          gusts[idx * 2 + 1].resetTransform();
          gusts[idx * 2 + 1].translate(gx, gy + 30.0F, gz);
          gusts[idx * 2 + 1].rotate(spinAngle * 1.5F, 0.0F, 1.0F, 0.0F);
          gusts[idx * 2 + 1].scale(0.3F, 0.6F, 0.3F);
          gusts[idx * 2 + 1].draw();
        }
      }

      renderQuads();
      renderRibbon();
      renderMarker();
    } catch (Exception e) {
      ;
    }

  }

  /**
   * Skipped in mode 4; the strip is rebuilt just before drawing, so it matches the current focus.
   */
  private static void renderRibbon() {
    if (GameScreen.mode == 4) {
      return;
    }
    try {
      updateRibbon();
      Scene3D.getGraphics3D().render(ribbonBuffer, ribbonIndices, ribbonAppearance, ribbonTransform);
    } catch (Exception e) {
      ;
    }

  }

  /**
   * Points to the nearest unfinished category 0 enemy across all grid cells, limited to
   * CityGame.chosenType in mode 0.
   */
  private static void renderMarker() {
    if (GameScreen.mode == 4) {
      return;
    }
    try {
      float nearest = 100000.0F;
      Enemy target = null;
      for (int idx = 0; idx < Terrain.gridSize; idx++) {
        for (int idy = 0; idy < Terrain.gridSize; idy++) {
          for (int idz = 0; idz < Terrain.cells[idy][idx].enemies.size(); idz++) {
            Enemy candidate = (Enemy)Terrain.cells[idy][idx].enemies.elementAt(idz);
            if ((GameScreen.mode != 0 || candidate.subtype == CityGame.chosenType) && candidate.category == 0 && !candidate.done && candidate.distanceToPlayer < nearest) {
              nearest = candidate.distanceToPlayer;
              target = candidate;
            }
          }
        }
      }

      if (target != null) {
        // The bonus level uses the second marker and arrow pair.
        int slot = GameScreen.isBonusLevel() ? 1 : 0;
        // A far target gets a marker 250 units from the focus in its direction. The atan2Approx
        // result is scaled by 2*pi, so the code treats it as a fraction of a turn, and sin and cos
        // match its (dx, dz) argument order.
        if (nearest > 300.0F) {
          float bearing = FastMath.atan2Approx(target.position.x - focusPos.x, target.position.z - focusPos.z);
          float angle = bearing * 3.1415927F * 2.0F;
          float mx    = focusPos.x + (float) Math.sin(angle) * 250.0F;
          float mz    = focusPos.z + (float) Math.cos(angle) * 250.0F;
          markers[slot].resetTransform();
          markers[slot].translate(mx, Terrain.heightAt(mx, mz) * Terrain.heightScale + 40.0F, mz);
          markers[slot].rotate(bearing + 0.5F, 0.0F, 1.0F, 0.0F);
          markers[slot].scale(0.4F, 0.4F, 0.4F);
        } else {
          markers[slot].resetTransform();
          // A near target gets a marker hovering above its building height plus 100, bobbing by 30
          // over each pulse cycle.
          markers[slot].translate(target.position.x, target.position.y + GameTables.buildingHeights[target.category] + 100.0F + (float)Math.cos(pulsePhase * 3.141592653589793 * 2.0) * 30.0F, target.position.z);
          markers[slot].rotate(pulsePhase, 0.0F, 1.0F, 0.0F);
          markers[slot].rotate(-0.25F, 1.0F, 0.0F, 0.0F);
          markers[slot].scale(0.5F, 0.5F, 0.5F);
        }

        markers[slot].draw();
        // The arrow reuses the marker's transform, so both draw at the same place.
        markers[slot].copyTransformTo(arrows[slot]);
        arrows[slot].draw();
      }
    } catch (Exception e) {
      ;
    }

  }

  /**
   * The triangles are rebuilt every frame, but the draw call is skipped when no slot is active.
   */
  private static void renderQuads() {
    try {
      updateQuads();
      if (activeEntities > 0) {
        Scene3D.getGraphics3D().render(quadBuffer, quadIndices, quadAppearance, quadTransform);
      }
    } catch (Exception e) {
      ;
    }

  }

  /**
   * Draws eight stacked bars in the top right, widest at the top, and only outside mode 1. Bar idx
   * has width 8+4*idx and stands for stage idx-2, so the lowest two bars are always filled.
   */
  public static void paintHud(Graphics graphics) {
    if (GameScreen.mode != 1) {
      int width = Assets.screenWidth();

      for (int idx = 0; idx < 8; idx++) {
        // With width 40-(8-idx)*4, the bars are 8 wide at idx 0 and 36 wide at idx 7, each centred
        // 25 px from the right edge.
        int barWidth = 40 - (8 - idx) * 4;
        int barX = width - 5 - 20 - (barWidth >> 1);
        int barY = 5 + (7 - idx) * 4;
        int level;
        // A white background is drawn only for bars up to maxStage.
        if ((level = idx - 2) <= maxStage) {
          graphics.setColor(16777215);
          graphics.fillRect(barX, barY, barWidth, 4);
        }

        // Stages below the current one are filled in full, the current stage is filled in part,
        // and stages above stay empty.
        if (idx >= 2 && stage <= level) {
          if (stage == level) {
            int lo = stage > 0 ? GameTables.thresholds[stage - 1] : 0;
            int span = GameTables.thresholds[stage] - lo;
            // The fill is the wind's share of the current stage's span. With thresholds 100 and
            // 200, wind 150 and a 20-px bar, it is 10 px.
            int fill = (int)((windLevel - lo) * barWidth / span);
            graphics.setColor(3120830);
            graphics.fillRect(barX, barY, fill, 4);
          }
        } else {
          graphics.setColor(3120830);
          graphics.fillRect(barX, barY, barWidth, 4);
        }

        graphics.setColor(0);
        graphics.drawRect(barX, barY, barWidth, 4);
      }

    }
  }
}
