/*
 * Maps a built structure start to the bounding box used as its anchor bounds.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public interface AnchorBoundsResolver {
    BoundingBox resolve(StructureStart structureStart);
}
