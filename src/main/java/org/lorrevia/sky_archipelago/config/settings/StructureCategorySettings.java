package org.lorrevia.sky_archipelago.config.settings;

/** Site search and support values of one structure category (surface-sky or small-sky). */
public record StructureCategorySettings(
        double supportThreshold,
        double footprintInsetRatio,
        int searchRadiusChunks,
        int minStableTopCells,
        int topOffset,
        int localSearchStepBlocks,
        int localSearchRadiusBlocks,
        double groundedSampleThreshold,
        int maxGroundGapBlocks,
        int minHostIslandRadius,
        int minHostStableTopCells
) {
}
