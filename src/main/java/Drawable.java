/**
 * Holds only a constant, which implementers read as plain laneY.
 */
public interface Drawable {
    /** the rows where a wave's enemies appear, inside the levels' lanes */
    int[] laneY = {240, 250, 260, 255};
}
