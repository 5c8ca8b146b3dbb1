package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * A 3D volume held by one accepted structure, with the chunk its placement was sourced from. The
 * island layout seed and the level seed name the world it belongs to; reservations of different
 * worlds never conflict.
 */
public record ReservedPlacement(
    ResourceLocation structureId,
    int sourceChunkX,
    int sourceChunkZ,
    BoundingBox bounds,
    StructurePlacementCategory category,
    long layoutSeed,
    long levelSeed
) {
    public ReservedPlacement {
        // BoundingBox is mutable, so the reservation keeps its own copy.
        bounds = bounds.moved(0, 0, 0);
    }

    /**
     * Both seeds must match. An equal layout seed under a different level seed counts as another
     * world.
     */
    boolean sameWorld(long otherLayoutSeed, long otherLevelSeed) {
        return layoutSeed == otherLayoutSeed && levelSeed == otherLevelSeed;
    }
}
