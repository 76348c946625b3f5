/**
 * A mutable 3D float vector. add, subtract, scale and lerp return new vectors, while set and
 * normalize change this one in place. dot normalizes copies, so it returns the cosine of the angle
 * between the inputs whatever their lengths. heuristicDistance ignores y and adds 0.4 times the
 * smaller of |dx| and |dz| to the larger, so dx 3 and dz 4 give 4 + 1.2 = 5.2 against an exact 5.
 * lerp returns a at t = 0 and b at t = 1.
 */
public final class Vec3 {
	public float x;
	public float y;
	public float z;

	public Vec3() {
		x = 0.0F;
		y = 0.0F;
		z = 0.0F;
	}

	public Vec3(Vec3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public Vec3(float x, float y, float z) {
		set(x, y, z);
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// Normalize to unit length
	public final void normalize() {
		float inv = 1.0F / (float) Math.sqrt(x * x + y * y + z * z);
		x *= inv;
		y *= inv;
		z *= inv;
	}

	public final float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	// Dot product of the two vectors after normalizing copies of them
	public static float dot(Vec3 a, Vec3 b) {
		Vec3 na = new Vec3(a);
		Vec3 nb = new Vec3(b);
		na.normalize();
		nb.normalize();
		return na.x * nb.x + na.y * nb.y + na.z * nb.z;
	}

	public final Vec3 subtract(Vec3 other) {
		return new Vec3(x - other.x, y - other.y, z - other.z);
	}

	public final Vec3 add(Vec3 other) {
		return new Vec3(x + other.x, y + other.y, z + other.z);
	}

	public final Vec3 scale(float s) {
		return new Vec3(x * s, y * s, z * s);
	}

	public static float distance(Vec3 a, Vec3 b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		float dz = a.z - b.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	// Approximate distance in the XZ plane
	public static float heuristicDistance(Vec3 a, Vec3 b) {
		float dx = Math.abs(a.x - b.x);
		float dz = Math.abs(a.z - b.z);
		if (dx > dz) {
			return dx + dz * 0.4F;
		} else {
			return dz + dx * 0.4F;
		}
	}

	public static Vec3 lerp(Vec3 a, Vec3 b, float t) {
		return new Vec3(
			a.x * (1.0F - t) + b.x * t,
			a.y * (1.0F - t) + b.y * t,
			a.z * (1.0F - t) + b.z * t
		);
	}
}
