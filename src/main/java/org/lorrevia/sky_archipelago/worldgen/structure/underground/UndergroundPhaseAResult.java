/*
 * Holds the outcome of the horizontal placement search: the chosen host island, its position, the
 * offset from the preferred point, the raw containment ratio and the raw sample count.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.underground;

import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;

public record UndergroundPhaseAResult(
        boolean accepted,
        IslandField.IslandPreview host,
        int x,
        int z,
        int offsetX,
        int offsetZ,
        double containmentRatio,
        int samples,
        String reason
) {
    public static UndergroundPhaseAResult rejectedNoHost() {
        return new UndergroundPhaseAResult(false, null, 0, 0, 0, 0, 0.0, 0, "rejected_underground_phase_a_no_host");
    }

    /**
     * Manhattan length of the offset; for example, offset (-8, 4) costs 12.
     */
    public int movementCost() {
        return Math.abs(offsetX) + Math.abs(offsetZ);
    }
}
