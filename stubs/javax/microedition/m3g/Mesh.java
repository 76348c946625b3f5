// Stand-in for JSR-184 (M3G) Mesh: holds its vertex buffer, submeshes and appearances.
package javax.microedition.m3g;

/**
 * Stores its arrays unchecked, unlike M3G, which rejects null vertices or submeshes and an empty
 * submesh array.
 */
public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances;
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submeshes[index];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
