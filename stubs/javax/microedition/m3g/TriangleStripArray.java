// Stand-in for JSR-184 (M3G) TriangleStripArray: nothing draws the strips, so it keeps none.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }
}
