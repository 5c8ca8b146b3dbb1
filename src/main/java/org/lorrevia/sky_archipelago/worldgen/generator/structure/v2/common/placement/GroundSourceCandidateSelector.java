/*
 * Picks and ranks chunks around host islands that can supply a structure's ground pieces, while
 * spending a bounded number of biome probes. Each probe takes a site offset from the
 * StructurePlacementBudget and asks the BiomeEvaluator to classify the chunk. The result is
 * tallied in a per-call SelectionAccumulator and in per-host HostProbeStats, and accepted chunks
 * go into a pool keyed by chunk position. LEGACY_RANKED probes rings 0-2 in one pass and emits the
 * best maxAnchors by CANDIDATE_ORDER. STAGED_VILLAGE probes rings 0-1, filters that one pool
 * through three stages in turn, and probes ring 2 only when all three come up empty. When a run
 * ends with nothing chosen, hosts whose every probed chunk was rejected are recorded as misses in
 * GroundSourceSelectionCache, and later calls with the same keys skip them.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructurePlacementBudget;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIsland;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * Chooses ranked ground-piece source candidates for a structure group.
 * Candidate ranking is deterministic, and biome probes are bounded by the configured probe budgets.
 * STAGED_VILLAGE's ring-expansion pass is only entered after the near-ring stages produced no candidate.
 *
 * <p>STAGED_VILLAGE first probes rings 0-1. Non-native family-relaxed candidates are accepted only
 * after exact native fallback is exhausted, and ring 2 remains disabled for small hosts by
 * {@link Config#ring2MinUsableRadius}.</p>
 */
public final class GroundSourceCandidateSelector {

    /**
     * Sort keys in priority order: PREFERRED before anything else, native-compatible first, then
     * EXACT, FAMILY, NONE, then lower ring, lower variant rank, larger usable radius, more stable
     * top cells, shorter distance to the host center, and finally host preview x then z. List.sort
     * is stable, so any candidates still tied keep the order in which they were pooled.
     */
    private static final Comparator<EvaluatedCandidate> CANDIDATE_ORDER = Comparator
        .comparingInt((EvaluatedCandidate candidate) -> candidate.evaluation().classification() == Classification.PREFERRED ? 0 : 1)
        .thenComparingInt(candidate -> candidate.evaluation().nativeCompatible() ? 0 : 1)
        .thenComparingInt(candidate -> switch (candidate.evaluation().sourceMatch()) {
            // The ranks are given explicitly here, so reordering the SourceMatch constants would
            // not change the sort.
            case EXACT -> 0;
            case FAMILY -> 1;
            case NONE -> 2;
        })
        .thenComparingInt(candidate -> candidate.candidate().ring())
        .thenComparingInt(candidate -> candidate.candidate().variantRank())
        .thenComparing(candidate -> candidate.candidate().host().usableRadius(), Comparator.reverseOrder())
        .thenComparing(candidate -> candidate.candidate().host().stableTopCells(), Comparator.reverseOrder())
        .thenComparingLong(candidate -> candidate.candidate().distanceSquaredToHostCenter())
        .thenComparingInt(candidate -> candidate.candidate().host().preview().x())
        .thenComparingInt(candidate -> candidate.candidate().host().preview().z());

    /**
     * Evaluates source biomes for a single candidate source chunk.
     * Implementations must be side-effect free with respect to probe accounting; the selector owns
     * probe-budget caps and cache recording.
     */
    @FunctionalInterface
    public interface BiomeEvaluator {
        /**
         * Called once per probed chunk, after its site offset has been spent. A REJECTED result
         * drops the chunk from the pool, but it still counts as a probe.
         */
        Evaluation evaluate(RawCandidate candidate);
    }

    /**
     * Optional host-level prefilter run before source-biome probes.
     */
    @FunctionalInterface
    public interface HostEligibility {
        /**
         * Called once per host by the filtering select overload, before any probing. Hosts that
         * fail never cost a probe, and they are not counted in the host-radius or ring-expansion
         * diagnostics.
         */
        boolean eligible(HostIsland host);
    }

    /**
     * Strictness mode carried into the diagnostics.
     */
    public enum Strictness {
        STRICT,
        RANKED
    }

    /**
     * LEGACY_RANKED makes one pass over rings 0-2 with the whole probe budget. STAGED_VILLAGE
     * splits the budget between a rings 0-1 pass and a reserved ring-2 pass.
     */
    public enum Strategy {
        LEGACY_RANKED,
        STAGED_VILLAGE
    }

    /**
     * RANKED is used only by the legacy path. The staged path tries STRICT_EXACT, ALLOWED_EXACT,
     * RELAXED_FAMILY and then RING_EXPANDED, stopping at the first stage that yields a candidate.
     * The stage is stamped on each SelectedCandidate, and its name goes into the diagnostics.
     */
    public enum SelectionStage {
        RANKED,
        STRICT_EXACT,
        ALLOWED_EXACT,
        RELAXED_FAMILY,
        RING_EXPANDED
    }

    /**
     * Declaration order does not matter for ranking, because CANDIDATE_ORDER maps EXACT, FAMILY
     * and NONE to 0, 1 and 2 itself.
     */
    public enum SourceMatch {
        NONE,
        EXACT,
        FAMILY
    }

    /**
     * Source-biome classification used for ranking and candidate acceptance.
     */
    public enum Classification {
        REJECTED,
        ALLOWED,
        PREFERRED
    }

