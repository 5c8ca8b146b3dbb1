/*
 * Holds one evaluated sky placement: the host island preview, both footprints, the target center,
 * a local offset and terrain sample statistics. It derives three integer scores from these fields.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.sky.model;

import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;

public record SkyCandidate(
        IslandField.IslandPreview preview,
        StructureFootprint rawFootprint,
        StructureFootprint effectiveFootprint,
        int targetCenterX,
        int targetCenterZ,
        int localOffsetX,
        int localOffsetZ,
        int stableTopCells,
        int groundedSamples,
        double groundedRatio,
        int distanceSquared,
        int topY
) {

    /**
     * Manhattan length of the local offset; e.g. offset (-3, 4) gives 3 + 4 = 7.
     */
    public int movementCost() {
        return Math.abs(localOffsetX) + Math.abs(localOffsetZ);
    }

    /**
     * MID_HIGH maps to 3, VERY_HIGH to 2 and LOW to 1; the switch has no default, so a new band
     * constant must be added here before this compiles.
     */
    public int bandPriority() {
        return switch (preview.heightBand()) {
            case VERY_HIGH -> 2;
            case MID_HIGH -> 3;
            case LOW -> 1;
        };
    }

    /**
     * ANCHOR_PLATEAU maps to 2, SATELLITE to 1 and SPIRE to 0, again without a default branch.
     */
    public int familyPriority() {
        return switch (preview.family()) {
            case ANCHOR_PLATEAU -> 2;
            case SATELLITE -> 1;
            case SPIRE -> 0;
        };
    }
}
