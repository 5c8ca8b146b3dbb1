/*
 * Records how a pre-anchor placement was chosen: the host, the source chunk and the winning anchor
 * chunk, how many anchor attempts ran and which chunks they tried, the probe footprint, both the
 * initial and the final required radius, and the source selection mode, strictness, variant rank,
 * ring, rank and biome.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public record PreAnchorPlacementContext(
    HostIsland host,
    ChunkPos sourceChunk,
    ChunkPos winningAnchorChunk,
    int attemptsUsed,
    List<ChunkPos> attemptedAnchorChunks,
    StructurePlacementCategory category,
    StructureFootprint probeFootprint,
    int initialRequiredRadius,
    int requiredRadius,
    String sourceSelectionMode,
    String sourceSelectionStrictness,
    int selectedAnchorVariantRank,
    int selectedSourceRing,
    String selectedSourceRank,
    String selectedSourceBiome
) {
}
