// Stand-in for JSR-184 (M3G) VertexArray: keeps its vertex count (VertexBuffer.getVertexCount);
// nothing draws the values, so they are not kept.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final int vertexCount;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        vertexCount = numVertices;
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
    }
}
