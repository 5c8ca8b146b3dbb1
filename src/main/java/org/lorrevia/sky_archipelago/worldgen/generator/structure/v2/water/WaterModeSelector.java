/*
 * Chooses the water placement mode for a structure id by passing the id straight to the placement
 * policy.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.water;

import net.minecraft.resources.ResourceLocation;

import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementPolicy;
import org.lorrevia.sky_archipelago.worldgen.structure.WaterPlacementMode;

public final class WaterModeSelector {
    public WaterPlacementMode select(StructurePlacementPolicy policy, ResourceLocation structureId) {
        return policy.waterModeFor(structureId);
    }
}
