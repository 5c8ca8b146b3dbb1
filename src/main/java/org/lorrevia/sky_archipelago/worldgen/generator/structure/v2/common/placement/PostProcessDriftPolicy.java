/*
 * Contract that compares a piece's expected bounds with its actual bounds after post-processing
 * and returns a drift decision in the given placement context.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public interface PostProcessDriftPolicy {
    PostProcessDriftDecision evaluate(StructurePlacementPostProcessContext context,
                                      StructurePiece piece,
                                      BoundingBox expectedBounds,
                                      BoundingBox actualBounds);
}
