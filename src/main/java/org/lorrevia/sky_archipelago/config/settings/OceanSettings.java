package org.lorrevia.sky_archipelago.config.settings;

/** The optional ocean below the islands and the shape of its floor. */
public record OceanSettings(
        boolean oceanEnabled,
        int oceanLevelY,
        boolean oceanFloorNoiseEnabled,
        int oceanFloorBaseOffset,
        int oceanFloorNoiseAmplitude,
        double oceanFloorNoiseScale,
        int oceanFloorMinDepth,
        int oceanFloorMaxDepth
) {
}
