/*
 * Contract for looking up reserved placements that may touch a given bounding box.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public interface ReservationReader {
    List<ReservedPlacement> candidatesForBounds(BoundingBox bounds);
}
