// Stand-in for JSR-184 (M3G) World, as Loader returns it in place of the game's 3D art:
// find(id) gives a blank Mesh (one submesh: empty VertexBuffer, TriangleStripArray, fresh Appearance) for any id.
package javax.microedition.m3g;

public class World extends Group {
    /**
     * Always a new Mesh; M3G returns the object with that ID or null.
     */
    public Object3D find(int userID) {
        return new Mesh(new VertexBuffer(), new IndexBuffer[] { new TriangleStripArray(0, new int[] { 3 }) },
                new Appearance[] { new Appearance() });
    }
}
