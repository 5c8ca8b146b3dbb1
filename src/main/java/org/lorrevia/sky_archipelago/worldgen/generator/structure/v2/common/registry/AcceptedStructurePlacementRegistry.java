package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.AcceptedStructurePlacement;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIslandKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.IslandAwareStructureAnchorResolver;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.ground.IglooPlacementEngine;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * Process-wide record of every accepted structure placement, written by worldgen threads and read
 * by villager map locates and the diversity gate. One entry per structure, source chunk and
 * dimension; a later record for the same key replaces the earlier one.
 */
public final class AcceptedStructurePlacementRegistry {
    /**
     * Both map levels are concurrent because worldgen threads record while locates read. Nothing
     * here ever removes an entry.
     */
    private static final Map<ResourceLocation, Map<PlacementKey, AcceptedStructurePlacement>> BY_STRUCTURE =
            new ConcurrentHashMap<>();
    /**
     * Entries are only ever added. When a placement is replaced, the host of the earlier one still
     * counts as used.
     */
    private static final Set<HostUse> HOST_USES = ConcurrentHashMap.newKeySet();

    private AcceptedStructurePlacementRegistry() {
    }

    /**
     * Records a placement once its start is stored. The placement core calls this for every
     * accepted start.
     */
    public static void record(AcceptedStructurePlacement placement) {
        // computeIfAbsent creates the inner map atomically, so two threads recording the same
        // structure share one map.
        BY_STRUCTURE.computeIfAbsent(placement.structureId(), ignored -> new ConcurrentHashMap<>())
                .put(new PlacementKey(placement.sourceChunk(), placement.dimension()), placement);
        // A placement without a host island is never counted as a host use.
        if (placement.hostIslandKey() != null) {
            HOST_USES.add(new HostUse(placement.structureId(), placement.hostIslandKey()));
        }
    }

    /**
     * The placement of one of the ids in the dimension whose final centre is nearest to origin
     * (horizontally), among those within searchRadius chunks in both x and z and passing filter.
     */
    public static Optional<AcceptedStructurePlacement> findNearestMatchingPlacement(
            Set<ResourceLocation> structureIds,
            BlockPos origin,
            int searchRadius,
            ResourceKey<Level> dimension,
            Predicate<AcceptedStructurePlacement> filter
    ) {
        // The shift is a floor division by 16, so negative coordinates land in the right chunk: x
        // -1 is chunk -1, not 0.
        int originChunkX = origin.getX() >> 4;
        int originChunkZ = origin.getZ() >> 4;
        AcceptedStructurePlacement nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        for (ResourceLocation structureId : structureIds) {
            for (AcceptedStructurePlacement placement : BY_STRUCTURE.getOrDefault(structureId, Map.of()).values()) {
                BlockPos center = placement.finalCenter();
                // The chunk window is a square around the final centre, not the source chunk.
                // Inside it the exact squared block distance decides which placement is nearest.
                if (!dimension.equals(placement.dimension())
                        || Math.abs((center.getX() >> 4) - originChunkX) > searchRadius
                        || Math.abs((center.getZ() >> 4) - originChunkZ) > searchRadius
                        || !filter.test(placement)) {
                    continue;
                }
                // Long arithmetic keeps the squared distances of far-apart coordinates from
                // overflowing int.
                long dx = center.getX() - origin.getX();
                long dz = center.getZ() - origin.getZ();
                long distance = dx * dx + dz * dz;
                // The comparison is strict, so among equally near placements the first one met
                // wins. Concurrent map order makes which one that is unspecified.
                if (distance < nearestDistance) {
                    nearest = placement;
                    nearestDistance = distance;
                }
            }
        }
        return Optional.ofNullable(nearest);
    }

    /**
     * A category is covered for a structure when the island anchor route moves that structure away
     * from where vanilla would place it, so vanilla's locate cannot find it: an anchor-eligible
     * category other than UNDERGROUND, for anything but an igloo (igloos are placed natively).
     */
    public static boolean isCoveredCategory(StructurePlacementCategory category, ResourceLocation structureId) {
        return category != StructurePlacementCategory.UNDERGROUND
                && IslandAwareStructureAnchorResolver.isEligible(structureId, category)
                && !IglooPlacementEngine.supports(structureId);
    }

    /**
     * Looks at every recorded placement of the structure, in every dimension.
     */
    public static boolean hasPlacementInCoveredCategory(ResourceLocation structureId) {
        return BY_STRUCTURE.getOrDefault(structureId, Map.of()).values().stream()
                .anyMatch(placement -> isCoveredCategory(placement.category(), structureId));
    }

    public static boolean hasPlacementOnHost(ResourceLocation structureId, HostIslandKey hostKey) {
        return HOST_USES.contains(new HostUse(structureId, hostKey));
    }

    /**
     * Whether a placement of the structure has its final centre within radius blocks
     * (horizontally) of x/z, in any dimension.
     */
    public static boolean hasPlacementNear(ResourceLocation structureId, int x, int z, int radius) {
        // The cast keeps the square of a large radius from overflowing. The bound is inclusive, so
        // a centre exactly radius blocks away counts.
        long radiusSquared = (long) radius * radius;
        return BY_STRUCTURE.getOrDefault(structureId, Map.of()).values().stream().anyMatch(placement -> {
            long dx = placement.finalCenter().getX() - x;
            long dz = placement.finalCenter().getZ() - z;
            return dx * dx + dz * dz <= radiusSquared;
        });
    }

    private record PlacementKey(ChunkPos sourceChunk, ResourceKey<Level> dimension) {
    }

    private record HostUse(ResourceLocation structureId, HostIslandKey hostKey) {
    }
}
