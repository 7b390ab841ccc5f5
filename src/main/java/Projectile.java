/** The gun a shooter drops: its ammo and where it lies. */
public final class Projectile {
    /**
     * amount is the ammo the player gets on picking the gun up.
     */
    public int amount;
    public int x;
    public int y;

    public Projectile(int amount, int x, int y) {
        this.amount = amount;
        this.x = x;
        this.y = y;
    }
}
