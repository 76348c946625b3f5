// Stand-in for JSR-184 (M3G) Loader: the game's 3D art is not served; any name loads one blank World.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    private Loader() {
    }

    /**
     * Any name gives a blank World; M3G reads the file or throws IOException.
     */
    public static Object3D[] load(String name) throws IOException {
        return new Object3D[] { new World() };
    }
}
