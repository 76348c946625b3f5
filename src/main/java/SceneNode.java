/*
 * Wraps an M3G Mesh with its own Transform. A caller resets the transform and then post-multiplies
 * translate, rotate and scale in call order. The result is either drawn at once with draw() or
 * stored on the mesh with applyTransform for rendering inside a group. Scope switches visibility,
 * and applyMaterials sets unlit, blended appearances.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public final class SceneNode {
	public Transform transform;
	public Mesh mesh;

	public SceneNode(Mesh mesh) {
		this.transform = new Transform();
		transform.setIdentity();
		this.mesh = mesh;
	}

	public final void copyTransformTo(SceneNode dest) {
		dest.transform.set(transform);
	}

	// Create a copy of this node
	public final SceneNode copy() {
		// The copy shares the vertex buffer, index buffers and appearances but has its own Mesh,
		// so its transform and scope are independent while material changes affect both.
		SceneNode copy = new SceneNode(mesh);

		int submeshCount = mesh.getSubmeshCount();
		VertexBuffer vb = mesh.getVertexBuffer();
		Appearance[] appearances = new Appearance[submeshCount];
		IndexBuffer[] indexBuffers = new IndexBuffer[submeshCount];

		for (int i = 0; i < submeshCount; i++) {
			appearances[i] = mesh.getAppearance(i);
			indexBuffers[i] = mesh.getIndexBuffer(i);
		}

		copy.mesh = new Mesh(vb, indexBuffers, appearances);
		return copy;
	}

	public final void draw() {
		Scene3D.getGraphics3D().render(mesh, transform);
		// Counts only immediate-mode draws, not meshes rendered through a group.
		drawCount++;
	}

	public final void applyTransform() {
		mesh.setTransform(transform);
	}

	public final void hide() {
		// M3G renders a mesh only when its scope shares a bit with the camera's, so 0 hides it and
		// -1, with all bits set, shows it.
		mesh.setScope(0);
	}

	public final void show() {
		mesh.setScope(-1);
	}

	public final void applyMaterials() {
		// A single PolygonMode and CompositingMode are shared by every submesh, so an RGBA texture
		// on any submesh turns on alpha blending for all of them.
		PolygonMode polyMode = new PolygonMode();
		CompositingMode compositing = new CompositingMode();

		for (int i = 0; i < mesh.getSubmeshCount(); i++) {
			mesh.getAppearance(i).setMaterial(null);
			mesh.getAppearance(i).setPolygonMode(polyMode);
			mesh.getAppearance(i).setCompositingMode(compositing);

			Texture2D tex;
			if ((tex = mesh.getAppearance(i).getTexture(0)) != null) {
				tex.setBlending(Texture2D.FUNC_REPLACE);
				tex.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
				tex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);

				if (tex.getImage().getFormat() == Image2D.RGBA) {
					compositing.setBlending(CompositingMode.ALPHA);
				}
			}
		}
	}

	public final void resetTransform() {
		transform.setIdentity();
	}

	public final void translate(float x, float y, float z) {
		// Clamp very small values to zero
		if (x < 0.0001F && x > -0.0001F) x = 0.0F;
		if (y < 0.0001F && y > -0.0001F) y = 0.0F;
		if (z < 0.0001F && z > -0.0001F) z = 0.0F;

		transform.postTranslate(x, y, z);
	}

	public final void rotate(float angle, float x, float y, float z) {
		// The angle is given in turns; for example 0.25 becomes 90 degrees.
		transform.postRotate(angle * 360.0F, x, y, z);
	}

	public final void scale(float x, float y, float z) {
		transform.postScale(x, y, z);
	}

	// meshes drawn this frame (beginFrame resets it)
	public static int drawCount;
}
