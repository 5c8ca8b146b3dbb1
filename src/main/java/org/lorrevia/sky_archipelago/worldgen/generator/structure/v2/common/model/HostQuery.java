/*
 * Bundles the inputs of a host search: structure id and category, the vanilla origin chunk, block
 * origin X and Z, the search radius and the placement policy.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public record HostQuery(
    ResourceLocation structureId,
    StructurePlacementCategory category,
    ChunkPos vanillaOrigin,
    int originX,
    int originZ,
    int searchRadius,
    StructurePlacementPolicy policy
) {
}
