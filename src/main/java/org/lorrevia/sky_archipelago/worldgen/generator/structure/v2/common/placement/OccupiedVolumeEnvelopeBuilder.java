/*
 * Contract for deriving the box that a structure start occupies from the start and its overall
 * structure bounds.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public interface OccupiedVolumeEnvelopeBuilder {
    BoundingBox envelope(StructureStart start, BoundingBox structureBounds);
}
