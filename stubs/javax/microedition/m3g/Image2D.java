// Stand-in for JSR-184 (M3G) Image2D: keeps its format (SceneNode reads it); the pixels are not kept.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;

    /**
     * The format is unchecked here; M3G rejects invalid ones.
     */
    public Image2D(int format, Object image) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }
}
