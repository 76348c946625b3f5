// Stand-in for JSR-184 (M3G) MorphingMesh: a Mesh of the base vertices; nothing blends the targets.
package javax.microedition.m3g;

public class MorphingMesh extends Mesh {
    public MorphingMesh(VertexBuffer base, VertexBuffer[] targets, IndexBuffer submesh, Appearance appearance) {
        super(base, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
    }

    public void setWeights(float[] weights) {
    }
}
