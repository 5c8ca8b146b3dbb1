/*
 * Reports the result of resolving anchors for one vanilla opportunity chunk: candidate anchors
 * with their biome decisions, a cache disposition, free-form details and a block of diagnostic
 * counters. The compact constructors normalize their inputs, so the candidate list and the
 * diagnostics are never null, and neither are the two host description strings inside the
 * diagnostics.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.IslandAwareStructureAnchorCache;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public record ResolvedIslandStructureAnchorCandidates(
    ChunkPos vanillaOpportunityChunk,
    StructurePlacementCategory category,
    ResourceLocation structureId,
    List<Candidate> candidates,
    IslandAwareStructureAnchorCache.CacheDisposition disposition,
    String details,
    Diagnostics diagnostics
) {
    /**
     * A null list becomes empty and any other list is copied into an unmodifiable one, so later
     * changes to the caller's list do not reach this record; List.copyOf throws if an element is
     * null.
     */
    public ResolvedIslandStructureAnchorCandidates {
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
        diagnostics = diagnostics == null ? Diagnostics.EMPTY : diagnostics;
    }

    public boolean hasCandidates() {
        return !candidates.isEmpty();
    }

    public record Candidate(
        ResolvedIslandStructureAnchor anchor,
        String biomeDecision,
        String details
    ) {
    }

    public record Diagnostics(
        int hostPreviewCount,
        int selectedHostCount,
        int siteOffsetsEvaluated,
        int siteRejectedOutsideRadius,
        int siteRejectedMissingColumns,
        int siteRejectedPoorGrounding,
        int siteRejectedTopVariation,
        int biomeRejectedCount,
        int preScoreHardRejectedOutsideRadius,
        int preScoreHardRejectedMissingCenter,
        int preScoreSoftCandidates,
        int finalOverlapRejected,
        String primarySelectedHostFamily,
        String primarySelectedHostArchetype,
        int selectedAnchorPlateauHosts,
        int selectedSatelliteHosts,
        int selectedClassicHosts,
        int selectedBowlCraterHosts,
        int selectedCrescentHosts,
        int selectedTerraceHosts,
        boolean expansionTriggered,
        boolean siteBudgetExhausted
    ) {
        /**
         * Shared value used whenever a caller passes null diagnostics: every counter is zero, both
         * strings are empty and both flags are false.
         */
        public static final Diagnostics EMPTY = new Diagnostics(
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0,
            "", "", 0, 0, 0, 0, 0, 0, false, false
        );

        /**
         * Null family and archetype names become empty strings, so readers can compare them
         * without null checks.
         */
        public Diagnostics {
            primarySelectedHostFamily = primarySelectedHostFamily == null ? "" : primarySelectedHostFamily;
            primarySelectedHostArchetype = primarySelectedHostArchetype == null ? "" : primarySelectedHostArchetype;
        }
    }
}
