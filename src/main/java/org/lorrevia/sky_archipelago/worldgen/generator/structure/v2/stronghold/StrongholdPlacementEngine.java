/*
 * Places a stronghold on a natural sky island. A planner supplies candidate sites on host islands,
 * and place walks them in list order under request-wide limits. For each site it checks cached
 * biome validity and the shared final-target claim registry, runs a native generation attempt,
 * optionally prunes the result in compact mode, and checks the host's reach. findBestFit samples
 * the surviving start's piece footprints against the host island's terrain columns and picks the
 * vertical offset that covers the most samples. commit shifts the start by that offset, reserves
 * its volume, installs it and registers its references inside a mutation coordinator, while every
 * failing step records the reason that the final rejection reports.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.stronghold;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.StructureRegistryGuard;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.CategoryPlacementEngine;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementDecision;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementRequest;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureGenerationAttemptService;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.PlacementCommitCoordinator;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.ReservationContext;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructureMutationCoordinator;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructureOverlapGuard;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementInvariant;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementPostProcessContextManager;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructureStartVerticalShifter;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.IslandFirstFinalTargetRegistry;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.NativeStructureReferenceRegistry;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground.UndergroundSearchContext;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground.UndergroundStrategySelector;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground.UndergroundWorkBudget;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class StrongholdPlacementEngine implements CategoryPlacementEngine {
    /**
     * Fraction of all footprint samples that must fall inside the host island at the chosen
     * offset, checked in accepts together with the anchor requirement.
     */
    static final double MINIMUM_COVERAGE = 0.80D;
    /**
     * Stricter fraction for samples from nucleus pieces; a start with no nucleus samples counts as
     * fully covered, so it passes this check.
     */
    static final double MINIMUM_NUCLEUS_COVERAGE = 0.90D;
    /**
     * Horizontal spacing in blocks between footprint samples produced by coordinates; the far edge
     * of each range is always sampled as well.
     */
    private static final int SAMPLE_STEP = 4;
    /**
     * Blocks added to half the footprint's longest horizontal span in requiredHostReach.
     */
    private static final int FOOTPRINT_MARGIN = 64;

    private final StrongholdCanonicalSitePlanner planner = new StrongholdCanonicalSitePlanner();
    private final StrongholdCompactGraphPruner compactGraphPruner = new StrongholdCompactGraphPruner();
    private final StructureGenerationAttemptService generationService = new StructureGenerationAttemptService();
    private final StructureStartVerticalShifter verticalShifter = new StructureStartVerticalShifter();
    /**
     * Held for the engine's lifetime; overlap checks for reservations go through
     * StructureOverlapGuard.
     */
    private final PlacementCommitCoordinator commitCoordinator =
        new PlacementCommitCoordinator(new StructureOverlapGuard());

    @Override
    public PlacementDecision place(PlacementRequest request) {
        // Checked before any planning work, so an unregistered structure costs no budget or
        // benchmark counters.
        if (!StructureRegistryGuard.canCommit(request, "stronghold_natural_island")) {
            return PlacementDecision.rejected("unregistered_structure", "unregistered_structure");
        }
        if (request.generationContext() == null) {
            return PlacementDecision.rejected(
                "stronghold_natural_island_missing_context", "missing_generation_context");
        }

        // One search context per request is shared by the planner and by every findBestFit call,
        // so support checks spent on early sites reduce what later sites may use.
        UndergroundSearchContext search = new UndergroundSearchContext(UndergroundWorkBudget.forPlacement(
            request.structureId(), UndergroundStrategySelector.Strategy.STATIC_FOOTPRINT));
        StrongholdRetryPolicy retryPolicy = StrongholdRetryPolicy.naturalIsland();
        StrongholdCanonicalSitePlanner.Plan plan = this.planner.plan(
            request.settings(), request.islandField(), request.sourceChunk(), retryPolicy,
            request.generationContext().budget(), search);
        StructureBenchmarkRecorder.add("strongholdNaturalHostsScanned", plan.hostsScanned());
        StructureBenchmarkRecorder.add("strongholdNaturalHostsEligible", plan.eligibleHosts());
        StructureBenchmarkRecorder.add("strongholdNaturalSitesPlanned", plan.sites().size());
        // Zero eligible hosts and eligible hosts without planned sites give distinct reasons; both
        // report zero counters because the site loop never ran.
        if (plan.eligibleHosts() == 0) {
            return PlacementDecision.rejected("stronghold_natural_island_rejected",
                "reason=no_eligible_natural_host,hostsAttempted=0,sitesTried=0,bestCoverage=0.000");
        }
        if (plan.sites().isEmpty()) {
            return PlacementDecision.rejected("stronghold_natural_island_rejected",
                "reason=no_viable_host_columns,hostsAttempted=0,sitesTried=0,bestCoverage=0.000");
        }

        int sitesTried = 0;
        int biomeProbes = 0;
        int nativeAttempts = 0;
        double bestCoverage = 0.0D;
        String lastReason = "sites_exhausted";
        // Biome results are cached per generation chunk and sample Y, so repeated sites in one
        // chunk cost a single probe; generationsByHost counts native attempts per host for the
        // per-host limit.
        Map<BiomeKey, StructureGenerationAttemptService.BiomeValidity> biomeCache = new HashMap<>();
        Map<HostKey, Integer> generationsByHost = new HashMap<>();
        Set<HostKey> hostsAttempted = new HashSet<>();
        for (StrongholdCanonicalSitePlanner.Site site : plan.sites()) {
            StructureBenchmarkRecorder.add("strongholdNaturalPredictedCoveragePermille",
                Math.round(site.predictedCoverage() * 1000.0D));
            StructureBenchmarkRecorder.add(
                "strongholdNaturalEdgeClearance", site.edgeClearance());
            // The global attempt limit ends the whole loop, while the per-host limit below only
            // skips this site and lets other hosts be tried.
            if (nativeAttempts >= retryPolicy.generationLimit()) {
                lastReason = "generation_limit_exhausted";
                break;
            }
            HostKey hostKey = HostKey.from(site.host());
            // A host counts as attempted even when the per-host limit then skips it.
            hostsAttempted.add(hostKey);
            if (generationsByHost.getOrDefault(hostKey, 0)
                >= retryPolicy.generationsPerHost()) {
                lastReason = "host_generation_limit";
                continue;
            }
            // Checked even when this site's biome is already cached, so reaching the probe limit
            // stops the loop for every remaining site.
            if (biomeProbes >= retryPolicy.biomeProbeLimit()) {
                lastReason = "site_budget_exhausted";
                break;
            }
            sitesTried++;
            ChunkPos generationChunk = site.generationChunk();
            // Middle of the host's center column, for example bottomY 40 and thickness 31 give 40
            // + 15 = 55; this Y is used for both the biome probe and the claim point.
            int sampleY = site.centerColumn().bottomY()
                + site.centerColumn().thickness() / 2;
            BiomeKey biomeKey = new BiomeKey(generationChunk.x, generationChunk.z, sampleY);
            StructureGenerationAttemptService.BiomeValidity biome =
                biomeCache.get(biomeKey);
            if (biome == null) {
                biome = StructureGenerationAttemptService.biomeValidityAt(
                    request.structure(), request.generationContext(),
                    generationChunk, sampleY);
                biomeCache.put(biomeKey, biome);
                biomeProbes++;
            }
            // Only a definitive invalid answer rejects; when biome information is unavailable the
            // site goes on.
            if (biome.available() && !biome.valid()) {
                lastReason = "biome_rejected";
                continue;
            }
            // The same point is used for the early claim check, the claim and the release, so all
            // three refer to one registry entry.
            BlockPos claim = new BlockPos(
                generationChunk.getMiddleBlockX(), sampleY,
                generationChunk.getMiddleBlockZ());
            // Early check to skip generation for a taken site; the claim call below still checks
            // its own result.
            if (IslandFirstFinalTargetRegistry.isClaimed(
                StructurePlacementCategory.STRONGHOLD, request.levelSeed(), request.dimension(),
                request.settings(), request.islandField(), claim)) {
                lastReason = "duplicate_final_site";
                continue;
            }
            // Counted before generating, so failed or rejected generations still use up the global
            // and per-host limits.
            nativeAttempts++;
            generationsByHost.merge(hostKey, 1, Integer::sum);
            StructureGenerationAttemptService.GenerationAttempt generated =
                this.generationService.generate(
                    request.structureId(), request.structure(), request.generationContext(),
                    request.levelSeed(), generationChunk, request.chunk());
            if (!generated.valid()) {
                lastReason = "native_generation_"
                    + generated.outcome().name().toLowerCase(Locale.ROOT);
                continue;
            }
            StructureStart nativeStart = generated.structureStart();
            // In compact mode the pruned start replaces the native one, and every later check and
            // the commit use the pruned bounds.
            if (SkyIslandServerConfig.strongholdCompactMode()) {
                StrongholdCompactGraphPruner.Result compact =
                    this.compactGraphPruner.prune(nativeStart, generationChunk);
                if (!compact.accepted()) {
                    lastReason = "compact_" + compact.reason();
                    StructureBenchmarkRecorder.increment("strongholdCompactRejected");
                    continue;
                }
                nativeStart = compact.structureStart();
                StructureBenchmarkRecorder.add(
                    "strongholdCompactPiecesRemoved", compact.removedPieces());
            }
            // For example, an X span of 120 and a Z span of 90 require a reach of 60 + 64 = 124.
            int requiredReach = requiredHostReach(nativeStart.getBoundingBox());
            if (site.host().horizontalReach() < requiredReach) {
                lastReason = "host_reach_" + site.host().horizontalReach()
                    + "_required_" + requiredReach;
                continue;
            }

            Fit fit = findBestFit(request, nativeStart, site.host(), search);
            // Updated before the acceptance test, so rejected fits also raise the reported best
            // coverage.
            bestCoverage = Math.max(bestCoverage, fit.coverage());
            if (!fit.accepted()) {
                lastReason = fit.reason();
                continue;
            }
            // The claim is taken only after a fit succeeds, so sites that fail fitting never hold
            // a claim.
            if (!IslandFirstFinalTargetRegistry.claim(
                StructurePlacementCategory.STRONGHOLD, request.levelSeed(),
                request.dimension(), request.settings(), request.islandField(), claim)) {
                lastReason = "duplicate_final_site";
                continue;
            }
            PlacementDecision committed = this.commit(
                request, nativeStart, generationChunk, fit.deltaY(), fit.coverage());
            if (committed.accepted()) {
                StructureBenchmarkRecorder.increment("strongholdNaturalIslandAccepted");
                StructureBenchmarkRecorder.add("strongholdNaturalAcceptedCoveragePermille",
                    Math.round(fit.coverage() * 1000.0D));
                StructureBenchmarkRecorder.add("strongholdNaturalSelectedHostReach",
                    site.host().horizontalReach());
                debug(request, sitesTried, nativeAttempts, site, fit);
                return committed;
            }
            // The claim is released when the commit is rejected, so a later attempt can still take
            // this site.
            IslandFirstFinalTargetRegistry.release(
                StructurePlacementCategory.STRONGHOLD, request.levelSeed(),
                request.dimension(), request.settings(), request.islandField(), claim);
            // The commit's details, such as overlap details from the reservation, become the
            // reported reason.
            lastReason = committed.details();
        }
        StructureBenchmarkRecorder.add("strongholdNaturalHostsAttempted", hostsAttempted.size());
        StructureBenchmarkRecorder.add("strongholdNaturalSitesTried", sitesTried);
        StructureBenchmarkRecorder.add("strongholdNaturalBiomeProbes", biomeProbes);
        StructureBenchmarkRecorder.add("strongholdNaturalNativeAttempts", nativeAttempts);
        StructureBenchmarkRecorder.add("strongholdNaturalBestCoveragePermille",
            Math.round(bestCoverage * 1000.0D));
        // Reports only the last reason seen, together with the counters, as comma-separated
        // key=value pairs.
        return PlacementDecision.rejected("stronghold_natural_island_rejected",
            "reason=" + lastReason + ",hostsAttempted=" + hostsAttempted.size()
                + ",sitesTried=" + sitesTried + ",nativeAttempts=" + nativeAttempts
                + ",bestCoverage=" + format(bestCoverage));
    }

    /**
     * Returns the vertical offset for the whole start that keeps the bounding-box center inside
     * the host column and the box within build height, choosing the offset that covers the most
     * sampled piece points.
     */
    private Fit findBestFit(
        PlacementRequest request, StructureStart start,
        IslandField.IslandPreview host, UndergroundSearchContext search) {
        BoundingBox bounds = start.getBoundingBox();
        BlockPos anchor = center(bounds);
        TerrainColumn anchorColumn = search.sampleColumn(
            request.islandField(), request.settings(), anchor.getX(), anchor.getZ());
        if (!matches(host, search.sampleDescriptor(
            request.islandField(), request.settings(), anchor.getX(), anchor.getZ()))
            || !anchorColumn.exists()) {
            return Fit.rejected("core_outside_host", 0.0D);
        }
        // For example, anchor Y 30, column 60 to 90, min build height -64 and box minY 10 give
        // minDelta max(30, -74) = 30; with max build height 320 and box maxY 50, maxDelta is
        // min(60, 269) = 60.
        int minDelta = Math.max(anchorColumn.bottomY() - anchor.getY(),
            request.chunk().getMinBuildHeight() - bounds.minY());
        int maxDelta = Math.min(anchorColumn.topY() - anchor.getY(),
            request.chunk().getMaxBuildHeight() - 1 - bounds.maxY());
        if (minDelta > maxDelta) return Fit.rejected("no_viable_y_interval", 0.0D);

        ArrayList<DeltaInterval> intervals = new ArrayList<>();
        ArrayList<DeltaInterval> nucleusIntervals = new ArrayList<>();
        int samples = 0;
        int nucleusSamples = 0;
        // Each piece is sampled on a grid in X and Z at up to three heights, and each sample
        // spends one support check from the shared budget.
        for (StructurePiece piece : start.getPieces()) {
            boolean nucleusPiece = isNucleusPiece(piece);
            BoundingBox pieceBounds = piece.getBoundingBox();
            for (int x : coordinates(pieceBounds.minX(), pieceBounds.maxX())) {
                for (int z : coordinates(pieceBounds.minZ(), pieceBounds.maxZ())) {
                    TerrainColumn column = search.sampleColumn(
                        request.islandField(), request.settings(), x, z);
                    boolean sameHost = matches(host, search.sampleDescriptor(
                        request.islandField(), request.settings(), x, z)) && column.exists();
                    // distinct removes repeated heights, so a piece with minY = maxY = 20 is
                    // sampled at one height only.
                    for (int y : distinct(pieceBounds.minY(),
                        (pieceBounds.minY() + pieceBounds.maxY()) / 2,
                        pieceBounds.maxY())) {
                        if (!search.budget().trySupportChecks(1)) {
                            return Fit.rejected("budget_support_checks", 0.0D);
                        }
                        samples++;
                        // Off-host samples still count in the denominator but add no interval, so
                        // they lower coverage.
                        if (sameHost) {
                            // Offsets that bring this sample Y inside the column: a column 60 to
                            // 90 and y = 30 allow deltas 30 to 60.
                            DeltaInterval interval = new DeltaInterval(
                                column.bottomY() - y, column.topY() - y);
                            intervals.add(interval);
                            if (nucleusPiece) nucleusIntervals.add(interval);
                        }
                        if (nucleusPiece) nucleusSamples++;
                    }
                }
            }
        }
        // Ties in coverage go to the offset nearer the range midpoint; because the comparison is
        // strict, the smaller offset wins on equal distance.
        int preferred = (minDelta + maxDelta) / 2;
        int bestDelta = minDelta;
        int bestCovered = -1;
        // Runs a full scan over every offset and every interval, so cost grows with the height
        // range times the sample count.
        for (int delta = minDelta; delta <= maxDelta; delta++) {
            int covered = 0;
            for (DeltaInterval interval : intervals) {
                if (interval.contains(delta)) covered++;
            }
            if (covered > bestCovered || (covered == bestCovered
                && Math.abs(delta - preferred) < Math.abs(bestDelta - preferred))) {
                bestCovered = covered;
                bestDelta = delta;
            }
        }
        // bestCovered stays at least 0 after the loop because minDelta <= maxDelta here; Math.max
        // also guards the -1 start value.
        double coverage = samples == 0 ? 0.0D : (double) Math.max(0, bestCovered) / samples;
        int nucleusCovered = 0;
        for (DeltaInterval interval : nucleusIntervals) {
            if (interval.contains(bestDelta)) nucleusCovered++;
        }
        // Nucleus coverage is measured at the offset chosen for all samples, not tuned separately.
        double nucleusCoverage = nucleusSamples == 0
            ? 1.0D : (double) nucleusCovered / nucleusSamples;
        boolean anchorContained = anchorColumn.contains(anchor.getY() + bestDelta);
        // For example, 165 of 200 samples covered gives 0.825, which meets 0.80 if the anchor is
        // contained.
        if (!accepts(anchorContained, bestCovered, samples)) {
            return Fit.rejected("insufficient_piece_coverage", coverage, nucleusCoverage);
        }
        if (nucleusCoverage < MINIMUM_NUCLEUS_COVERAGE) {
            return Fit.rejected("insufficient_nucleus_coverage", coverage, nucleusCoverage);
        }
        return Fit.accepted(bestDelta, coverage, nucleusCoverage);
    }

    private PlacementDecision commit(
        PlacementRequest request, StructureStart nativeStart,
        ChunkPos canonicalChunk, int deltaY, double coverage) {
        // The start is shifted before entering the mutation coordinator; the native bounds are
        // used afterwards only for the invariant record.
        StructureStart shifted = this.verticalShifter.shiftY(nativeStart, canonicalChunk, deltaY);
        return StructureMutationCoordinator.run(
            "stronghold_natural_island", request.sourceChunk(), shifted.getBoundingBox(), () -> {
                // Reservation runs first, so on a conflict nothing is installed or registered.
                PlacementCommitCoordinator.Decision reservation = this.commitCoordinator
                    .reserveOrConflict(shifted, shifted.getBoundingBox(),
                        StructurePlacementCategory.STRONGHOLD,
                        new ReservationContext(request.levelSeed(), request.structureId(),
                            request.sourceChunk()));
                if (!reservation.accepted()) {
                    return PlacementDecision.rejected("fcfs_3d_overlap", reservation.details());
                }
                request.structureManager().setStartForStructure(
                    request.sectionPos(), request.structure(), shifted, request.chunk());
                NativeStructureReferenceRegistry.RegistrationResult references =
                    NativeStructureReferenceRegistry.registerTouchedChunks(
                        request, shifted, shifted.getBoundingBox(), canonicalChunk,
                        "stronghold_natural_references");
                StructurePlacementPostProcessContextManager.registerStart(
                    shifted, request.structureId(), canonicalChunk, request.dimension(),
                    center(shifted.getBoundingBox()).getY(), true);
                // Records a purely vertical move: X and Z offsets are 0 and Y is deltaY.
                StructurePlacementInvariant.record(request.structureId(),
                    nativeStart.getBoundingBox(), shifted.getBoundingBox(), 0, deltaY, 0,
                    canonicalChunk, references.referenceStartChunk());
                return PlacementDecision.accepted(
                    "stronghold_natural_island_accepted",
                    "coverage=" + format(coverage) + ",yOffset=" + deltaY, shifted);
            });
    }

    /**
     * Half the larger horizontal span, using integer division, plus FOOTPRINT_MARGIN.
     */
    static int requiredHostReach(BoundingBox bounds) {
        return Math.max(bounds.getXSpan(), bounds.getZSpan()) / 2 + FOOTPRINT_MARGIN;
    }

    /**
     * Requires a contained anchor and at least one sample, so an empty sample set never passes.
     */
    static boolean accepts(
        boolean anchorContained, int covered, int samples) {
        return anchorContained && samples > 0
            && (double) covered / samples >= MINIMUM_COVERAGE;
    }

    /**
     * A descriptor matches the host only when its center and family are equal to the host's; a
     * null descriptor never matches.
     */
    private static boolean matches(IslandField.IslandPreview host,
        IslandField.IslandDescriptor descriptor) {
        return descriptor != null && descriptor.centerX() == host.x()
            && descriptor.centerZ() == host.z() && descriptor.family() == host.family();
    }

    /**
     * Midpoints use int division, which rounds toward zero, so minX -5 and maxX 0 give -2.
     */
    private static BlockPos center(BoundingBox bounds) {
        return new BlockPos((bounds.minX() + bounds.maxX()) / 2,
            (bounds.minY() + bounds.maxY()) / 2,
            (bounds.minZ() + bounds.maxZ()) / 2);
    }

    /**
     * For example, 0 to 10 gives 0, 4, 8, 10, while 0 to 8 gives 0, 4, 8 because the set drops the
     * repeated max and keeps insertion order.
     */
    private static int[] coordinates(int min, int max) {
        LinkedHashSet<Integer> values = new LinkedHashSet<>();
        for (int value = min; value <= max; value += SAMPLE_STEP) values.add(value);
        values.add(max);
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Keeps the first occurrence of each value in order.
     */
    private static int[] distinct(int... values) {
        return Arrays.stream(values).distinct().toArray();
    }

    /**
     * Recognised only by lowercase substrings of the piece's simple class name.
     */
    static boolean isNucleusPiece(StructurePiece piece) {
        if (piece == null) return false;
        String name = piece.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return name.contains("portalroom") || name.contains("stairsdown")
            || name.contains("fivecrossing") || name.contains("roomcrossing");
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale is.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Logs only when structure debugging is enabled in the server config.
     */
    private static void debug(PlacementRequest request, int sitesTried, int attempts,
        StrongholdCanonicalSitePlanner.Site site, Fit fit) {
        if (SkyIslandServerConfig.structureDebugEnabled()) {
            SkyArchipelago.LOGGER.info(
                "STRONGHOLD_NATURAL_ACCEPT id={} sourceChunk=[{},{}] generationChunk=[{},{}] hostCenter=[{},{}] hostReach={} sitesTried={} nativeAttempts={} yOffset={} coverage={}",
                request.structureId(), request.sourceChunk().x, request.sourceChunk().z,
                site.generationChunk().x, site.generationChunk().z,
                site.host().x(), site.host().z(), site.host().horizontalReach(),
                sitesTried, attempts, fit.deltaY(), format(fit.coverage()));
        }
    }

    private record BiomeKey(int chunkX, int chunkZ, int sampleY) {}

    /**
     * Uses the same identity fields as matches, center X, center Z and family, for the per-host
     * counters.
     */
    private record HostKey(int x, int z, IslandField.IslandFamily family) {
        static HostKey from(IslandField.IslandPreview host) {
            return new HostKey(host.x(), host.z(), host.family());
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private record DeltaInterval(int min, int max) {
        boolean contains(int value) { return value >= min && value <= max; }
    }

    /**
     * Rejections always carry deltaY 0, and the two-argument form sets nucleus coverage to 0.
     */
    private record Fit(boolean accepted, String reason, int deltaY,
        double coverage, double nucleusCoverage) {
        static Fit accepted(int deltaY, double coverage, double nucleusCoverage) {
            return new Fit(true, "accepted", deltaY, coverage, nucleusCoverage);
        }

        static Fit rejected(String reason, double coverage) {
            return rejected(reason, coverage, 0.0D);
        }

        static Fit rejected(String reason, double coverage, double nucleusCoverage) {
            return new Fit(false, reason, 0, coverage, nucleusCoverage);
        }
    }
}
