/*
 * Maps the outcome of a generated underground candidate to one of three routes. An accepted
 * decision is accepted; otherwise the free-text details are scanned for two marker substrings, and
 * those failures route to a cache-invalidating retry while every other failure, including a null
 * decision, routes to a release retry.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Dynamic underground generated-candidate routing policy.
 */
public final class UndergroundAnchorStrategy {
    private UndergroundAnchorStrategy() {
    }

    public static UndergroundGeneratedCandidateRoute routeUndergroundGeneratedCandidate(
        UndergroundGeneratedCandidateDecision decision
    ) {
        if (decision != null && decision.accepted()) {
            return UndergroundGeneratedCandidateRoute.ACCEPT;
        }

        // Example: details containing underground_jigsaw_insufficient_coverage give
        // RETRY_CACHE_INVALID, while unrecognised details give RETRY_RELEASE.
        UndergroundInvalidStartReason reason = placementFailureReason(decision);
        if (reason == UndergroundInvalidStartReason.INSUFFICIENT_PIECE_COVERAGE
            || reason == UndergroundInvalidStartReason.ENTRY_OUTSIDE_CANONICAL_CHUNK) {
            return UndergroundGeneratedCandidateRoute.RETRY_CACHE_INVALID;
        }

        return UndergroundGeneratedCandidateRoute.RETRY_RELEASE;
    }

    private static UndergroundInvalidStartReason placementFailureReason(
        UndergroundGeneratedCandidateDecision decision
    ) {
        // A null decision or null details become empty text, which matches neither marker and
        // yields UNKNOWN_INVALID_START; the entry-outside marker is tested first when both appear.
        String details = decision != null && decision.details() != null
            ? decision.details()
            : "";
        if (details.contains("underground_jigsaw_entry_outside_canonical_chunk")) {
            return UndergroundInvalidStartReason.ENTRY_OUTSIDE_CANONICAL_CHUNK;
        }
        if (details.contains("underground_jigsaw_insufficient_coverage")) {
            return UndergroundInvalidStartReason.INSUFFICIENT_PIECE_COVERAGE;
        }
        return UndergroundInvalidStartReason.UNKNOWN_INVALID_START;
    }

    private enum UndergroundInvalidStartReason {
        INSUFFICIENT_PIECE_COVERAGE,
        ENTRY_OUTSIDE_CANONICAL_CHUNK,
        UNKNOWN_INVALID_START
    }

    public record UndergroundGeneratedCandidateDecision(
        boolean accepted,
        String stage,
        String details,
        StructureStart structureStart
    ) {
    }

    public enum UndergroundGeneratedCandidateRoute {
        ACCEPT,
        RETRY_CACHE_INVALID,
        RETRY_RELEASE
    }
}
