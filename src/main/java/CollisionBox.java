/**
 * A rectangle whose overlap test passes both boxes' fields to GameEngine.intersects; createArray
 * resizes an array to n, reusing old boxes at their places and creating only extra ones.
 */
public final class CollisionBox {
    public int x;
    public int y;
    public int width;
    public int height;

    public final boolean intersects(CollisionBox other) {
        return GameEngine.intersects(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height);
    }

    /** Returns n boxes, keeping those of old that there are. */
    public static CollisionBox[] createArray(CollisionBox[] old, int n) {
        CollisionBox[] boxes = new CollisionBox[n];
        for (int i = 0; i < n; i++) {
            boxes[i] = old != null && i < old.length ? old[i] : new CollisionBox();
        }
        return boxes;
    }
}
