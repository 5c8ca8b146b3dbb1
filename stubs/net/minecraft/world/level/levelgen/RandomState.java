// Stand-in for net.minecraft.world.level.levelgen.RandomState (Minecraft 1.21.1): the seeded noise of one world.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final Climate.Sampler sampler;

    private RandomState(long seed) {
        this.sampler = new Climate.Sampler(seed);
    }

    /** The climate of this stand-in depends on the seed alone, whatever the settings. */
    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        return new RandomState(seed);
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
