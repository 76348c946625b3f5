// Stand-in for JSR-184 (M3G) Background: Graphics3D.clear draws nothing, so it keeps no flags.
package javax.microedition.m3g;

public class Background extends Object3D {
    public void setColorClearEnable(boolean enable) {
    }

    public void setDepthClearEnable(boolean enable) {
    }
}
