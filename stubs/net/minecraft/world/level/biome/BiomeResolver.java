// Stand-in for net.minecraft.world.level.biome.BiomeResolver (Minecraft 1.21.1): the biome at a quart position.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
