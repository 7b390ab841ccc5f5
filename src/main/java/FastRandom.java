/*
 * Replaces Random's generator with a 64-bit xorshift kept in a public seed that starts from the
 * clock; every other method derives its value from nextLong.
 */
import java.util.Random;

public final class FastRandom extends Random {
    public long seed = System.currentTimeMillis();

    public final int next(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("FastRandom.nextInt() numberOfBits must be positive");
        }
        long l = nextLong();
        // Keeps the low n bits.
        return (int) (l & (1L << n) - 1L);
    }

    public final int nextInt() {
        return (int) nextLong();
    }

    // xorshift generator
    public final long nextLong() {
        long l = this.seed;
        l ^= l << 21;
        l ^= l >>> 35;
        l ^= l << 4;
        this.seed = l;
        return l;
    }

    /**
     * A seed of zero makes every later value zero.
     */
    public final void setSeed(long n) {
        this.seed = n;
    }

    public final int nextInt(int n) {
        return Math.abs(nextInt() % n);
    }

    public final double nextDouble() {
        // 26 and 27 bits form a 53-bit value divided by 2 to the 53rd, giving a result in [0, 1).
        return (((long) next(26) << 27) + next(27)) / 9007199254740992.0D;
    }

    public final float nextFloat() {
        return next(24) / 16777216.0F;
    }
}
