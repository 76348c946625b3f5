/*
 * Simulates and draws one hovering creature that chases the focus point over the terrain, turns
 * away on a random heading once within range, and drops an object that falls, lands and grows into
 * a sphere that drains the gust shield or the wind level. While the flash timer runs, a nearby
 * creature is captured; it then slides to the focus point as its energy drains, and respawns. Each
 * frame, update must run before render, which reads the state update leaves. All instances share
 * five static scene nodes, built on the first construction; render re-poses them for each instance
 * before drawing the group.
 */
import java.util.Vector;

import javax.microedition.m3g.Group;

public final class Fish {

	public Vec3 position;
	public Vec3 renderPos;
	public Vec3 velocity;
	public Vec3 steering;
	public Vec3 retreatPoint;

	/**
	 * state picks the steering goal, while renderState drives the dropped object; capture sets
	 * state to 2 without touching renderState, and renderState 3 draws nothing until a flee ends
	 * and resets it to 0.
	 */
	public int state;               // 0=approaching, 1=fleeing, 2=captured
	public int renderState;         // 0=carried, 1=dropping, 2=expanding, 3=done
	/**
	 * Counts down by deltaTime from 5, except during a flyover; the creature does not move until
	 * it reaches zero.
	 */
	public float cooldown;
	public boolean wingFlip;
	/**
	 * Starts at 250; getRenderHeight uses it as the hover height above the terrain, and while
	 * captured its ratio to 250 gives scaleFactor.
	 */
	public float energy;
	public float fallSpeed;
	public float deathScale;
	public float scaleFactor;
	public float bobPhase;
	public float distanceToPlayer;

	// Fish body parts (shared static nodes)
	public static SceneNode bodyNode;      // mesh 353, group 2
	public static SceneNode wingNode;      // mesh 354, group 2
	public static SceneNode tailNode;      // mesh 355, group 2
	public static SceneNode headNode;      // mesh 356, group 2
	public static SceneNode finNode;       // mesh 357, group 2
	/**
	 * Holds the body, wing, tail and fin meshes but not the head, which render draws on its own at
	 * deathScale.
	 */
	public static Group modelGroup;

	/**
	 * The wing alternates between 0 and 1/(3*2) = 1/6 turn, which is 60 degrees.
	 */
	private static int mirrorPeriod = 3;

	// Constructor from Vec3
	public Fish(Vec3 start) {
		this.position = new Vec3(start);
		this.renderPos = new Vec3(start);
		this.velocity = new Vec3();
		this.steering = new Vec3();
		this.retreatPoint = new Vec3();
		this.energy = 250.0F;
		this.state = 0;
		this.renderState = 0;
		this.scaleFactor = 1.0F;
		this.cooldown = 5.0F;
		this.position.y = Terrain.heightAt(this.position.x, this.position.z) * Terrain.heightScale;

		// Initialize fish body parts
		if (bodyNode == null) {
			bodyNode = Scene3D.findMesh(353, 2, false).copy();
		}
		if (wingNode == null) {
			wingNode = Scene3D.findMesh(354, 2, false).copy();
		}
		if (tailNode == null) {
			tailNode = Scene3D.findMesh(355, 2, false).copy();
		}
		if (headNode == null) {
			headNode = Scene3D.findMesh(356, 2, false).copy();
		}
		if (finNode == null) {
			finNode = Scene3D.findMesh(357, 2, false).copy();
		}
		if (modelGroup == null) {
			modelGroup = new Group();
			modelGroup.addChild(Fish.bodyNode.mesh);
			modelGroup.addChild(Fish.wingNode.mesh);
			modelGroup.addChild(Fish.tailNode.mesh);
			modelGroup.addChild(Fish.finNode.mesh);
		}
	}

