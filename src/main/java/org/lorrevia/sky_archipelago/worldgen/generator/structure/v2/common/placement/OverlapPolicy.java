/*
 * Contract that decides whether a candidate box of one placement category clashes with an existing
 * box, so rules can depend on both categories.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public interface OverlapPolicy {
    boolean conflicts(BoundingBox candidate,
                      StructurePlacementCategory candidateCategory,
                      BoundingBox existing,
                      StructurePlacementCategory existingCategory);
}
