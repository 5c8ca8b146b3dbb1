package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * For structures without a Y lock: the piece stays wherever post-processing left it.
 */
final class DefaultPostProcessDriftPolicy implements PostProcessDriftPolicy {
    @Override
    public PostProcessDriftDecision evaluate(StructurePlacementPostProcessContext context, StructurePiece piece,
                                             BoundingBox expectedBounds, BoundingBox actualBounds) {
        // Returns ACCEPT for every piece, whatever the gap between expected and actual bounds.
        return PostProcessDriftDecision.ACCEPT;
    }
}
