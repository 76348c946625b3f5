// Stand-in for JSR-184 (M3G) Material: only the type is used (Appearance.setMaterial(null)).
package javax.microedition.m3g;

public class Material extends Object3D {
}
