// Stand-in for JSR-184 (M3G) PolygonMode: culling and perspective correction only matter to a renderer; not kept.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_NONE = 162;

    public void setCulling(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
