// Stand-in for JSR-184 (M3G) CompositingMode: blending and depth test only matter to a renderer; not kept.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    /**
     * Accepts any mode, unlike M3G, which rejects unknown ones.
     */
    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }
}