    /**
     * Selection result and diagnostic counters for one layout request.
     */
    public record Result(List<SelectedCandidate> candidates, Diagnostics diagnostics) {
        /**
         * Every counter is zero except biomeProbeRadiusChunks, which is -1, the same "no ring
         * probed" value the accumulator starts with. With a null config, mode becomes "" and
         * strictness stays null.
         */
        static Result empty(Config config) {
            return new Result(List.of(), new Diagnostics(0, 0, 0, 0, 0, 0, false, "", config == null ? "" : config.mode(), config == null ? null : config.strictness(), List.of(), "", "", false, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", 0, 0, 0, -1, 0));
        }
    }

    /**
     * Aggregated source-chunk probing and exhaustion diagnostics.
     */
    public record Diagnostics(
        int candidateSourceChunks,
        int biomeProbeChunks,
        int preferredSourceChunks,
        int allowedSourceChunks,
        int rejectedSourceChunks,
        int relaxedFamilySourceChunks,
        boolean sourceBiomeExhausted,
        String exhaustionReason,
        String mode,
        Strictness strictness,
        List<HostIsland> exhaustedBiomeHosts,
        String selectedStage,
        String exhaustionStage,
        boolean relaxedFamilyUsed,
        boolean ringExpansionTriggered,
        int strictExactProbeChunks,
        int allowedExactProbeChunks,
        int relaxedFamilyProbeChunks,
        int ringExpandedProbeChunks,
        int nearRingProbeChunks,
        int ringExpansionEligibleHostCount,
        int maxCandidateHostRadius,
        int maxCandidateHostStableTopScore,
        int ringExpansionRemainingProbeChunks,
        String ringExpansionSkipReason,
        int ring0CandidateSourceChunks,
        int ring1CandidateSourceChunks,
        int ring2CandidateSourceChunks,
        int biomeProbeRadiusChunks,
        int largestFullyRejectedHostUsableRadius
    ) {}

    /**
     * Declarative selector tuning for one structure group's ground-source selection.
     */
    public record Config(
        String mode,
        Strictness strictness,
        int maxBiomeProbeChunks,
        int maxAnchors,
        int ring2MinUsableRadius,
        Strategy strategy,
        int ringExpansionReservedProbeChunks
    ) {
        /**
         * Defaults to LEGACY_RANKED with no reservation. nearRingProbeBudget then returns the
         * whole maxBiomeProbeChunks, and ringExpansionProbeBudget returns 0.
         */
        public Config(String mode, Strictness strictness, int maxBiomeProbeChunks, int maxAnchors, int ring2MinUsableRadius) {
            this(mode, strictness, maxBiomeProbeChunks, maxAnchors, ring2MinUsableRadius, Strategy.LEGACY_RANKED, 0);
        }

        public Config(String mode, Strictness strictness, int maxBiomeProbeChunks, int maxAnchors, int ring2MinUsableRadius, Strategy strategy) {
            // STAGED_VILLAGE reserves up to 8 probes for ring expansion, but never the whole budget,
            // so the near rings, which expansion waits on, always get a probe. For example, a
            // budget of 20 gives 8 reserved, 5 gives 4, and 1 or a negative budget gives 0.
            this(mode, strictness, maxBiomeProbeChunks, maxAnchors, ring2MinUsableRadius, strategy, strategy == Strategy.STAGED_VILLAGE ? Math.min(8, Math.max(0, maxBiomeProbeChunks - 1)) : 0);
        }

        /**
         * Caps the rings 0-1 pass in the staged path. The legacy path reads maxBiomeProbeChunks
         * directly instead.
         */
        public int nearRingProbeBudget() {
            // STAGED_VILLAGE near rings get what is left after the reservation, never below zero.
            // For example, 20 minus 8 leaves 12, and 5 minus 4 leaves 1.
            return strategy != Strategy.STAGED_VILLAGE ? maxBiomeProbeChunks : Math.max(0, maxBiomeProbeChunks - ringExpansionReservedProbeChunks);
        }

        /**
         * Clamps the reservation into the range 0 to maxBiomeProbeChunks, so a
         * canonical-constructor reservation larger than the total cannot exceed it. For example, a
         * total of 5 with 10 reserved gives 5, while the near rings get max(0, 5 - 10) = 0.
         * LEGACY_RANKED always gets 0.
         */
        public int ringExpansionProbeBudget() {
            return strategy != Strategy.STAGED_VILLAGE ? 0 : Math.max(0, Math.min(maxBiomeProbeChunks, ringExpansionReservedProbeChunks));
        }
    }

    /**
     * Classification plus optional source biome identity for one candidate.
     */
    public record Evaluation(Classification classification, ResourceLocation biomeId, SourceMatch sourceMatch, boolean nativeCompatible) {
        /**
         * Rejected evaluations are never native-compatible, whichever match is given.
         */
        public static Evaluation rejected(ResourceLocation biomeId) { return new Evaluation(Classification.REJECTED, biomeId, SourceMatch.NONE, false); }
        public static Evaluation rejected(ResourceLocation biomeId, SourceMatch sourceMatch) { return new Evaluation(Classification.REJECTED, biomeId, sourceMatch, false); }
        /**
         * The one-argument form means ALLOWED with no source match but native-compatible. In the
         * staged path this passes the ALLOWED_EXACT stage even though it is not EXACT.
         */
        public static Evaluation allowed(ResourceLocation biomeId) { return new Evaluation(Classification.ALLOWED, biomeId, SourceMatch.NONE, true); }
        public static Evaluation allowed(ResourceLocation biomeId, SourceMatch sourceMatch, boolean nativeCompatible) { return new Evaluation(Classification.ALLOWED, biomeId, sourceMatch, nativeCompatible); }
        /**
         * Preferred evaluations are always native-compatible, and the one-argument form assumes an
         * EXACT match, so such a chunk passes the STRICT_EXACT stage.
         */
        public static Evaluation preferred(ResourceLocation biomeId) { return new Evaluation(Classification.PREFERRED, biomeId, SourceMatch.EXACT, true); }
        public static Evaluation preferred(ResourceLocation biomeId, SourceMatch sourceMatch) { return new Evaluation(Classification.PREFERRED, biomeId, sourceMatch, true); }
    }

    /**
     * Un-evaluated candidate derived from one host and ring scan order.
     */
    public record RawCandidate(HostIsland host, ChunkPos chunkPos, int ring, int variantRank, long distanceSquaredToHostCenter) {}

    /**
     * Selected ground source chunk emitted by the selector.
     */
    public record SelectedCandidate(
        HostIsland host,
        ChunkPos chunkPos,
        int ring,
        int variantRank,
        Classification classification,
        ResourceLocation biomeId,
        int candidateRank,
        SelectionStage selectionStage,
        SourceMatch sourceMatch,
        boolean nativeCompatible
    ) {}

    /**
     * Selects ground-source candidates using the full candidate budget.
     */
    public Result select(
        ResourceLocation structureId,
        StructurePlacementCategory category,
        ChunkPos sourceChunk,
        List<HostIsland> hosts,
        SkyIslandSettings settings,
        long layoutSeed,
        ResourceKey<Level> dimension,
        int requiredRadius,
        Config config,
        StructurePlacementBudget budget,
        BiomeEvaluator biomeEvaluator
    ) {
        // Returns before any probe or site offset is spent. A null config yields empty diagnostics
        // with mode "" and null strictness.
        if (hosts == null || hosts.isEmpty() || config == null) {
            return Result.empty(config);
        }
        // Without an evaluator, every probed chunk is ALLOWED, has no source match, is
        // native-compatible and has a null biome id. The legacy path therefore accepts every
        // probe, and the staged path picks them at ALLOWED_EXACT.
        BiomeEvaluator effectiveBiomeEvaluator = biomeEvaluator == null ? raw -> Evaluation.allowed(null) : biomeEvaluator;
        return switch (config.strategy()) {
            case LEGACY_RANKED -> selectLegacy(structureId, category, sourceChunk, hosts, settings, layoutSeed, dimension, requiredRadius, config, budget, effectiveBiomeEvaluator);
            case STAGED_VILLAGE -> selectStagedVillage(structureId, category, sourceChunk, hosts, settings, layoutSeed, dimension, requiredRadius, config, budget, effectiveBiomeEvaluator);
        };
    }

    /**
     * Host-prefilter overload. Source-biome probes are spent only on eligible hosts.
     */
    public Result select(
        ResourceLocation structureId,
        StructurePlacementCategory category,
        ChunkPos sourceChunk,
        List<HostIsland> hosts,
        SkyIslandSettings settings,
        long layoutSeed,
        ResourceKey<Level> dimension,
        int requiredRadius,
        Config config,
        StructurePlacementBudget budget,
        BiomeEvaluator biomeEvaluator,
        HostEligibility hostEligibility
    ) {
        // With no filter, or no hosts, this falls through unfiltered, so a null or empty host list
        // still ends in Result.empty.
        if (hosts == null || hosts.isEmpty() || hostEligibility == null) {
            return select(structureId, category, sourceChunk, hosts, settings, layoutSeed, dimension, requiredRadius, config, budget, biomeEvaluator);
        }
        // Keeps host order. If no host is eligible, the list is empty and the delegated call
        // returns an empty result without probing.
        List<HostIsland> eligibleHosts = hosts.stream().filter(hostEligibility::eligible).toList();
        return select(structureId, category, sourceChunk, eligibleHosts, settings, layoutSeed, dimension, requiredRadius, config, budget, biomeEvaluator);
    }

    /**
     * One pass over rings 0-2 capped at maxBiomeProbeChunks. Ring 2 is still skipped for hosts
     * smaller than ring2MinUsableRadius, inside candidatesForHost.
     */
    private Result selectLegacy(
        ResourceLocation structureId,
        StructurePlacementCategory category,
        ChunkPos sourceChunk,
        List<HostIsland> hosts,
        SkyIslandSettings settings,
        long layoutSeed,
        ResourceKey<Level> dimension,
        int requiredRadius,
        Config config,
        StructurePlacementBudget budget,
        BiomeEvaluator biomeEvaluator
    ) {
        SelectionAccumulator accumulator = new SelectionAccumulator(config);
        Map<Long, HostProbeStats> hostStats = new LinkedHashMap<>();
        Map<Long, EvaluatedCandidate> distinct = new LinkedHashMap<>();
        // Host maxima are taken over every passed host, including hosts the probe loop later skips
        // as cached misses.
        accumulator.maxCandidateHostRadius = hosts.stream().mapToInt(HostIsland::usableRadius).max().orElse(0);
        accumulator.maxCandidateHostStableTopScore = hosts.stream().mapToInt(HostIsland::stableTopCells).max().orElse(0);
        // In this path the count is only reported and does not affect selection.
        accumulator.ringExpansionEligibleHostCount = (int) hosts.stream().filter(host -> host.usableRadius() >= config.ring2MinUsableRadius()).count();

        // Rings 0 to 2 with the full budget. Hosts already cached as misses for this reason are
        // skipped without cost.
        ProbeStopReason stopReason = collectCandidates(
            structureId,
            category,
            sourceChunk,
            hosts,
            settings,
            layoutSeed,
            dimension,
            requiredRadius,
            budget,
            biomeEvaluator,
            config,
            0,
            2,
            config.maxBiomeProbeChunks(),
            GroundSourceSelectionCache.Reason.NO_COMPATIBLE_SOURCE_BIOME,
            accumulator,
            hostStats,
            distinct
        );
        // Legacy has a single stage: the whole pool is sorted and cut to maxAnchors.
        List<SelectedCandidate> emitted = emit(new ArrayList<>(distinct.values()), config.maxAnchors(), SelectionStage.RANKED);
        // Needs an empty emission, at least one rejection and at least one probe. Recording also
        // requires each host to have no accepted chunk, so a host with accepted chunks is never
        // cached even when maxAnchors leaves nothing emitted.
        boolean sourceBiomeExhausted = emitted.isEmpty() && accumulator.rejectedSourceChunks > 0 && accumulator.biomeProbeChunks > 0;
        // No misses are cached when the pass stopped because site offsets ran out.
        if (sourceBiomeExhausted && stopReason != ProbeStopReason.SITE_OFFSET_EXHAUSTED) {
            accumulator.exhaustedBiomeHosts = recordSourceBiomeExhaustion(
                structureId,
                category,
                dimension,
                settings,
                layoutSeed,
                sourceChunk,
                requiredRadius,
                hosts,
                hostStats,
                GroundSourceSelectionCache.Reason.NO_COMPATIBLE_SOURCE_BIOME
            );
        }
        accumulator.sourceBiomeExhausted = sourceBiomeExhausted;
        accumulator.exhaustionReason = sourceBiomeExhausted ? "source_biome_exhausted" : "";
        // The stage name is set only when something was emitted, and stays "" otherwise.
        accumulator.selectedStage = emitted.isEmpty() ? "" : SelectionStage.RANKED.name();
        accumulator.exhaustionStage = sourceBiomeExhausted ? SelectionStage.RANKED.name() : "";
        // The copy is unmodifiable, so callers cannot alter the emitted list.
        return new Result(List.copyOf(emitted), accumulator.toDiagnostics());
    }

    private Result selectStagedVillage(
        ResourceLocation structureId,
        StructurePlacementCategory category,
        ChunkPos sourceChunk,
        List<HostIsland> hosts,
        SkyIslandSettings settings,
        long layoutSeed,
        ResourceKey<Level> dimension,
        int requiredRadius,
        Config config,
        StructurePlacementBudget budget,
        BiomeEvaluator biomeEvaluator
    ) {
        // One accumulator and one hostStats map serve both the near pass and the ring-2 pass.
        // Per-host expected and evaluated totals therefore span both passes.
        SelectionAccumulator accumulator = new SelectionAccumulator(config);
        Map<Long, HostProbeStats> hostStats = new LinkedHashMap<>();
        Map<Long, EvaluatedCandidate> nearDistinct = new LinkedHashMap<>();
        accumulator.maxCandidateHostRadius = hosts.stream().mapToInt(HostIsland::usableRadius).max().orElse(0);
        accumulator.maxCandidateHostStableTopScore = hosts.stream().mapToInt(HostIsland::stableTopCells).max().orElse(0);
        accumulator.ringExpansionEligibleHostCount = (int) hosts.stream().filter(host -> host.usableRadius() >= config.ring2MinUsableRadius()).count();

        // Rings 0-1 only, with the budget left after the ring-2 reservation. For example,
        // maxBiomeProbeChunks 20 gives 12 probes here.
        ProbeStopReason nearStopReason = collectCandidates(
            structureId,
            category,
            sourceChunk,
            hosts,
            settings,
            layoutSeed,
            dimension,
            requiredRadius,
            budget,
            biomeEvaluator,
            config,
            0,
            1,
            config.nearRingProbeBudget(),
            GroundSourceSelectionCache.Reason.NO_COMPATIBLE_SOURCE_BIOME,
            accumulator,
            hostStats,
            nearDistinct
        );
        // Snapshot taken before the ring-2 pass can add further probes to biomeProbeChunks.
        accumulator.nearRingProbeChunks = accumulator.biomeProbeChunks;

        // Stages 1-3 only filter the near pool and probe nothing new, so each stage counter equals
        // the near probe count. A counter is set only if its stage is reached; for example, if
        // STRICT_EXACT emits, allowedExactProbeChunks stays 0.
        accumulator.strictExactProbeChunks = accumulator.biomeProbeChunks;
        List<SelectedCandidate> emitted = emitForStage(nearDistinct.values(), config.maxAnchors(), SelectionStage.STRICT_EXACT,
            candidate -> candidate.evaluation().classification() == Classification.PREFERRED
                && candidate.evaluation().sourceMatch() == SourceMatch.EXACT);
        // The first non-empty stage ends selection, so its candidates are never ranked against
        // those of later stages.
        if (!emitted.isEmpty()) {
            accumulator.selectedStage = SelectionStage.STRICT_EXACT.name();
            return new Result(List.copyOf(emitted), accumulator.toDiagnostics());
        }

        // Reaching this point means no near candidate was both PREFERRED and EXACT.
        accumulator.allowedExactProbeChunks = accumulator.biomeProbeChunks;
        // Stage 2 takes native-compatible candidates of any match that are not rejected, so a
        // PREFERRED candidate without an EXACT match, which the strict stage skipped, is kept.
        emitted = emitForStage(nearDistinct.values(), config.maxAnchors(), SelectionStage.ALLOWED_EXACT,
            candidate -> candidate.evaluation().classification() != Classification.REJECTED
                && candidate.evaluation().nativeCompatible());
        if (!emitted.isEmpty()) {
            accumulator.selectedStage = SelectionStage.ALLOWED_EXACT.name();
            return new Result(List.copyOf(emitted), accumulator.toDiagnostics());
        }

        // Stage 2 already took every non-rejected native candidate, so only non-native ones remain
        // here. Of those, only ALLOWED chunks with a FAMILY match qualify; non-native chunks with
        // EXACT or NONE match are never chosen from the near rings.
        accumulator.relaxedFamilyProbeChunks = accumulator.biomeProbeChunks;
        emitted = emitForStage(nearDistinct.values(), config.maxAnchors(), SelectionStage.RELAXED_FAMILY,
            candidate -> candidate.evaluation().classification() == Classification.ALLOWED
                && !candidate.evaluation().nativeCompatible()
                && candidate.evaluation().sourceMatch() == SourceMatch.FAMILY);
        if (!emitted.isEmpty()) {
            accumulator.selectedStage = SelectionStage.RELAXED_FAMILY.name();
            accumulator.relaxedFamilyUsed = true;
            return new Result(List.copyOf(emitted), accumulator.toDiagnostics());
        }

        // Separates "expansion ran and failed" from "expansion was skipped" for exhaustionStage
        // and for cache recording below.
        boolean attemptedRingExpansion = false;
        // Starts at the full reservation and stays there if expansion is skipped.
        accumulator.ringExpansionRemainingProbeChunks = Math.max(0, config.ringExpansionProbeBudget());
        // The first matching reason wins. For example, with no host at or above
        // ring2MinUsableRadius, the reason is not_eligible_host even if the reservation is also
        // zero.
        if (accumulator.ringExpansionEligibleHostCount <= 0) {
            accumulator.ringExpansionSkipReason = "ring_expansion_not_eligible_host";
        } else if (config.ringExpansionProbeBudget() <= 0) {
            accumulator.ringExpansionSkipReason = "ring_expansion_budget_exhausted";
        } else if (nearStopReason == ProbeStopReason.SITE_OFFSET_EXHAUSTED) {
            accumulator.ringExpansionSkipReason = "ring_expansion_budget_exhausted";
        } else if (nearStopReason != ProbeStopReason.COMPLETED) {
            accumulator.ringExpansionSkipReason = "ring_expansion_near_probe_incomplete";
        } else {
            attemptedRingExpansion = true;
            accumulator.ringExpansionTriggered = true;
            // A separate pool, so the ring-2 stage ranks only ring-2 chunks and not the near
            // chunks that already failed stages 1-3.
            Map<Long, EvaluatedCandidate> ringDistinct = new LinkedHashMap<>();
            // collectCandidates measures its cap from its own start, so the ring pass gets the
            // whole reservation regardless of near-pass usage. Probes spent here are the
            // difference from this snapshot.
            int probesBeforeRing = accumulator.biomeProbeChunks;
            // Ring 2 only. candidatesForHost yields nothing for hosts below ring2MinUsableRadius,
            // and cached-miss hosts are skipped, so this pass can end COMPLETED with zero probes.
            ProbeStopReason ringStopReason = collectCandidates(
                structureId,
                category,
                sourceChunk,
                hosts,
                settings,
                layoutSeed,
                dimension,
                requiredRadius,
                budget,
                biomeEvaluator,
                config,
                2,
                2,
                config.ringExpansionProbeBudget(),
                GroundSourceSelectionCache.Reason.NO_COMPATIBLE_SOURCE_BIOME,
                accumulator,
                hostStats,
                ringDistinct
            );
            accumulator.ringExpandedProbeChunks = accumulator.biomeProbeChunks - probesBeforeRing;
            // For example, a reservation of 8 with 5 ring probes spent leaves 3.
            accumulator.ringExpansionRemainingProbeChunks = Math.max(0, config.ringExpansionProbeBudget() - accumulator.ringExpandedProbeChunks);
            // One combined filter: any non-rejected chunk that is native-compatible or
            // FAMILY-matched. CANDIDATE_ORDER then puts PREFERRED, native and EXACT chunks first
            // within it.
            emitted = emitForStage(ringDistinct.values(), config.maxAnchors(), SelectionStage.RING_EXPANDED,
                candidate -> candidate.evaluation().classification() != Classification.REJECTED
                    && (candidate.evaluation().nativeCompatible() || candidate.evaluation().sourceMatch() == SourceMatch.FAMILY));
            if (!emitted.isEmpty()) {
                accumulator.selectedStage = SelectionStage.RING_EXPANDED.name();
                // Set when any chosen chunk has a FAMILY match, whether or not it is
                // native-compatible.
                accumulator.relaxedFamilyUsed = emitted.stream().anyMatch(candidate -> candidate.sourceMatch() == SourceMatch.FAMILY);
                // Cleared on success, so no skip reason is reported alongside a RING_EXPANDED
                // selection.
                accumulator.ringExpansionSkipReason = "";
                return new Result(List.copyOf(emitted), accumulator.toDiagnostics());
            }
            // Reported as budget exhaustion only when site offsets stopped the ring pass before a
            // single probe. Any other failure counts as an attempt that found nothing.
            accumulator.ringExpansionSkipReason = ringStopReason == ProbeStopReason.SITE_OFFSET_EXHAUSTED
                && accumulator.ringExpandedProbeChunks <= 0
                ? "ring_expansion_budget_exhausted"
                : "ring_expansion_attempted_no_viable_source";
        }

        // Requires a completed near pass and at least one probe in total. Unlike the legacy path
        // it does not require a rejection, so a pool of only non-native NONE-matched chunks still
        // counts as exhausted.
        boolean sourceBiomeExhausted = nearStopReason == ProbeStopReason.COMPLETED && accumulator.biomeProbeChunks > 0;
        accumulator.sourceBiomeExhausted = sourceBiomeExhausted;
        accumulator.exhaustionReason = sourceBiomeExhausted ? "source_biome_exhausted" : "";
        // Names the last stage that was tried before giving up.
        accumulator.exhaustionStage = sourceBiomeExhausted ? (attemptedRingExpansion ? SelectionStage.RING_EXPANDED.name() : SelectionStage.RELAXED_FAMILY.name()) : "";
        // Misses are not cached when ring expansion ran out of site offsets before probing.
        // Per-host recording also requires every expected chunk from both passes to have been
        // evaluated and rejected.
        if (sourceBiomeExhausted
            && nearStopReason != ProbeStopReason.SITE_OFFSET_EXHAUSTED
            && (!attemptedRingExpansion || !"ring_expansion_budget_exhausted".equals(accumulator.ringExpansionSkipReason))) {
            accumulator.exhaustedBiomeHosts = recordSourceBiomeExhaustion(
                structureId,
                category,
                dimension,
                settings,
                layoutSeed,
                sourceChunk,
                requiredRadius,
                hosts,
                hostStats,
                GroundSourceSelectionCache.Reason.NO_COMPATIBLE_SOURCE_BIOME
            );
        }
        // Empty result, but the diagnostics still carry the counters and reasons set above.
        return new Result(List.of(), accumulator.toDiagnostics());
    }

    /**
     * Probes hosts in list order and each host's chunks in ring order, stopping at the first
     * budget limit. Accepted chunks are added to distinct; counters are added to the shared
     * accumulator and hostStats. The returned reason tells the caller whether every chunk was
     * visited.
     */
    private static ProbeStopReason collectCandidates(
        ResourceLocation structureId,
        StructurePlacementCategory category,
        ChunkPos sourceChunk,
        List<HostIsland> hosts,
        SkyIslandSettings settings,
        long layoutSeed,
        ResourceKey<Level> dimension,
        int requiredRadius,
        StructurePlacementBudget budget,
        BiomeEvaluator biomeEvaluator,
        Config config,
        int minRing,
        int maxRing,
        int maxAdditionalProbes,
        GroundSourceSelectionCache.Reason cachedMissReason,
        SelectionAccumulator accumulator,
        Map<Long, HostProbeStats> hostStats,
        Map<Long, EvaluatedCandidate> distinct
    ) {
        // A non-positive cap stops before any host is visited, so nothing is counted and callers
        // see an incomplete pass.
        if (maxAdditionalProbes <= 0) {
            return ProbeStopReason.STAGE_BUDGET_EXHAUSTED;
        }
        // The accumulator is shared across passes, so the cap counts only probes made after this
        // point.
        int probesAtStart = accumulator.biomeProbeChunks;
        for (HostIsland host : hosts) {
            // A cached-miss host adds nothing to candidate counts or hostStats and costs no site
            // offset.
            if (cachedMissReason != null && GroundSourceSelectionCache.isCachedMiss(
                structureId,
                category,
                dimension,
                settings,
                layoutSeed,
                sourceChunk,
                host,
                requiredRadius,
                cachedMissReason
            )) {
                continue;
            }
            List<RawCandidate> candidates = candidatesForHost(host, config, minRing, maxRing);
            // Keyed by preview coordinates, so one host's stats carry over from the near pass into
            // the ring-2 pass.
            HostProbeStats stats = hostStats.computeIfAbsent(hostKey(host), ignored -> new HostProbeStats(host));
            // Expected grows by the host's full list before probing. A pass stopped partway leaves
            // evaluated below expected, which keeps that host out of the miss cache.
            stats.expected += candidates.size();
            for (RawCandidate candidate : candidates) {
                // Counted before the budget checks, so the chunk that triggers a stop appears in
                // candidateSourceChunks but not in biomeProbeChunks.
                accumulator.candidateSourceChunks++;
                accumulator.recordCandidateRing(candidate.ring());

                // For example, with a cap of 12 and 12 probes already made by this pass, the next
                // chunk returns here unprobed.
                if (accumulator.biomeProbeChunks - probesAtStart >= maxAdditionalProbes) {
                    return ProbeStopReason.STAGE_BUDGET_EXHAUSTED;
                }
                if (budget.siteOffsetExhausted()) {
                    return ProbeStopReason.SITE_OFFSET_EXHAUSTED;
                }
                // A site offset is spent before the biome is evaluated, including for a chunk that
                // later proves to be a duplicate position.
                if (!budget.trySiteOffset()) {
                    return ProbeStopReason.SITE_OFFSET_EXHAUSTED;
                }

                accumulator.biomeProbeChunks++;
                accumulator.recordBiomeProbeRing(candidate.ring());
                Evaluation evaluation = biomeEvaluator.evaluate(candidate);
                stats.evaluated++;
                accumulator.recordEvaluation(evaluation);
                // Rejected chunks still count as probes and toward the host's rejected total, but
                // they never reach the pool.
                if (evaluation.classification() == Classification.REJECTED) {
                    stats.rejected++;
                    continue;
                }
                stats.accepted++;
                // When rings of two hosts overlap on one chunk, the first evaluation in host and
                // ring order keeps the slot. The later one still costs a probe and counts as
                // accepted for its own host.
                distinct.putIfAbsent(candidate.chunkPos().toLong(), new EvaluatedCandidate(candidate, evaluation));
            }
        }
        // Reached only after every non-skipped host's chunks were probed, including when no host
        // produced any chunk.
        return ProbeStopReason.COMPLETED;
    }

    /**
     * Returns and caches the hosts that were fully probed, with every probe rejected. Hosts never
     * reached in any pass have no stats entry and are passed over.
     */
    private static List<HostIsland> recordSourceBiomeExhaustion(
        ResourceLocation structureId,
        StructurePlacementCategory category,
        ResourceKey<Level> dimension,
        SkyIslandSettings settings,
        long layoutSeed,
        ChunkPos sourceChunk,
        int requiredRadius,
        List<HostIsland> hosts,
        Map<Long, HostProbeStats> hostStats,
        GroundSourceSelectionCache.Reason reason
    ) {
        ArrayList<HostIsland> exhausted = new ArrayList<>();
        for (HostIsland host : hosts) {
            HostProbeStats stats = hostStats.get(hostKey(host));
            // For example, a host with 9 expected ring 0-1 chunks, all 9 evaluated and all
            // rejected, is recorded; one accepted chunk or one unprobed chunk keeps it out.
            if (stats != null && stats.accepted <= 0 && stats.rejected > 0 && stats.evaluated >= stats.expected) {
                exhausted.add(host);
                // Later collectCandidates calls with matching keys and reason skip this host
                // entirely.
                GroundSourceSelectionCache.recordMiss(structureId, category, dimension, settings, layoutSeed, sourceChunk, host, requiredRadius, reason);
            }
        }
        return List.copyOf(exhausted);
    }

    private static List<SelectedCandidate> emitForStage(
        Collection<EvaluatedCandidate> candidates,
        int maxAnchors,
        SelectionStage selectionStage,
        Predicate<EvaluatedCandidate> predicate
    ) {
        // Copies into a fresh list in pool order, so emit's in-place sort never touches the
        // caller's map values.
        ArrayList<EvaluatedCandidate> filtered = new ArrayList<>();
        for (EvaluatedCandidate candidate : candidates) {
            if (predicate.test(candidate)) {
                filtered.add(candidate);
            }
        }
        return emit(filtered, maxAnchors, selectionStage);
    }

    private static List<SelectedCandidate> emit(List<EvaluatedCandidate> candidates, int maxAnchors, SelectionStage selectionStage) {
        // Sorts in place; both callers pass a freshly built list.
        candidates.sort(CANDIDATE_ORDER);
        ArrayList<SelectedCandidate> emitted = new ArrayList<>();
        // Stops at maxAnchors, so zero or a negative value emits nothing. The rank i is the
        // 0-based position in the sorted list and equals the candidate's index in the output.
        for (int i = 0; i < candidates.size() && emitted.size() < maxAnchors; i++) {
            EvaluatedCandidate evaluated = candidates.get(i);
            emitted.add(new SelectedCandidate(
                evaluated.candidate().host(),
                evaluated.candidate().chunkPos(),
                evaluated.candidate().ring(),
                evaluated.candidate().variantRank(),
                evaluated.evaluation().classification(),
                evaluated.evaluation().biomeId(),
                i,
                selectionStage,
                evaluated.evaluation().sourceMatch(),
                evaluated.evaluation().nativeCompatible()
            ));
        }
        return emitted;
    }

    /**
     * Lists one host's candidate chunks in the chosen ring range, centered on the chunk that holds
     * the host's preview position.
     */
    private static List<RawCandidate> candidatesForHost(HostIsland host, Config config, int minRing, int maxRing) {
        ArrayList<RawCandidate> candidates = new ArrayList<>();
        // Shifting right by 4 floors block coordinates to chunk coordinates, also for negatives;
        // for example, block -1 falls in chunk -1 and block 17 in chunk 1.
        ChunkPos center = new ChunkPos(host.preview().x() >> 4, host.preview().z() >> 4);
        // Ranks count across all three rings, including skipped ones, so an offset keeps the same
        // rank whichever range is asked for: ring 0 is rank 0, ring 1 ranks 1-8, ring 2 ranks
        // 9-24.
        int variantRank = 0;
        // Fixed to rings 0-2; any ring bounds outside that range simply select fewer rings.
        for (int ring = 0; ring <= 2; ring++) {
            if (ring < minRing || ring > maxRing) {
                variantRank += ringOffsets(ring).size();
                continue;
            }
            // Small hosts get no ring-2 chunks, but their ranks still advance to keep numbering
            // aligned.
            if (ring == 2 && host.usableRadius() < config.ring2MinUsableRadius()) {
                variantRank += ringOffsets(ring).size();
                continue;
            }
            for (ChunkOffset offset : ringOffsets(ring)) {
                ChunkPos chunkPos = new ChunkPos(center.x + offset.dx(), center.z + offset.dz());
                // Computed as longs from the chunk offset; for example, offset (1, 1) gives 2 and
                // offset (2, 1) gives 5.
                long dx = chunkPos.x - center.x;
                long dz = chunkPos.z - center.z;
                candidates.add(new RawCandidate(host, chunkPos, ring, variantRank++, dx * dx + dz * dz));
            }
        }
        return candidates;
    }

    /**
     * Packs x into the high 32 bits and z into the low 32. The mask stops a negative z from
     * sign-extending over x, so distinct (x, z) pairs get distinct keys.
     */
    private static long hostKey(HostIsland host) {
        return (((long) host.preview().x()) << 32) ^ (host.preview().z() & 0xffffffffL);
    }

    /**
     * Offsets making up each square ring around the center chunk. List order sets variantRank,
     * which breaks ties after ring in CANDIDATE_ORDER.
     */
    private static List<ChunkOffset> ringOffsets(int ring) {
        return switch (ring) {
            case 0 -> List.of(new ChunkOffset(0, 0));
            // The four edge neighbours come before the four diagonals, so they win rank ties.
            case 1 -> List.of(
                new ChunkOffset(1, 0),
                new ChunkOffset(-1, 0),
                new ChunkOffset(0, 1),
                new ChunkOffset(0, -1),
                new ChunkOffset(1, 1),
                new ChunkOffset(1, -1),
                new ChunkOffset(-1, 1),
                new ChunkOffset(-1, -1)
            );
            // Every offset at Chebyshev distance 2, row by row from dz = -2: the 5x5 square minus
            // its inner 3x3, giving 16 offsets.
            case 2 -> {
                ArrayList<ChunkOffset> offsets = new ArrayList<>(16);
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == 2) {
                            offsets.add(new ChunkOffset(dx, dz));
                        }
                    }
                }
                yield offsets;
            }
            // Any other ring has no offsets.
            default -> List.of();
        };
    }

    /**
     * Pairs a raw candidate with its evaluation so the comparator and stage predicates can read
     * both.
     */
    private record EvaluatedCandidate(RawCandidate candidate, Evaluation evaluation) {}

    private record ChunkOffset(int dx, int dz) {}

    /**
     * Lets the staged path tell a finished pass from one cut short by its own cap or by site
     * offsets.
     */
    private enum ProbeStopReason {
        COMPLETED,
        STAGE_BUDGET_EXHAUSTED,
        SITE_OFFSET_EXHAUSTED
    }

    /**
     * Mutable tallies for one select call, written directly by the selector's methods and frozen
     * into Diagnostics at the end.
     */
    private static final class SelectionAccumulator {
        private final Config config;
        private int candidateSourceChunks;
        private int biomeProbeChunks;
        private int preferredSourceChunks;
        private int allowedSourceChunks;
        private int rejectedSourceChunks;
        private int relaxedFamilySourceChunks;
        private boolean sourceBiomeExhausted;
        private String exhaustionReason = "";
        private List<HostIsland> exhaustedBiomeHosts = List.of();
        private String selectedStage = "";
        private String exhaustionStage = "";
        private boolean relaxedFamilyUsed;
        private boolean ringExpansionTriggered;
        private int strictExactProbeChunks;
        private int allowedExactProbeChunks;
        private int relaxedFamilyProbeChunks;
        private int ringExpandedProbeChunks;
        private int nearRingProbeChunks;
        private int ringExpansionEligibleHostCount;
        private int maxCandidateHostRadius;
        private int maxCandidateHostStableTopScore;
        private int ringExpansionRemainingProbeChunks;
        private String ringExpansionSkipReason = "";
        private int ring0CandidateSourceChunks;
        private int ring1CandidateSourceChunks;
        private int ring2CandidateSourceChunks;
        /**
         * Stays -1 until a chunk is probed, so 0 means only ring 0 was reached.
         */
        private int biomeProbeRadiusChunks = -1;

        private SelectionAccumulator(Config config) {
            this.config = config;
        }

        /**
         * Rings outside 0-2 are ignored; candidatesForHost yields none.
         */
        private void recordCandidateRing(int ring) {
            switch (ring) {
                case 0 -> ring0CandidateSourceChunks++;
                case 1 -> ring1CandidateSourceChunks++;
                case 2 -> ring2CandidateSourceChunks++;
                default -> {
                }
            }
        }

        private void recordBiomeProbeRing(int ring) {
            // Keeps the farthest ring probed so far.
            biomeProbeRadiusChunks = Math.max(biomeProbeRadiusChunks, ring);
        }

        /**
         * The family tally counts ALLOWED chunks with a FAMILY match, native or not; PREFERRED
         * FAMILY chunks are not counted in it.
         */
        private void recordEvaluation(Evaluation evaluation) {
            if (evaluation.classification() == Classification.REJECTED) {
                rejectedSourceChunks++;
            } else if (evaluation.classification() == Classification.PREFERRED) {
                preferredSourceChunks++;
            } else {
                allowedSourceChunks++;
                if (evaluation.sourceMatch() == SourceMatch.FAMILY) {
                    relaxedFamilySourceChunks++;
                }
            }
        }

        /**
         * The last diagnostic is the largest usable radius among hosts recorded as exhausted, or 0
         * when none were.
         */
        private Diagnostics toDiagnostics() {
            return new Diagnostics(
                candidateSourceChunks,
                biomeProbeChunks,
                preferredSourceChunks,
                allowedSourceChunks,
                rejectedSourceChunks,
                relaxedFamilySourceChunks,
                sourceBiomeExhausted,
                exhaustionReason,
                config.mode(),
                config.strictness(),
                exhaustedBiomeHosts,
                selectedStage,
                exhaustionStage,
                relaxedFamilyUsed,
                ringExpansionTriggered,
                strictExactProbeChunks,
                allowedExactProbeChunks,
                relaxedFamilyProbeChunks,
                ringExpandedProbeChunks,
                nearRingProbeChunks,
                ringExpansionEligibleHostCount,
                maxCandidateHostRadius,
                maxCandidateHostStableTopScore,
                ringExpansionRemainingProbeChunks,
                ringExpansionSkipReason,
                ring0CandidateSourceChunks,
                ring1CandidateSourceChunks,
                ring2CandidateSourceChunks,
                biomeProbeRadiusChunks,
                exhaustedBiomeHosts.stream().mapToInt(HostIsland::usableRadius).max().orElse(0));
        }
    }

    /**
     * expected counts the host's chunks listed across passes and evaluated counts those probed; a
     * host is fully probed when evaluated reaches expected.
     */
    private static final class HostProbeStats {
        private final HostIsland host;
        private int accepted;
        private int rejected;
        private int expected;
        private int evaluated;

        private HostProbeStats(HostIsland host) {
            this.host = host;
        }
    }
}
