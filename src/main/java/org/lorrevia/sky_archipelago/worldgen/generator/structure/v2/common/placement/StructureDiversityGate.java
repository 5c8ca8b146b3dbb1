package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIslandKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.AcceptedStructurePlacementRegistry;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * Keeps the same structure from piling up: a host island holds one placement of each structure
 * id, and an origin is refused when a placement of that id already stands within the policy's
 * diversity spacing. Both answers come from the accepted-placement registry.
 */
final class StructureDiversityGate {
    /**
     * Distance is measured from the middle block of the origin chunk. The origin is accepted only
     * when the registry reports no placement of this id within diversitySpacing.
     */
    OriginResult evaluateOrigin(ResourceLocation structureId, ChunkPos origin, StructurePlacementPolicy policy) {
        return new OriginResult(!AcceptedStructurePlacementRegistry.hasPlacementNear(
                structureId, origin.getMiddleBlockX(), origin.getMiddleBlockZ(), policy.diversitySpacing()));
    }

    HostResult evaluateHost(ResourceLocation structureId,
                            StructurePlacementCategory category,
                            HostIslandKey hostKey,
                            StructurePlacementPolicy policy) {
        // Refused when this id already has a placement on the host island, whatever the category
        // or policy.
        return new HostResult(!AcceptedStructurePlacementRegistry.hasPlacementOnHost(structureId, hostKey));
    }

    record OriginResult(boolean accepted) {
    }

    record HostResult(boolean accepted) {
    }
}
