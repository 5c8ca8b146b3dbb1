/*
 * If the overworld of a world being created uses the sky island chunk generator, this returns a
 * context whose overworld generator is a copy carrying settings built by
 * SkyIslandConfig.settingsForNewWorldEmbedding from the generator's current embedded settings. Any
 * other overworld generator leaves the context unchanged.
 */
package org.lorrevia.sky_archipelago.client;

import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.lorrevia.sky_archipelago.config.SkyIslandConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandGeneratorSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;

public final class SkyIslandWorldCreationSettings {
    private SkyIslandWorldCreationSettings() {
    }

    public static WorldCreationContext embedConcreteSettingsForSkyIslandWorld(WorldCreationContext context) {
        ChunkGenerator overworld = context.selectedDimensions().overworld();
        if (!(overworld instanceof SkyIslandChunkGenerator generator)) {
            return context;
        }

        // The settings are computed once, before the dimension transform, and every application of
        // that transform reuses them.
        SkyIslandGeneratorSettings settings = SkyIslandConfig.settingsForNewWorldEmbedding(generator.embeddedSettings());
        return context.withDimensions((registries, dimensions) -> {
            ChunkGenerator dimensionGenerator = dimensions.overworld();
            // The transform receives its own dimensions value, so it checks the generator type
            // again there and returns a non-sky-island overworld as is.
            if (dimensionGenerator instanceof SkyIslandChunkGenerator chunkGenerator) {
                return dimensions.replaceOverworldGenerator(
                        registries,
                        chunkGenerator.withSkyIslandSettings(settings)
                );
            }
            return dimensions;
        });
    }
}
