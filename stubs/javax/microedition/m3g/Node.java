// Stand-in for JSR-184 (M3G) Node: the scope only matters to a renderer, so it keeps none.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public void setScope(int scope) {
    }
}
