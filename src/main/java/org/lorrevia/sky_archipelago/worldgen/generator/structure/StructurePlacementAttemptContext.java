/*
 * Bundles the shared pass context with one structure entry's identity, configured and effective
 * category, references count and generation context for a single placement attempt.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementRequest;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public record StructurePlacementAttemptContext(
        StructurePlacementPassContext pass,
        StructureSet.StructureSelectionEntry entry,
        Structure structure,
        ResourceLocation structureId,
        StructurePlacementCategory configuredCategory,
        StructurePlacementCategory effectiveCategory,
        int references,
        PlacementRequest.StructureGenerationContext generationContext
) {
}
