// Stand-in for net.minecraft.world.level.levelgen.LegacyRandomSource (Minecraft 1.21.1): the 48-bit linear congruential generator
// of java.util.Random, so the same seed gives the same sequence as the game.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;
    /**
     * The seed is a plain field here, where the game's class keeps it atomic and reports use from
     * several threads as an error.
     */
    private long seed;

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    public void setSeed(long seed) {
        this.seed = (seed ^ MULTIPLIER) & MASK;
    }

    public int next(int bits) {
        seed = seed * MULTIPLIER + 0xBL & MASK;
        return (int) (seed >> 48 - bits);
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        if ((bound & bound - 1) == 0) {
            return (int) ((long) bound * (long) next(31) >> 31);
        }
        int bits;
        int value;
        do {
            bits = next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    @Override
    public long nextLong() {
        return ((long) next(32) << 32) + next(32);
    }

    @Override
    public float nextFloat() {
        return next(24) * 5.9604645E-8F;
    }

    public double nextDouble() {
        return (((long) next(26) << 27) + next(27)) * 1.110223E-16F;
    }

    @Override
    public boolean nextBoolean() {
        return next(1) != 0;
    }
}
