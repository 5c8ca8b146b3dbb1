/*
 * Ties a vanilla structure opportunity chunk to a canonical start chunk and a block site on an
 * island host, along with that host's key, the placement category and the structure id.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public record ResolvedIslandStructureAnchor(
    ChunkPos vanillaOpportunityChunk,
    ChunkPos canonicalStartChunk,
    BlockPos site,
    HostIsland host,
    HostIslandKey hostKey,
    StructurePlacementCategory category,
    ResourceLocation structureId
) {
}
