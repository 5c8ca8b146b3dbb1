package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

/**
 * The vertical correction to apply to a piece after post-processing: 0 keeps it where it ended,
 * anything else moves it back by that many blocks.
 */
public record PostProcessDriftDecision(int correctionY) {
    /**
     * A zero correction leaves the piece wherever post-processing put it.
     */
    static final PostProcessDriftDecision ACCEPT = new PostProcessDriftDecision(0);
}
