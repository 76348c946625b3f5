/**
 * Builds and animates a chain of stacked segments, each linked to its parent and child. A root
 * segment starts at full fade with the first segmentScales entry. Each child sits directly above
 * its parent at a spacing of 15 times the parent's height scale, never less than 25, so a parent
 * with scale.y 1 gives 25 and one with 2 gives 30. A child takes its scale from segmentScales by
 * depth, spins at 0.88 times its parent's rate and fades in from zero. update runs recursively
 * from root to tip: each segment is pulled horizontally onto its parent with a wobble, passes
 * phase + 120 to its child, and unlinks a child that is retracting and fully faded. chainLength
 * stops counting at the first retracting segment, and render turns the stored position, bend, spin
 * and fade into a scene-node transform.
 */
public final class ChainSegment {
	public Vec3 position;
	public Vec3 scale;
	public float fade;
	public ChainSegment parent;
	public ChainSegment child;
	public float spinRate;
	public float angle;
	public float spacing;
	public float bendAxisX;
	public float bendAxisZ;
	public float bendAngle;
	public boolean retracting;

	public ChainSegment() {
		this.position = new Vec3();
		this.scale = new Vec3(GameTables.segmentScales[0] * 0.6f, GameTables.segmentScales[0], GameTables.segmentScales[0] * 0.6f);
		this.parent = null;
		this.child = null;
		this.retracting = false;
		this.spinRate = 0.8f;
		this.angle = 0.0f;
		this.fade = 1.0f;
		this.bendAxisX = 1.0f;
		this.bendAxisZ = 0.0f;
		this.bendAngle = 0.0f;
	}

	public ChainSegment(final ChainSegment parent) {
		this.position = new Vec3();
		this.scale = new Vec3();
		this.parent = parent;
		this.child = null;
		this.spacing = Math.max(15.0f * this.parent.scale.y, 25.0f);
		this.retracting = false;

		this.position.set(this.parent.position.x, this.parent.position.y + this.spacing, this.parent.position.z);

		final int tier = this.parent.countAncestors() + 1;
		this.scale.set(GameTables.segmentScales[tier] * 0.6f, GameTables.segmentScales[tier], GameTables.segmentScales[tier] * 0.6f);

		this.spinRate = this.parent.spinRate * 0.88f;
		this.angle = 0.0f;
		this.fade = 0.0f;
		this.bendAxisX = 1.0f;
		this.bendAxisZ = 0.0f;
		this.bendAngle = -0.05f;
	}

	public final int chainLength() {
		if (this.retracting) {
			return 0;
		}
		if (this.child == null) {
			return 1;
		}
		return this.child.chainLength() + 1;
	}

	private int countAncestors() {
		ChainSegment current = this;
		int count = 0;
		while (current.parent != null) {
			current = current.parent;
			count++;
		}
		return count;
	}

	public final void update(final float dt, final int phase) {
		try {
			this.angle = (float)(this.angle + dt * 3.141592653589793 * this.spinRate);

			if (!this.retracting) {
				this.fade += dt;
				if (this.fade > 1.0f) {
					this.fade = 1.0f;
				}
			}
			else {
				this.fade -= dt;
				if (this.fade < 0.0f) {
					this.fade = 0.0f;
				}
			}

			if (this.parent != null) {
				final Vec3 pull = this.parent.position.subtract(this.position);
				pull.y = 0.0f;

				pull.x += this.scale.x * 20.0f * FastMath.cosineTable[phase & 0x3FF] / 1024.0f;
				pull.z += this.scale.z * 20.0f * FastMath.cosineTable[phase + 256 & 0x3FF] / 1024.0f;

				this.position = this.position.add(pull);
				this.position.y = this.parent.position.y + this.spacing;

				this.bendAxisX = -pull.z;
				this.bendAxisZ = pull.x;

				float bendAxisX = this.bendAxisX;
				float bendAxisZ = this.bendAxisZ;
				if (Math.abs(bendAxisX) < 0.001f) {
					bendAxisX = 0.0f;
				}
				if (Math.abs(bendAxisZ) < 0.001f) {
					bendAxisZ = 0.0f;
				}
				final float inverseLength = 1.0f / (float)Math.sqrt(bendAxisX * bendAxisX + bendAxisZ * bendAxisZ);

				this.bendAxisX *= inverseLength;
				this.bendAxisZ *= inverseLength;
			}

			if (this.child != null) {
				this.child.update(dt, phase + 120);
				if (this.child.retracting && this.child.fade <= 0.0f) {
					this.child = null;
				}
			}
		}
		catch (Exception ex) {}
	}

	public final void render(final SceneNode sceneNode) {
		try {
			sceneNode.resetTransform();
			sceneNode.translate(this.position.x, this.position.y, this.position.z);
			sceneNode.rotate(this.bendAngle, this.bendAxisX, 0.0f, this.bendAxisZ);
			sceneNode.rotate(this.angle, 0.0f, 1.0f, 0.0f);
			sceneNode.scale(this.scale.x * this.fade, this.scale.y * this.fade, this.scale.z * this.fade);
			sceneNode.applyTransform();
		}
		catch (Exception ex) {}
	}
}
