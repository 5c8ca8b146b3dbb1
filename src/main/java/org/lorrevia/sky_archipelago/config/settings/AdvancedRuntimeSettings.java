package org.lorrevia.sky_archipelago.config.settings;

import org.lorrevia.sky_archipelago.config.OceanBlockType;
import org.lorrevia.sky_archipelago.config.TerrainOverlapMode;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementPolicy;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureWhitelist;

/** Advanced runtime settings: the saved flags with the built whitelist and placement policy. */
public record AdvancedRuntimeSettings(
        boolean customStructureRulesEnabled,
        boolean clusterCompanionIslandsEnabled,
        boolean anchorFragmentationEnabled,
        boolean disableIslandsOverOceanBiomes,
        boolean shipwrecksAllowedInAnyBiome,
        int deepslateStartY,
        boolean biomeProfileBlendingEnabled,
        int biomeProfileBlendingRadiusBlocks,
        int biomeProfileBlendingQuantizationSteps,
        boolean biomeProfileBlendingBoundaryOnly,
        TerrainOverlapMode terrainOverlapMode,
        OceanBlockType oceanBlockType,
        StructureWhitelist structureWhitelist,
        StructurePlacementPolicy structurePlacementPolicy,
        boolean reservedFlagA,
        boolean reservedFlagB,
        boolean reservedFlagC
) {
}
