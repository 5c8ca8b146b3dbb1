/*
 * Answers villager map structure lookups from the recorded accepted structure placements when the
 * level uses SkyIslandChunkGenerator. resolve turns the destination tag into structure ids and
 * passes them to resolveRequestedIds with the generator's placement policy. That method answers
 * only when every id is covered. It returns the nearest placement whose native structure reference
 * is ready, otherwise MISS_NOT_READY when only unready placements match, otherwise MISS_NO_MATCH.
 * DELEGATE means this class gives no answer and leaves the lookup to the caller.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.Nullable;
import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.AcceptedStructurePlacement;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementPolicy;

public final class SkyVillagerTradeLocateCache {
    /**
     * withDefaultNamespace puts this id in the minecraft namespace.
     */
    private static final ResourceLocation MONUMENT_ID = ResourceLocation.withDefaultNamespace("monument");

    private SkyVillagerTradeLocateCache() {
    }

    public static LocateResult resolve(
            ServerLevel level,
            TagKey<Structure> destination,
            BlockPos origin,
            int searchRadius,
            boolean skipKnownStructures
    ) {
        // Missing inputs and other generators give DELEGATE rather than a miss, so the caller is
        // never told a structure is absent by code that does not model that world.
        if (level == null || destination == null || origin == null) {
            return LocateResult.delegate();
        }

        if (!(level.getChunkSource().getGenerator() instanceof SkyIslandChunkGenerator generator)) {
            return LocateResult.delegate();
        }

        var structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // Holders without a registry key are skipped; an unknown tag yields an empty set, which
        // resolveRequestedIds turns into DELEGATE.
        Set<ResourceLocation> requestedIds = structureRegistry.getTag(destination)
                .map(holders -> holders.stream()
                        .map(holder -> holder.unwrapKey().map(ResourceKey::location).orElse(null))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toUnmodifiableSet()))
                .orElse(Set.of());

        LocateResult result = resolveRequestedIds(
                requestedIds,
                generator.resolvedSkyIslandSettings().advanced().structurePlacementPolicy(),
                origin,
                searchRadius,
                level.dimension()
        );

        debug("villager_map_locate decision={} tag={} ids={} origin=[{}, {}, {}] radius={} skipKnown={} dimension={}",
                result.decision(),
                destination.location(),
                requestedIds,
                origin.getX(),
                origin.getY(),
                origin.getZ(),
                searchRadius,
                skipKnownStructures,
                level.dimension().location());
        return result;
    }

    static LocateResult resolveRequestedIds(
            Set<ResourceLocation> requestedIds,
            StructurePlacementPolicy placementPolicy,
            BlockPos origin,
            int searchRadius,
            ResourceKey<Level> dimension
    ) {
        if (requestedIds == null
                || requestedIds.isEmpty()
                || placementPolicy == null
                || origin == null
                || dimension == null) {
            return LocateResult.delegate();
        }

        // If any id lacks coverage, an answer could miss a closer structure of that id, so any
        // partial coverage delegates.
        if (!isFullyCacheCovered(requestedIds, placementPolicy)) {
            return LocateResult.delegate();
        }

        // Counts only placements whose structure reference is ready at their source chunk and
        // dimension; a hit returns the placement's final center.
        Optional<AcceptedStructurePlacement> readyMatch = AcceptedStructurePlacementRegistry.findNearestMatchingPlacement(
                requestedIds,
                origin,
                searchRadius,
                dimension,
                placement -> NativeStructureReferenceRegistry.isReady(placement.structureId(), placement.sourceChunk(), placement.dimension())
        );
        if (readyMatch.isPresent()) {
            return LocateResult.hit(readyMatch.get().finalCenter());
        }

        // This second search has no filter and serves only to choose between the two misses, since
        // its position is never returned. For example, one unready placement within the radius
        // gives MISS_NOT_READY.
        Optional<AcceptedStructurePlacement> pendingMatch = AcceptedStructurePlacementRegistry.findNearestMatchingPlacement(
                requestedIds,
                origin,
                searchRadius,
                dimension,
                placement -> true
        );
        return pendingMatch.isPresent()
                ? LocateResult.missNotReady()
                : LocateResult.missNoMatch();
    }

    static boolean isFullyCacheCovered(Set<ResourceLocation> requestedIds, StructurePlacementPolicy placementPolicy) {
        if (requestedIds == null || requestedIds.isEmpty() || placementPolicy == null) {
            return false;
        }
        return requestedIds.stream().allMatch(structureId -> isCacheCovered(structureId, placementPolicy));
    }

    /**
     * Checks run in order: category coverage first, then the monument id, then a recorded
     * placement in a covered category.
     */
    static boolean isCacheCovered(ResourceLocation structureId, StructurePlacementPolicy placementPolicy) {
        if (structureId == null || placementPolicy == null) {
            return false;
        }

        StructurePlacementCategory category = placementPolicy.categoryFor(structureId);
        if (AcceptedStructurePlacementRegistry.isCoveredCategory(category, structureId)) {
            return true;
        }

        // Monuments are always treated as covered.
        if (MONUMENT_ID.equals(structureId)) {
            return true;
        }

        // Otherwise covered only when a placement for this id was recorded in a covered category.
        return AcceptedStructurePlacementRegistry.hasPlacementInCoveredCategory(structureId);
    }

    /**
     * Logs at info level, only when structure debugging is enabled in the server config.
     */
    private static void debug(String message, Object... args) {
        if (SkyIslandServerConfig.structureDebugEnabled()) {
            SkyArchipelago.LOGGER.info(message, args);
        }
    }

    /**
     * match is non-null only for HIT; every other decision carries null.
     */
    public record LocateResult(Decision decision, @Nullable BlockPos match) {
        public static LocateResult delegate() {
            return new LocateResult(Decision.DELEGATE, null);
        }

        public static LocateResult missNoMatch() {
            return new LocateResult(Decision.MISS_NO_MATCH, null);
        }

        public static LocateResult missNotReady() {
            return new LocateResult(Decision.MISS_NOT_READY, null);
        }

        public static LocateResult hit(BlockPos match) {
            return new LocateResult(Decision.HIT, match);
        }

        @Nullable
        public BlockPos match() {
            return this.match;
        }
    }

    public enum Decision {
        DELEGATE,
        MISS_NO_MATCH,
        MISS_NOT_READY,
        HIT
    }
}
