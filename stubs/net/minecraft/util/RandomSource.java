// Stand-in for net.minecraft.util.RandomSource (Minecraft 1.21.1): the game's random number source.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

public interface RandomSource {
    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    boolean nextBoolean();
}