	public final void update(float deltaTime, Vector allFish) {
		// Animate bob
		bobPhase += deltaTime;
		if (bobPhase > Fish.TWO_PI) {
			bobPhase -= Fish.TWO_PI;
		}

		// Calculate distance to player
		distanceToPlayer = Vec3.heuristicDistance(position, WindScene.focusPos);

		// Show message 23 when near in mode 1
		if (GameScreen.mode == 1 && distanceToPlayer < Fish.TANK_RADIUS) {
			CityGame.showTip(23);
		}

		// Decrement cooldown
		if (!GameScreen.flyoverActive && cooldown > 0.0F) {
			cooldown -= deltaTime;
		}

		// State: approaching
		if (state == 0) {
			// The creature chases only while no flash runs; during a flash, the block after this
			// switch sets steering instead.
			if (WindScene.flashTimer <= 0.0F) {
				steering = WindScene.focusPos.subtract(position);
				if (distanceToPlayer < Fish.PLAYER_NEAR_DIST) {
					state = 1;
					renderState = 1;
					// nextRandom() % 2000 lies in -1999..1999 because Java's remainder keeps the
					// dividend's sign, so each component lies between about -3 and 1; for example
					// 1500 gives 0.5 and -500 gives -1.5. The normalized XZ direction, scaled to
					// 10000, sets a target 10000 units from the origin.
					retreatPoint.x = (float) (FastMath.nextRandom() % Fish.RANDOM_MOD) / 1000.0F - 1.0F;
					retreatPoint.y = 0.0F;
					retreatPoint.z = (float) (FastMath.nextRandom() % Fish.RANDOM_MOD) / 1000.0F - 1.0F;
					retreatPoint.normalize();
					retreatPoint = retreatPoint.scale(10000.0F);
				}
			}
		} else if (state == 1) {
			// State: fleeing
			steering = retreatPoint.subtract(position);
			// Fleeing ends once the creature is more than 800 units past any world edge; it then
			// returns to the chase and the drop cycle restarts.
			if (position.x < Fish.WORLD_MIN || position.z < Fish.WORLD_MIN
				|| position.x > Terrain.worldSize + Fish.BOUNDARY_OFFSET
				|| position.z > Terrain.worldSize + Fish.BOUNDARY_OFFSET) {
				state = 0;
				renderState = 0;
			}
		} else if (state == 2) {
			// State: captured, moving toward the focus point
			energy -= deltaTime * Fish.ENERGY_DECAY * Fish.ENERGY_FACTOR;
			if (energy < 0.0F) {
				energy = 0.0F;
			}
			scaleFactor = energy / 250.0F;
			position = Vec3.lerp(WindScene.focusPos, retreatPoint, scaleFactor);
			if (scaleFactor <= 0.0F) {
				// Respawn at random location
				position.x = (float) (FastMath.nextRandom() % Fish.RANDOM_MOD) / 1000.0F - 1.0F;
				position.y = 0.0F;
				position.z = (float) (FastMath.nextRandom() % Fish.RANDOM_MOD) / 1000.0F - 1.0F;
				position.normalize();
				position = position.scale(Terrain.worldSize * Fish.RESPAWN_SCALE);
				state = 0;
				renderState = 0;
				scaleFactor = 1.0F;
				energy = 250.0F;
			}
		}

		// Steer away while the flash is active; capture when close
		if (WindScene.flashTimer > 0.0F) {
			// This runs after the state switch, so during a flash it overrides the steering chosen
			// there. A creature within 200 units is captured, and its current position is stored
			// as the start of the lerp.
			steering = position.subtract(WindScene.focusPos);
			if (distanceToPlayer < Fish.PLAYER_NEAR_DIST) {
				state = 2;
				retreatPoint = new Vec3(position);
			}
		}

		// Update velocity and position if not captured
		if (state != 2 && !GameScreen.flyoverActive && cooldown <= 0.0F) {
			// Avoid other fish
			for (int i = 0; i < allFish.size(); i++) {
				Fish other = (Fish) allFish.elementAt(i);
				if (other != this) {
					Vec3 diff = position.subtract(other.position);
					float dist = diff.length();
					// The push-away weight falls linearly from 1 at contact to 0 at 800 units; at
					// 200 apart it is 0.75. Steering is normalized first, so the push is weighed
					// against a unit goal direction.
					if (dist < Fish.AVOIDANCE_RADIUS) {
						float avoidStrength = 1.0F - dist / Fish.AVOIDANCE_RADIUS;
						steering.normalize();
						diff.normalize();
						steering = steering.add(diff.scale(avoidStrength));
					}
				}
			}
			// Capping steering at unit length limits the velocity gain to 100 per unit of
			// deltaTime.
			if (steering.length() > 1.0F) {
				steering.normalize();
			}

			// Update velocity
			velocity = velocity.add(steering.scale(deltaTime * Fish.SWIM_ACCEL));

			// Clamp velocity
			float baseMaxSpeed = Fish.SWIM_ACCEL;
			float maxSpeed = baseMaxSpeed * GameTables.hunterSpeedScales[GameScreen.difficulty];
			if (velocity.length() > maxSpeed) {
				velocity.normalize();
				velocity = velocity.scale(maxSpeed);
			}

			// Update position
			if (WindScene.flashTimer > 0.0F) {
				// A flash halves the distance moved but leaves the stored velocity unchanged.
				position = position.add(velocity.scale(deltaTime * Fish.FLASH_SPEED_FACTOR));
			} else {
				position = position.add(velocity.scale(deltaTime));
			}

			// Snap to terrain
			position.y = Terrain.heightAt(position.x, position.z) * Terrain.heightScale;
		}

		// Render state updates
		if (renderState == 0) {
			// Carried along
			renderPos.x = position.x;
			// The carried object rides 10 units below the hover height; with energy 250 over
			// terrain of height 0 it stays between 210 and 270.
			renderPos.y = getRenderHeight() - Fish.RENDER_Y_OFFSET;
			renderPos.z = position.z;
			fallSpeed = 0.0F;
		} else if (renderState == 1) {
			// Falling
			fallSpeed += deltaTime * Fish.GRAVITY;
			renderPos.y -= deltaTime * fallSpeed;
			if (renderPos.y < Terrain.heightAt(renderPos.x, renderPos.z) * Terrain.heightScale) {
				renderState = 2;
				deathScale = 0.0F;
			}
		} else if (renderState == 2) {
			// Expanding
			deathScale += deltaTime * 4.0F * GameTables.blastSizeScales[GameScreen.difficulty];
			if (deathScale > 4.5F * GameTables.blastSizeScales[GameScreen.difficulty]) {
				renderState = 3;
			}

			// Damage player
			if (WindScene.focusPos.subtract(renderPos).length() < deathScale * Fish.DEATH_DAMAGE_DIST
				&& WindScene.flashTimer <= 0.0F && !GameScreen.cheatsEnabled) {
				float baseDamage = Fish.BASE_DAMAGE * deltaTime;
				float scaledDamage = baseDamage * GameTables.blastDamageScales[GameScreen.difficulty];
				// While gusts remain, the shield takes the damage; once it is used up, one gust is
				// spent and the shield is refilled to 40.
				if (WindScene.gustCount > 0) {
					WindScene.gustShield -= scaledDamage;
					if (WindScene.gustShield <= 0.0F) {
						WindScene.gustCount--;
						WindScene.gustShield = Fish.GUST_SHIELD_MAX;
					}
				} else {
					WindScene.windLevel -= scaledDamage;
				}
			}
		}
	}

