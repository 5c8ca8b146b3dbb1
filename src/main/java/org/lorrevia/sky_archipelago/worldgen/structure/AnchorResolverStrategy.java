package org.lorrevia.sky_archipelago.worldgen.structure;

import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Resolves dynamic anchor behavior for special structures.
 */
public interface AnchorResolverStrategy {
    /**
     * Source records how the anchor was obtained; baseY is the vertical base the structure is
     * placed from.
     */
    record DynamicAnchor(int x, int baseY, int z, String source) {
    }

    DynamicAnchor resolve(StructureStart start);
}
