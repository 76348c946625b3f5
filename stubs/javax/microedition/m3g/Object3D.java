// Stand-in for JSR-184 (M3G) Object3D: the root of the scene-graph classes; no members are called.
package javax.microedition.m3g;

public abstract class Object3D {
}
