public final class CollisionBox {
    public int x;
    public int y;
    public int width;
    public int height;

    public final boolean intersects(CollisionBox other) {
        return GameEngine.intersects(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height);
    }

    public final void setToIntersection(CollisionBox a, CollisionBox b) {
        this.x = Math.max(a.x, b.x);
        this.y = Math.max(a.y, b.y);
        this.width = Math.min(a.x + a.width, b.x + b.width) - this.x;
        this.height = Math.min(a.y + a.height, b.y + b.height) - this.y;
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
