package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;

/**
 * One structure placement request: the structure, the chunk of the structure pass it was sourced
 * from, and the dimension.
 */
public record PlacementRequest(
    ResourceLocation structureId,
    Structure structure,
    ChunkPos sourceChunk,
    ResourceKey<Level> dimension
) {
    /**
     * What native structure generation needs, plus the budget that caps generation attempts.
     * references is the vanilla reference count handed to the generated start.
     */
    public record StructureGenerationContext(
        SkyIslandChunkGenerator generator,
        BiomeSource biomeSource,
        RegistryAccess registryAccess,
        RandomState randomState,
        StructureTemplateManager templateManager,
        int references,
        StructurePlacementBudget budget
    ) {
    }
}
