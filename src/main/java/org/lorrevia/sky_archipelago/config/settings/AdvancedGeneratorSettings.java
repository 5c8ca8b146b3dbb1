package org.lorrevia.sky_archipelago.config.settings;

import java.util.List;

import org.lorrevia.sky_archipelago.config.OceanBlockType;
import org.lorrevia.sky_archipelago.config.TerrainOverlapMode;

/** Advanced saved settings: flags, ocean block, raw structure entry lists and category tokens. */
public record AdvancedGeneratorSettings(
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
        List<String> structureWhitelistEntries,
        List<String> structureDenylistEntries,
        List<String> structureCategoryOverrideEntries,
        List<String> waterStructureCategoryTokens,
        List<String> skyStructureCategoryTokens,
        List<String> groundStructureCategoryTokens,
        List<String> undergroundStructureCategoryTokens,
        List<String> villageStructureCategoryTokens,
        List<String> strongholdStructureCategoryTokens,
        boolean reservedFlagA,
        boolean reservedFlagB,
        boolean reservedFlagC
) {
    public AdvancedGeneratorSettings {
        structureWhitelistEntries = List.copyOf(structureWhitelistEntries);
        structureDenylistEntries = List.copyOf(structureDenylistEntries);
        structureCategoryOverrideEntries = List.copyOf(structureCategoryOverrideEntries);
        waterStructureCategoryTokens = List.copyOf(waterStructureCategoryTokens);
        skyStructureCategoryTokens = List.copyOf(skyStructureCategoryTokens);
        groundStructureCategoryTokens = List.copyOf(groundStructureCategoryTokens);
        undergroundStructureCategoryTokens = List.copyOf(undergroundStructureCategoryTokens);
        villageStructureCategoryTokens = List.copyOf(villageStructureCategoryTokens);
        strongholdStructureCategoryTokens = List.copyOf(strongholdStructureCategoryTokens);
    }
}