	public final void render() {
		// The creature is drawn only while its position is in bounds; the head block at the end
		// runs in any case.
		if (Terrain.isInBounds(position.x, position.z)) {
			// atan2Approx returns the heading in turns, and SceneNode.rotate turns it into
			// degrees.
			float heading = FastMath.atan2Approx(steering.x, steering.z);
			float renderHeight = getRenderHeight();

			if (state == 2) {
				// At scaleFactor 1, adding 12 whole turns leaves the heading unchanged; as the
				// creature shrinks, it spins through those turns.
				heading += scaleFactor * 12.0F;
			}

			// Body
			bodyNode.resetTransform();
			bodyNode.translate(position.x, renderHeight, position.z);
			bodyNode.rotate(heading, 0.0F, 1.0F, 0.0F);
			bodyNode.scale(0.4F * scaleFactor, 0.4F * scaleFactor, 0.4F * scaleFactor);
			bodyNode.applyTransform();

			// Wings, alternating rotation every frame
			wingNode.resetTransform();
			wingNode.translate(position.x, renderHeight, position.z);
			// wingFlip toggles on each render call, so the wing pose alternates from frame to
			// frame.
			if (wingFlip) {
				wingNode.rotate(0.0F, 0.0F, 1.0F, 0.0F);
			} else {
				wingNode.rotate(1.0F / (Fish.mirrorPeriod * 2.0F), 0.0F, 1.0F, 0.0F);
			}
			wingNode.scale(0.4F * scaleFactor, 0.4F * scaleFactor, 0.4F * scaleFactor);
			wingNode.applyTransform();
			wingFlip = !wingFlip;

			// The tail and fin belong to the shared group, so both are hidden first; otherwise a
			// show() from one instance would leave them visible when the next instance renders.
			tailNode.hide();
			finNode.hide();
			if (renderState < 2) {
				// Tail
				tailNode.resetTransform();
				tailNode.translate(renderPos.x, renderPos.y, renderPos.z);
				tailNode.scale(0.35F * scaleFactor, 0.35F * scaleFactor, 0.35F * scaleFactor);
				tailNode.show();
				tailNode.applyTransform();
			}

			// The fin sits 20 units above the terrain-level position, and only while the object is
			// carried and the creature is not captured.
			if (renderState == 0 && state != 2) {
				// Fin
				finNode.resetTransform();
				finNode.translate(position.x, position.y + Fish.FIN_HEIGHT_OFFSET, position.z);
				finNode.scale(0.7F, 0.7F, 0.7F);
				finNode.show();
				finNode.applyTransform();
			}

			// The group is rendered with a null transform, so each mesh uses the transform that
			// applyTransform stored on it.
			Scene3D.getGraphics3D().render(modelGroup, null);
		}

		// The head is drawn in immediate mode through draw(), scaled by deathScale, and does not
		// depend on the bounds check.
		if (renderState == 2) {
			headNode.resetTransform();
			headNode.translate(renderPos.x, renderPos.y, renderPos.z);
			headNode.scale(deathScale, deathScale, deathScale);
			headNode.draw();
		}
	}

