package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * For Y-locked structures: a piece that drifted vertically is clamped back to its expected bottom,
 * unless the adapter allows the drift.
 */
final class LockedYClampPolicy implements PostProcessDriftPolicy {
    @Override
    public PostProcessDriftDecision evaluate(StructurePlacementPostProcessContext context, StructurePiece piece,
                                             BoundingBox expectedBounds, BoundingBox actualBounds) {
        // The adapter's permission is checked first, so an allowed drift is never clamped, however
        // large.
        if (context.adapter().allowTerrainHeightReanchorDrift(context, piece)) {
            return PostProcessDriftDecision.ACCEPT;
        }
        // Positive when the piece sank and negative when it rose. For example, an expected minY of
        // 64 and an actual minY of 60 give +4.
        return new PostProcessDriftDecision(expectedBounds.minY() - actualBounds.minY());
    }
}
