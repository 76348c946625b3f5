// Stand-in for JSR-184 (M3G) Camera: its perspective matrix is real (Scene3D.projectPoint places HUD items with it).
package javax.microedition.m3g;

public class Camera extends Node {
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    // Fills transform with the perspective matrix as JSR-184 (like gluPerspective) defines it.
    public int getProjection(Transform transform) {
        float h = (float) Math.tan(Math.toRadians(fovy / 2));
        float w = aspectRatio * h;
        float d = far - near;
        transform.set(new float[] {
                1 / w, 0, 0, 0,
                0, 1 / h, 0, 0,
                0, 0, -(near + far) / d, -2 * near * far / d,
                0, 0, -1, 0 });
        return 50; // PERSPECTIVE
    }
}