	private float getRenderHeight() {
		// The hover height is the terrain height plus energy, bobbing by up to 30, so a captured
		// creature sinks as its energy drains.
		return position.y + energy + (float) Math.cos(bobPhase) * Fish.BOB_AMPLITUDE;
	}

	// Constants
	private static final float TANK_RADIUS = 400.0F;
	private static final float PLAYER_NEAR_DIST = 200.0F;
	private static final float AVOIDANCE_RADIUS = 800.0F;
	private static final float WORLD_MIN = -800.0F;
	private static final float BOUNDARY_OFFSET = 800.0F;
	private static final float BASE_DAMAGE = 35.0F;
	private static final float GUST_SHIELD_MAX = 40.0F;
	private static final float SWIM_ACCEL = 100.0F;
	private static final float FLASH_SPEED_FACTOR = 0.5F;
	private static final float GRAVITY = 400.0F;
	private static final float DEATH_DAMAGE_DIST = 110.0F;
	private static final float BOB_AMPLITUDE = 30.0F;
	private static final float RENDER_Y_OFFSET = 10.0F;
	private static final float ENERGY_DECAY = 100.0F;
	private static final float ENERGY_FACTOR = 0.3F;
	private static final float RESPAWN_SCALE = 0.5F;
	private static final float FIN_HEIGHT_OFFSET = 20.0F;
	private static final float TWO_PI = 6.2831855F;
	private static final int RANDOM_MOD = 2000;
}
