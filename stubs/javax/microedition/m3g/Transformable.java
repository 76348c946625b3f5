// Stand-in for JSR-184 (M3G) Transformable: nothing reads a node's transform back (nothing is drawn), so it keeps none.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    public void setTransform(Transform transform) {
    }
}
