/*
 * Bundles every handle one chunk's structure pass needs into an immutable record, so the pipeline
 * and its strategies read the generator, registries, structure state, managers, settings and
 * island field from one place. The short constructor takes nine handles and derives the last four
 * components from them: the level seed and random state from the structure state, and the chunk
 * position and bottom section position from the chunk.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;

public record StructurePlacementPassContext(
    SkyIslandChunkGenerator generator,
    BiomeSource biomeSource,
    RegistryAccess registryAccess,
    ChunkGeneratorStructureState structureState,
    StructureManager structureManager,
    ChunkAccess chunk,
    StructureTemplateManager templateManager,
    SkyIslandSettings settings,
    IslandField islandField,
    long levelSeed,
    RandomState randomState,
    ChunkPos chunkPos,
    SectionPos sectionPos
) {
    public StructurePlacementPassContext(
        SkyIslandChunkGenerator generator,
        BiomeSource biomeSource,
        RegistryAccess registryAccess,
        ChunkGeneratorStructureState structureState,
        StructureManager structureManager,
        ChunkAccess chunk,
        StructureTemplateManager templateManager,
        SkyIslandSettings settings,
        IslandField islandField
    ) {
        // The derived values are read once here; a caller using the canonical constructor instead
        // must pass a seed, random state and positions that match the chunk and structure state.
        this(
            generator,
            biomeSource,
            registryAccess,
            structureState,
            structureManager,
            chunk,
            templateManager,
            settings,
            islandField,
            structureState.getLevelSeed(),
            structureState.randomState(),
            chunk.getPos(),
            SectionPos.bottomOf(chunk)
        );
    }
}
