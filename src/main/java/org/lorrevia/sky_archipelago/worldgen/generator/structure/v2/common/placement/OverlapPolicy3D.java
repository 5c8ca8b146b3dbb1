package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * Two placements conflict when their boxes share at least one block in all three axes, whatever
 * their categories.
 */
public final class OverlapPolicy3D implements OverlapPolicy {
    @Override
    public boolean conflicts(BoundingBox candidate,
                             StructurePlacementCategory candidateCategory,
                             BoundingBox existing,
                             StructurePlacementCategory existingCategory) {
        // Categories play no part. BoundingBox bounds are inclusive, so boxes sharing a single
        // edge block conflict, while boxes ending at 10 and starting at 11 do not.
        return candidate.intersects(existing);
    }
}
