// Stand-in for JSR-184 (M3G) Group: nothing renders its children, so it keeps none.
package javax.microedition.m3g;

public class Group extends Node {
    public void addChild(Node child) {
    }
}
