/*
 * Holds the outcome of the depth search: base Y, offset, stone ratio, supported core count and the
 * number of heights scored.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.underground;

public record UndergroundPhaseBResult(
        boolean accepted,
        int baseY,
        int yDelta,
        double stoneRatio,
        int supportCount,
        int samplesEvaluated,
        String reason
) {
    public static UndergroundPhaseBResult rejected() {
        return new UndergroundPhaseBResult(false, 0, 0, 0.0, 0, 0, "rejected_underground_phase_b_no_depth_fit");
    }
}
