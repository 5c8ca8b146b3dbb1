package org.lorrevia.sky_archipelago.config.settings;

/** Island field shape: density, radii, heights, bands, spacing, relief, archetypes and ocean. */
public record TerrainSettings(
        double islandDensity,
        int minIslandRadius,
        int maxIslandRadius,
        IslandSizeSettings islandSize,
        int minIslandY,
        int maxIslandY,
        int maxIslandThicknessBlocks,
        double lowBandWeight,
        double midHighBandWeight,
        double veryHighBandWeight,
        int lowBandCenterOffset,
        int veryHighBandCenterOffset,
        ClusterSpacingSettings spacing,
        double terrainReliefScale,
        ArchetypeSettings archetypes,
        OceanSettings ocean
) {
}
