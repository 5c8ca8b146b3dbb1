/*
 * Carries the outcome of an accepted placement: the structure and its category, the chunk it came
 * from, its final center block, the host island key and the dimension it sits in.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public record AcceptedStructurePlacement(
    ResourceLocation structureId,
    StructurePlacementCategory category,
    ChunkPos sourceChunk,
    BlockPos finalCenter,
    HostIslandKey hostIslandKey,
    ResourceKey<Level> dimension
) {
}
