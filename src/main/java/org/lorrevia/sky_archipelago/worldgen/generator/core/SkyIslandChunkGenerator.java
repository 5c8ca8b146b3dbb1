package org.lorrevia.sky_archipelago.worldgen.generator.core;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;

/**
 * PLACEHOLDER until the chunk generator is written: only the type and the settings accessor that
 * the structure types name. The generator's writer replaces this whole file.
 */
public class SkyIslandChunkGenerator extends NoiseBasedChunkGenerator {
    public SkyIslandChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource, settings);
    }

    public SkyIslandSettings resolvedSkyIslandSettings() {
        return null;
    }
}
