// Stand-in for JSR-184 (M3G) VertexBuffer: knows its vertex count (TerrainTile sizes its colors by it);
// nothing draws it, so scale, bias and default color are not kept.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private int vertexCount;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        vertexCount = positions.vertexCount;
    }

    public void setColors(VertexArray colors) {
        vertexCount = colors.vertexCount;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        vertexCount = texCoords.vertexCount;
    }

    public void setDefaultColor(int argb) {
    }

    // The vertex count of the arrays set (all have the same one); 0 before any is set.
    public int getVertexCount() {
        return vertexCount;
    }
}
