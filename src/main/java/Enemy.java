/*
 * Runs one world object through its life: a building (category 0), a prop (5) or a pickup (6). It
 * places and animates the object's M3G model, decides hits, and draws 2D gauges and particle
 * sprites. tick runs each frame and sets dirty, so that render re-leans the model toward
 * WindScene.focusPos unless a branch cleared the flag. checkHit turns a contact point into damage,
 * capture progress, score and spawns. update instead moves the object in an orbit around focusPos
 * that rises and then shrinks, and isGone and isComplete report when the object can be dropped.
 * The first instance creates the static meshes, images and shear buffer, and every later instance
 * reuses them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public final class Enemy {
    public SceneNode model;
    public SceneNode secondaryModel;
    public MorphingMesh morphMesh;
    public Vec3 position;
    public Vec3 spin;
    public float heading;
    public float scale;
    public float swayAngle;
    public float orbitAngle;
    public float orbitRadius;
    public float height;
    /**
     * Indexes the Terrain and GameTables per-type arrays; several lookups fall back to defaults
     * when a table is shorter than the subtype.
     */
    public int subtype;
    /**
     * The constructor builds a model only for the values 0, 5 and 6.
     */
    public int category;
    public boolean flip;
    /**
     * Set once a building's damage reaches threshold or a pickup is collected; from then on
     * checkHit returns false at once.
     */
    public boolean done;
    /**
     * For done buildings, seconds since wrecking, which drive sinking and isComplete; for pickups,
     * lifetime counted by tick.
     */
    public float age;
    /**
     * Pickup delay in seconds; while it is above zero, checkHit refuses the pickup and render
     * blinks it.
     */
    public float timer;
    public float elapsed;
    public float damage;
    /**
     * Grows while the contact point lies in the ring around the footprint and decays in tick;
     * compared with GameTables.captureThresholds.
     */
    public float captureProgress;
    public float distanceToPlayer;
    public boolean inRange;
    /**
     * True after tick when render must rebuild the lean transform; cleared wherever code sets the
     * transform itself.
     */
    public boolean dirty;
    public boolean hasCompanion;
    public float cooldown;
    /**
     * Three values kept in [0,1) that cycle once per second after the building is done; each one
     * sets the size of one dust puff.
     */
    public float[] phases;
    public float threshold;
    /**
     * Twenty points per pickup, in world coordinates.
     */
    public Vec3[] particles;
    public static SceneNode puffMesh;
    /**
     * A row-major 4x4 identity shared by all instances; applyLean overwrites only entries 1 and 9.
     */
    private static float[] shearMatrix;
    private static Transform tmpTransform;
    public static Image gaugeImage;
    public static Sprite[] sprites;

    public Enemy(int category, int subtype, float x, float y, float z, float heading) {
        try {
            // Created here on first use because the static initializer leaves it null.
            if (tmpTransform == null) {
                tmpTransform = new Transform();
            }
            this.dirty = false;
            this.heading = heading;
            this.position = new Vec3(x, y, z);
            this.scale = 1.0f;
            this.orbitAngle = 0.0f;
            this.orbitRadius = 0.0f;
            this.subtype = subtype;
            this.category = category;
            this.damage = 0.0f;
            this.captureProgress = 0.0f;
            this.spin = new Vec3(Terrain.randomFloat(), Terrain.randomFloat(), Terrain.randomFloat());
            this.hasCompanion = false;
            this.cooldown = 1.0f + Terrain.randomFloat() * 2.0f;
            // Subtypes beyond damageThresholds fall back to footprint area: width 2 and depth 3
            // give 6 * 0.65 = 3.9 damage.
            this.threshold = (subtype < GameTables.damageThresholds.length)
                    ? GameTables.damageThresholds[subtype]
                    : (Terrain.objectWidths[subtype] * Terrain.objectDepths[subtype] * 0.65f);
            if (this.category == 0) {
                int model3dIdx = Terrain.objectModelIds[subtype];
                // Model ids below 218 are looked up with group argument 1 and the rest with 3; the
                // damaged mesh uses the same choice.
                boolean isIndustrial = model3dIdx < 218;
                this.model = Scene3D.findMesh(model3dIdx, isIndustrial ? 1 : 3, false).copy();
                // Subtypes other than 0 and 4 replace the random spin with a y component of 0.5 to
                // 4.5, against x and z of at most 0.5, so after normalization the axis is near
                // vertical.
                if (subtype != 0 && subtype != 4) {
                    this.spin = new Vec3(Terrain.randomFloat() * 0.5f,
                                         0.5f    + 4.0f * Terrain.randomFloat(),
                                         0.5f    * Terrain.randomFloat());
                }
                // The mesh 100 ids later is the morph target; the MorphingMesh blends the base
                // vertices toward it and shares the base index buffer and appearance.
                this.secondaryModel = Scene3D.findMesh(model3dIdx + 100, isIndustrial ? 1 : 3, false).copy();
                VertexBuffer baseBuffer = this.model.mesh.getVertexBuffer();
                VertexBuffer damagedBuffer = this.secondaryModel.mesh.getVertexBuffer();
                this.morphMesh = new MorphingMesh(baseBuffer, new VertexBuffer[] { damagedBuffer },
                    this.model.mesh.getIndexBuffer(0),
                    this.model.mesh.getAppearance(0));
                this.scale = (subtype < GameTables.buildingScales.length)
                        ? GameTables.buildingScales[subtype] : 1.3f;
            }
            else if (this.category == 5) {
                int meshIndex = Terrain.objectModelIds[subtype];
                // Ids below 378 use group 2, the rest group 3.
                this.model = Scene3D.findMesh(meshIndex, (meshIndex < 378) ? 2 : 3, false).copy();
                this.scale = 1.0f;
                // Model 374 alternates with 375 in tick, giving a two-frame animation.
                if (meshIndex == 374) {
                    this.hasCompanion = true;
                    this.secondaryModel = Scene3D.findMesh(375, 2, false).copy();
                }
            }
            else if (this.category == 6) {
                this.model = Scene3D.findMesh(359 + subtype, 2, false).copy();
                this.scale = 0.75f;
                this.height = 2.5f;
                // Particles start scattered over a 100-by-100 column reaching up to 1000 units
                // below the pickup.
                this.particles = new Vec3[20];
                for (int i = 0; i < 20; i++) {
                    this.particles[i] = new Vec3(this.position.x - 50.0f + Terrain.randomFloat() * 100.0f,
                            this.position.y - Terrain.randomFloat() * 1000.0f,
                            this.position.z - 50.0f + Terrain.randomFloat() * 100.0f);
                }
            }
            this.spin.normalize();
            this.swayAngle = 0.0f;
            // Initial transform: position, heading about y, then the category 6 tilt and a uniform
            // scale; the secondary model gets only position and heading.
            this.model.resetTransform();
            this.model.translate(x, y, z);
            this.model.rotate(heading, 0.0f, 1.0f, 0.0f);
            if (this.secondaryModel != null) {
                this.secondaryModel.resetTransform();
                this.secondaryModel.translate(x, y, z);
                this.secondaryModel.rotate(heading, 0.0f, 1.0f, 0.0f);
            }
            if (this.category == 6) {
                this.model.rotate(-0.25f, 1.0f, 0.0f, 0.0f);
            }
            this.model.scale(this.scale, this.scale, this.scale);
            this.phases = new float[3];
            for (int j = 0; j < 3; ++j) {
                this.phases[j] = Terrain.randomFloat();
            }
            // Shared resources are loaded by the first constructed object and reused by all later
            // ones.
            if (Enemy.puffMesh == null) {
                Enemy.puffMesh = Scene3D.findMesh(351, 2, false).copy();
            }
            if (Enemy.gaugeImage == null) {
                Enemy.gaugeImage = Assets.getImage(0x10009);
            }
            if (Enemy.sprites == null) {
                Enemy.sprites = new Sprite[2];
                Enemy.sprites[0] = new Sprite(Sprite.loadData(0x6000A), false);
                Enemy.sprites[1] = new Sprite(Sprite.loadData(0x60003), false);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * For other categories, moves the object in a circle around WindScene.focusPos. During the
     * first 3 seconds of elapsed time it rises 10 units and moves 30 units outward per second;
     * after that the radius closes at 150 per second and the scale shrinks until isGone is true.
     * Pickups skip the orbit and only shrink in place.
     */
    public final void update(final float dt) {
        try {
            this.elapsed += dt;
            if (this.category != 6) {
                // swayAngle grows by 0.02 * elapsed on each call, so the rotation speeds up the
                // longer this runs.
                this.swayAngle += this.elapsed * 0.02f;
                this.orbitAngle += dt * 4.0f;
                // Wraps by resetting to 0 rather than subtracting 2π, so the jump is at most one
                // frame's 4*dt radians.
                if (this.orbitAngle > 6.283185307179586) {
                    this.orbitAngle = 0.0f;
                }
                if (this.elapsed < 3.0f) {
                    this.height += dt * 10.0f;
                    this.orbitRadius += dt * 30.0f;
                }
                else {
                    this.orbitRadius -= dt * 150.0f;
                    if (this.orbitRadius < 0.0f) {
                        this.orbitRadius = 0.0f;
                    }
                    // The shrink is applied per call and grows with time: at elapsed 4 each call
                    // removes 0.04. The 0.001 floor is below isGone's 0.002 limit, so the object
                    // then counts as gone.
                    this.scale -= (this.elapsed - 3.0f) * 0.04f;
                    if (this.scale < 0.001f) {
                        this.scale = 0.001f;
                    }
                }
                this.position.x = WindScene.focusPos.x + (float) Math.cos(this.orbitAngle) * this.orbitRadius;
                this.position.y = WindScene.focusPos.y + this.height;
                this.position.z = WindScene.focusPos.z + (float) Math.sin(this.orbitAngle) * this.orbitRadius;
                this.model.resetTransform();
                this.model.translate(this.position.x, this.position.y, this.position.z);
                this.model.rotate(this.swayAngle, this.spin.x, this.spin.y, this.spin.z);
                if (this.category == 5) {
                    // Props get an extra 100-unit downward offset, applied after the sway
                    // rotation.
                    this.model.translate(0.0f, -100.0f, 0.0f);
                }
                this.model.scale(this.scale, this.scale, this.scale);
            }
            else {
                this.model.resetTransform();
                this.model.translate(this.position.x, this.position.y, this.position.z);
                // No floor here; once scale reaches 0.002 or below, isGone reports true.
                this.scale -= this.elapsed * 0.25f;
                this.model.scale(this.scale, this.scale, this.scale);
                this.model.rotate(-0.25f, 1.0f, 0.0f, 0.0f);
            }
            this.dirty = false;
        }
        catch (Exception ex) {}
    }

    /**
     * Per-frame step for objects not driven by update. It sets dirty so render rebuilds the lean,
     * except in branches that build the transform themselves.
     */
    public final void tick(final float dt) {
		try {
			this.distanceToPlayer = Vec3.heuristicDistance(this.position, WindScene.focusPos);
			this.dirty = true;

            if (this.category == 0) {
                if (this.done) {
                    // Done buildings sink by age with a ±15 jitter that alternates each frame, and
                    // flatten by 0.08 per second of age. No reset precedes these calls, and dirty
                    // is cleared so render does not rebuild the lean over them.
                    this.model.translate(0.0f, -this.age + (this.flip ? 15.0f : -15.0f), 0.0f);
                    this.model.scale(1.0f, 1.0f - this.age * 0.08f, 1.0f);
                    this.flip = !this.flip;
                    this.age += dt;
                    for (int i = 0; i < 3; ++i) {
                        this.phases[i] += dt;
                        if (this.phases[i] > 1.0f) {
                            this.phases[i] -= 1.0f;
                        }
                    }
                    this.dirty = false;
                }
                else {
                    // Capture progress leaks away at 0.03 per second and never goes below zero.
                    this.captureProgress -= dt * 0.03f;
                    this.captureProgress = Math.max(this.captureProgress, 0.0f);
                    final float dx = Math.abs(this.position.x - WindScene.focusPos.x);
                    final float dz = Math.abs(this.position.z - WindScene.focusPos.z);
                    // Uses horizontal distance only: 90000 is 300 squared, so within 300 units
                    // drawOverlay may show the gauges.
                    this.inRange = (dx * dx + dz * dz < 90000.0f);
                }
            }
            else if (this.category == 5 && this.hasCompanion) {
                this.cooldown -= dt;
                // Every 1 to 3 seconds the two models swap; the incoming one first takes the
                // outgoing model's transform, so the switch stays in place.
                if (this.cooldown < 0.0f) {
                    this.cooldown = 1.0f + Terrain.randomFloat() * 2.0f;
                    this.model.copyTransformTo(this.secondaryModel);
                    final SceneNode model = this.model;
                    this.model = this.secondaryModel;
                    this.secondaryModel = model;
                }
            }
            else if (this.category == 6) {
                this.timer -= dt;
                this.timer = Math.max(this.timer, 0.0f);
                // Mixes the clock in milliseconds with x so that pickups pulse out of step;
                // halving slows the cycle, and the mask keeps the index within the table's 1024
                // entries.
                final int phase = (int) System.currentTimeMillis() + (int) this.position.x;
                final float pulseScale = (1.0f + 0.23f * FastMath.cosineTable[phase >> 1 & 0x3FF] / 1024.0f) * this.scale;
                this.model.resetTransform();
                this.model.translate(this.position.x, this.position.y, this.position.z);
                this.model.scale(pulseScale, pulseScale, pulseScale);
                this.model.rotate(-0.25f, 1.0f, 0.0f, 0.0f);
                this.age += dt;
                this.dirty = false;
                // Particles rise 150 units per second and respawn up to 200 below the pickup once
                // they pass 1000 above it.
                for (int l = 0; l < 20; ++l) {
                    this.particles[l].y += dt * 150.0f;
                    if (this.particles[l].y > this.position.y + 1000.0f) {
                        this.particles[l] = new Vec3(this.position.x - 50.0f + Terrain.randomFloat() * 100.0f,
                                this.position.y - Terrain.randomFloat() * 200.0f,
                                this.position.z - 50.0f + Terrain.randomFloat() * 100.0f);
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Rebuilds the transform with a shear that tips the model toward WindScene.focusPos. The pull
     * grows from 0.2 at stage 0 to 0.8 at stage 5, and larger buildingHeights entries (50 by
     * default) reduce the lean. Example: stage 5, dx 280, dz 0, height 50 gives 0.8 / 561 =
     * 0.00143, times 280, divided by 1.4, a lean of about 0.285.
     */
    private void leanTowardTornado() {
        try {
            this.model.resetTransform();
            final float dx = WindScene.focusPos.x - this.position.x;
            final float dz = WindScene.focusPos.z - this.position.z;
            final float pull = 0.2f + 0.6f * WindScene.stage / 5.0f;
            final float factor = pull / distanceFactor(dx, dz);
            final int inertia = (this.subtype < GameTables.buildingHeights.length) ? GameTables.buildingHeights[this.subtype] : 50;
            final float leanX = dx * factor / (0.008f * inertia + 1.0f);
            final float leanZ = dz * factor / (0.008f * inertia + 1.0f);
            this.model.translate(this.position.x, this.position.y, this.position.z);
            this.model.scale(this.scale, this.scale, this.scale);
            applyLean(this.model, leanX, leanZ);
            this.model.rotate(this.heading, 0.0f, 1.0f, 0.0f);
        }
        catch (Exception ex) {}
    }

    public final boolean isGone() {
        // Set just above update's 0.001 floor, so an object shrunk to that floor counts as gone.
        return this.scale <= 0.002f;
    }

    public final boolean isComplete() {
        // Buildings finish 3 seconds after becoming done and pickups after 20 seconds of ticks;
        // other categories never finish.
        if (this.category == 0) {
            return this.age > 3.0f;
        }
        if (this.category == 6) {
            return this.age > 20.0f;
        }
        return false;
    }

    /**
     * Applies one frame of contact at point. It returns true only when a prop or pickup is
     * touched, or when a building's capture completes; wrecking damage always returns false, and
     * so does any exception.
     */
    public final boolean checkHit(final float dt, final Vec3 point) {
		try {
			if (this.done) {
				return false;
			}

			if (this.category != 0) {
				// Props count as hit within 70 units; pickups count only once their timer has run
				// out.
				if (Vec3.heuristicDistance(this.position, point) < 70.0f && (this.category == 5 || (this.category == 6 && this.timer <= 0.0f))) {
					if (GameScreen.mode == 1) {
						GameScreen.score += 50;
					}
					// Pickups apply their effect by subtype and become done, so they cannot be
					// taken twice; props never set done and can keep returning true.
					if (this.category == 6) {
						if (this.subtype == 0) {
							WindScene.gustCount++;
							WindScene.gustCount = Math.min(WindScene.gustCount, 3);
							WindScene.gustShield = 40.0f;
							GameScreen.addFloatingLabel(-23, new Vec3(this.position));
						}
						else if (this.subtype == 1) {
							WindScene.windLevel = GameTables.thresholds[5];
							GameScreen.addFloatingLabel(-20, new Vec3(this.position));
						}
						else if (this.subtype == 2) {
							WindScene.flashTimer = 15.0f;
							GameScreen.addFloatingLabel(-21, new Vec3(this.position));
						}
						else if (this.subtype == 3) {
							WindScene.boostTimer = 15.0f;
							GameScreen.addFloatingLabel(-22, new Vec3(this.position));
						}
						else if (this.subtype == 4) {
							GameScreen.addFloatingLabel(10, new Vec3(this.position));
						}
						this.done = true;
					}
					return true;
				}
				return false;
			}

			// reach scales the footprint: each unit of width or depth spans reach units on both
			// sides. For example, an entry of 1.0 and width 2 give reach 40 and a box of ±80 in x.
			final int reach = (int)(40.0f * ((this.subtype < GameTables.ones.length) ? GameTables.ones[this.subtype] : 1.0f));
			if (point.x >= this.position.x - Terrain.objectWidths[this.subtype] * reach && point.x <= this.position.x + Terrain.objectWidths[this.subtype] * reach
					&& point.z >= this.position.z - Terrain.objectDepths[this.subtype] * reach
					&& point.z <= this.position.z + Terrain.objectDepths[this.subtype] * reach) {
				WindScene.triggerRelease();

				if (GameScreen.mode == 1) {
					// Mode 1 multiplies the wreck rate by 8 and by speedScale.
					this.damage += dt * WindScene.wreckRate * 8.0f * WindScene.speedScale;
				}
				else {
					this.damage += dt * WindScene.wreckRate;
				}

				this.done = (this.damage >= this.threshold);

				// Each damaging frame shakes the model by an alternating ±15 and clears dirty, so
				// render keeps this offset instead of the lean.
				this.model.translate(0.0f, -this.age + (this.flip ? 15.0f : -15.0f), 0.0f);
				this.flip = !this.flip;
				this.dirty = false;
				WindScene.windLevel += 8.0f * dt;

				if (this.done && GameScreen.mode == 1) {
					GameScreen.score += 100 * WindScene.multiplier;
					WindScene.multiplier++;

					// The duration shrinks as the chain grows: after the increment, multiplier 4
					// gives 6 seconds, and 7 or more hits the 3-second floor.
					WindScene.multiplierDuration = 10.0f - WindScene.multiplier;
					if (WindScene.multiplierDuration < 3.0f) {
						WindScene.multiplierDuration = 3.0f;
					}

					WindScene.multiplierTimer = WindScene.multiplierDuration;
					boolean crashTipShown = CityGame.unlocked[21];
					boolean bonusTipShown = CityGame.unlocked[22];

					// A bonus pickup spawns 40 units above the building only once tip 21 is
					// unlocked. It spawns every time until tip 22 is unlocked, and after that only
					// when randomInt(100) is at most the difficulty's threshold.
					if (crashTipShown && (Terrain.randomInt(100) <= GameTables.thresholds[GameScreen.difficulty] || !bonusTipShown)) {
						Terrain.addToCell(new Enemy(6, Terrain.randomInt(5),
								this.position.x, this.position.y + 40.0f, this.position.z, 0.0f));
						CityGame.showTip(22);
					}

					// The label value is randomInt over the gap between the two difficulty tables,
					// offset by the ones entry.
					int label = Terrain.randomInt(GameTables.descendingCounts[GameScreen.difficulty] - GameTables.ones[GameScreen.difficulty])
							+ GameTables.ones[GameScreen.difficulty];
					GameScreen.addFloatingLabel(label, new Vec3(this.position));
					Terrain.checkLevelComplete();
					CityGame.showTip(21);
				}

				if (this.done && GameScreen.mode == 0) {
					// In mode 0, a building wrecked while no hunters exist spawns them at the
					// level's difficulty.
					if (Terrain.hunters.size() == 0) {
						GameScreen.difficulty = GameTables.difficultyByLevel[GameScreen.currentLevel];
						Terrain.spawnHunters(GameScreen.difficulty);
					}
					return false;
				}

				if (this.done && GameScreen.mode == 2 && GameScreen.tutorialStep == 3) {
					Terrain.hunters.addElement(new Fish(new Vec3(-10.0f, 0.0f, -10.0f)));
					return false;
				}

				// Inside the wreck box the method returns false even when the building is done, so
				// the capture test below only runs for points outside that box.
				return false;
			}

			// Capture applies only to the chosen type and never in mode 1.
			if (GameScreen.mode == 1 || this.subtype != CityGame.chosenType) {
				return false;
			}

			// The capture zone is the footprint box widened by 90 on each side, in effect the ring
			// around the wreck box. It needs the stage from tierLevels, which defaults to 3.
			int requiredStage = (this.subtype < GameTables.tierLevels.length) ? GameTables.tierLevels[this.subtype] : 3;
			if (WindScene.stage >= requiredStage
					&& point.x >= this.position.x - Terrain.objectWidths[this.subtype] * reach - 90.0f
					&& point.x <= this.position.x + Terrain.objectWidths[this.subtype] * reach + 90.0f
					&& point.z >= this.position.z - Terrain.objectDepths[this.subtype] * reach - 90.0f
					&& point.z <= this.position.z + Terrain.objectDepths[this.subtype] * reach + 90.0f) {
				this.captureProgress += dt * WindScene.captureRate;
				this.model.translate(0.0f, -this.age + (this.flip ? 15.0f : -15.0f), 0.0f);
				this.flip = !this.flip;
				this.dirty = false;

				// The frame that crosses the threshold reports the capture; later frames keep
				// returning true while the point stays in the ring.
				return this.captureProgress >= GameTables.captureThresholds[this.subtype];
			}

			return false;
		}
		catch (Exception ex) {
			return false;
		}
	}

    /**
     * Returns 141 within 140 units (19600 is 140 squared) and otherwise 1 plus the squared
     * distance over 140. The lean therefore grows linearly with distance close in and falls off
     * roughly as 140 / distance beyond. Tiny components are zeroed first.
     */
    private static float distanceFactor(float dx, float dz) {
        if (Math.abs(dx) < 0.001f) {
            dx = 0.0f;
        }
        if (Math.abs(dz) < 0.001f) {
            dz = 0.0f;
        }
        final float squared = dx * dx + dz * dz;
        return 1.0f + ((squared < 19600.0f) ? 140.0f : (squared / 140.0f));
    }

    public final void render() {
        try {
            // Draws only within 800 units for buildings or 600 for other categories; each range
            // becomes 0 when its DCWind3D flag is off.
            final float distance = Vec3.heuristicDistance(this.position, CameraRig.cameraPos);
            final float buildingRange = DCWind3D.buildingsVisible ? 800.0f : 0.0f;
            float objectRange = DCWind3D.propsVisible ? 600.0f : 0.0f;
            if ((this.category == 0 && distance < buildingRange) || (this.category != 0 && distance < objectRange)) {
                if (this.category == 6) {
                    // blink while the pickup timer is still running
                    if (this.timer > 0.0f) {
                        // Hidden for half of each 300 ms cycle: timer 0.2 gives 200, which is past
                        // 150, so that frame is skipped.
                        final int blink = (int)(this.timer * 1000.0f);
                        if (blink % 300 > 150) {
                            return;
                        }
                    }
                }
                // The lean is rebuilt only while tick has left dirty set and the object is within
                // 560 of the focus.
                if (this.dirty && this.distanceToPlayer < 560.0f) {
                    this.leanTowardTornado();
                }
                if (this.morphMesh != null && this.damage != 0.0f) {
                    final Graphics3D graphics3D = Scene3D.getGraphics3D();
                    // The morph weight is damage over threshold clamped to 0..1: damage 3 of 4
                    // renders 75% of the way toward the damaged mesh.
                    final float max = Math.max(Math.min(this.damage / this.threshold, 1.0f), 0.0f);
                    this.morphMesh.setWeights(new float[] { max });
                    graphics3D.render(this.morphMesh, this.model.transform);
                }
                else {
                    this.model.draw();
                }
                if (this.done) {
                    // The ring radius is 8 times width plus depth; radius / 3 is integer division,
                    // and the puffs sink 12 units per second of age.
                    int radius = (int)((Terrain.objectWidths[this.subtype] * 80 + Terrain.objectDepths[this.subtype] * 80) / 10.0f);
                    final float puffSize = 0.2f + (Terrain.objectWidths[this.subtype] + Terrain.objectDepths[this.subtype]) * 0.1f;
                    final float puffY = this.position.y + radius / 3 - this.age * 12.0f;
                    for (int i = 0; i < 3; ++i) {
                        // Three puffs 120 degrees apart, each sized by |cos| of its own phase.
                        final float angle = i / 3.0f * 3.1415927f * 2.0f;
                        Enemy.puffMesh.resetTransform();
                        final float puffScale = Math.abs((float)Math.cos(this.phases[i] * 3.1415927f * 2.0f) * puffSize);
                        Enemy.puffMesh.translate(this.position.x + (float)Math.cos(angle) * radius, puffY, this.position.z + (float)Math.sin(angle) * radius);
                        Enemy.puffMesh.scale(puffScale, puffScale, puffScale);
                        Enemy.puffMesh.draw();
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * For the chosen type in range, draws a capture gauge and a damage gauge above the building;
     * for pickups, draws the rising particle sprites.
     */
    public final void drawOverlay(final Graphics graphics) {
        if ((GameScreen.mode == 0 || GameScreen.mode == 2) && this.inRange && !this.done) {
            if (WindScene.stage >= GameTables.tierLevels[this.subtype]) {
                if (this.subtype == CityGame.chosenType) {
                    final float[] gaugePoint = new float[4];
                    gaugePoint[0] = this.position.x;
                    gaugePoint[1] = this.position.y + GameTables.buildingHeights[this.subtype];
                    gaugePoint[2] = this.position.z;
                    gaugePoint[3] = 1.0f;
                    // Projects the point at the roof height from buildingHeights; drawing proceeds
                    // only if the third projected component is at least 10.
                    Scene3D.projectPoint(gaugePoint);
                    final int height = Enemy.gaugeImage.getHeight();
                    final int left = (int)gaugePoint[0] - height / 2;
                    final int top = (int)gaugePoint[1] - height;
                    if (gaugePoint[2] >= 10.0f) {
                        // gaugeImage holds square frames side by side, each height wide. Clipping
                        // to one square and shifting left by height * n shows frame n. Capture
                        // uses frames 1 to 9 and damage frames 10 to 18; half capture gives int(4
                        // + 1), which is frame 5.
                        graphics.setClip(left, top, height, height);
                        graphics.drawImage(Enemy.gaugeImage, left - height * (int)(this.captureProgress / GameTables.captureThresholds[this.subtype] * 8.0f + 1.0f), top, 0);
                        graphics.drawImage(Enemy.gaugeImage, left - height * (int)(this.damage / GameTables.damageThresholds[this.subtype] * 8.0f + 10.0f), top, 0);
                        // Restores the full-screen clip for later drawing.
                        graphics.setClip(0, 0, Assets.screenWidth(), Assets.screenHeight());
                    }
                }
            }
        }
        if (this.category == 6) {
            final float[] particlePoint = new float[4];
            final int numFrames = Enemy.sprites[0].frameCount();
            final float eyeDistance = Vec3.distance(CameraRig.eyePos, this.position);
            // The frame limit drops by one per 300 units of eye distance, clamped to 0 through
            // frameCount - 1; the count from sprites[0] is used for both sprites.
            final int min = (int)Math.min(Math.max(numFrames - eyeDistance / 300.0f, 0.0f), numFrames - 1);
            for (int i = 0; i < 20; ++i) {
                if (this.particles[i].y > this.position.y) {
                    particlePoint[0] = this.particles[i].x; particlePoint[1] = this.particles[i].y; particlePoint[2] = this.particles[i].z; particlePoint[3] = 1.0f;
                    Scene3D.projectPoint(particlePoint);
                    if (particlePoint[2] >= 10.0f) {
                        // The frame scales from twice the limit just above the pickup down to 0 at
                        // 1000 above it; the limit is also capped by i mod frameCount + 1.
                        final int frame = (int)((2.0f - (this.particles[i].y - this.position.y) / 1000.0f * 2.0f) * ((min > i % numFrames + 1) ? (i % numFrames + 1) : min));
                        // Each particle picks one of the two sprites at random on every call.
                        final int randomInt = Terrain.randomInt(2);
                        final int screenX = (int)particlePoint[0]; final int screenY = (int)particlePoint[1];
                        Enemy.sprites[randomInt].setFrame(frame);
                        Enemy.sprites[randomInt].draw(graphics, screenX, screenY);
                    }
                }
            }
        }
    }

    // Shears the node so that it leans by (leanX, leanZ) per unit of height.
    private static void applyLean(final SceneNode sceneNode, final float leanX, final float leanZ) {
        // Entry 1 is row 0, column 1 and entry 9 is row 2, column 1 of the row-major array that
        // M3G's Transform.set takes: the terms that add y times lean to x and to z.
        Enemy.shearMatrix[1] = leanX;
        Enemy.shearMatrix[9] = leanZ;
        Enemy.tmpTransform.set(Enemy.shearMatrix);
        sceneNode.transform.postMultiply(Enemy.tmpTransform);
    }

    static {
        Enemy.shearMatrix = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
        // Left null here; the first constructor call creates it.
        Enemy.tmpTransform = null;
    }
}
