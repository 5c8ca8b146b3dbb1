/*
 * Finds a vertical shift (deltaY) that moves a generated structure start into the terrain of a
 * site's host island. It resolves an anchor from the start and bounds the shift using the site's
 * center column and the anchor's own column. The mineshaft strategy then simply takes the middle
 * of that range. Other strategies sample every piece box on a grid at up to three heights, record
 * for each in-host sample the range of shifts that keep it inside terrain, and choose the shift
 * covered by the most samples. All lookups go through the search context's cache and budget, so a
 * call can end early with a budget rejection.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.structure.AnchorResolverStrategy;
import org.lorrevia.sky_archipelago.worldgen.structure.JigsawAnchorResolver;
import org.lorrevia.sky_archipelago.worldgen.structure.mineshafts.MineshaftAnchorResolver;

public final class UndergroundPieceFitEvaluator {

    /**
     * Share of piece samples that must lie inside host terrain at the chosen shift; the comparison
     * is >=, so exactly 9 of 10 passes.
     */
    public static final double MINIMUM_COVERAGE = 0.90d;

    /**
     * Horizontal spacing in blocks between sampled x and z positions inside each piece box.
     */
    private static final int SAMPLE_STEP = 4;
    /**
     * Blocks of terrain kept above the anchor: the upper shift bound stops the anchor this far
     * below the column top.
     */
    private static final int MIN_OVERBURDEN = 12;

    public Fit findBestFit(
        StructureStart start,
        UndergroundStrategySelector.Strategy strategy,
        UndergroundCanonicalSitePlanner.Site site,
        IslandField islandField,
        SkyIslandSettings settings,
        UndergroundSearchContext searchContext
    ) {
        // A start with no pieces is rejected as well, because the coverage pass needs at least one
        // piece box to sample.
        if (start == null || !start.isValid() || start.getPieces().isEmpty()) {
            return Fit.rejected("invalid_native_start", 0.0d, 0);
        }

        BlockPos anchor = anchor(start, strategy);
        TerrainColumn center = site.centerColumn();
        // Lower bound puts the anchor one block above the center column's bottom; upper bound
        // leaves MIN_OVERBURDEN blocks above it, e.g. bottom 40, top 100, anchor y 30 gives
        // deltaMin 11 and deltaMax 58.
        int deltaMin = center.bottomY() + 1 - anchor.getY();
        int deltaMax = center.topY() - MIN_OVERBURDEN - anchor.getY();

        IslandField.IslandDescriptor anchorDescriptor = searchContext.sampleDescriptor(islandField, settings, anchor.getX(), anchor.getZ());
        TerrainColumn anchorColumn = searchContext.sampleColumn(islandField, settings, anchor.getX(), anchor.getZ());
        // The anchor's own column must be host terrain; otherwise no shift is tried.
        if (!UndergroundCanonicalSitePlanner.matches(site.host(), anchorDescriptor) || !anchorColumn.exists()) {
            return Fit.rejected("core_outside_host", 0.0d, 0);
        }
        // A shift of bottomY minus anchor y places the anchor exactly on the anchor column's
        // bottom, so this stops the anchor from sinking below that column.
        deltaMin = Math.max(deltaMin, anchorColumn.bottomY() - anchor.getY());
        if (usesAnchorOnlyFit(strategy)) {
            // Only the anchor column is checked; the shift lands in the middle of the viable range.
            deltaMax = Math.min(deltaMax, anchorColumn.topY() - MIN_OVERBURDEN - anchor.getY());
            if (deltaMin > deltaMax) {
                return Fit.rejected("no_viable_y_interval", 0.0d, 0);
            }
            // The right shift by one floors the sum, so negative sums round down, e.g. -3 gives
            // -2; coverage is reported as 1.0 over a single nominal sample.
            int preferred = (deltaMin + deltaMax) >> 1;
            return Fit.accepted(preferred, 1.0d, 1);
        }
        // The non-mineshaft path caps the shift at the anchor column's top with no overburden
        // margin, leaving the per-piece coverage to judge the fit.
        deltaMax = Math.min(deltaMax, anchorColumn.topY() - anchor.getY());
        if (deltaMin > deltaMax) {
            return Fit.rejected("no_viable_y_interval", 0.0d, 0);
        }

        // Intervals come only from in-host samples, but every sample is counted, so samples
        // outside the host lower the coverage.
        ArrayList<DeltaInterval> intervals = new ArrayList<>();
        int samples = 0;
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox bounds = piece.getBoundingBox();
            for (int x : coordinates(bounds.minX(), bounds.maxX())) {
                for (int z : coordinates(bounds.minZ(), bounds.maxZ())) {
                    IslandField.IslandDescriptor descriptor = searchContext.sampleDescriptor(islandField, settings, x, z);
                    TerrainColumn column = searchContext.sampleColumn(islandField, settings, x, z);
                    // Host membership is decided once per (x, z) and reused for each sampled
                    // height.
                    boolean containsHost = UndergroundCanonicalSitePlanner.matches(site.host(), descriptor) && column.exists();
                    // Bottom, middle and top of the box; distinct drops repeats, so a
                    // one-block-tall box yields a single height.
                    for (int y : distinct(bounds.minY(), (bounds.minY() + bounds.maxY()) >> 1, bounds.maxY())) {
                        // Each height sample costs one support check, and running out rejects the
                        // whole fit with the samples counted so far.
                        if (!searchContext.budget().trySupportChecks(1)) {
                            return Fit.rejected("budget_support_checks", 0.0d, samples);
                        }
                        samples++;
                        if (containsHost) {
                            // Range of vertical shifts that keep this sample inside the host column.
                            intervals.add(new DeltaInterval(column.bottomY() - y, column.topY() - y));
                        }
                    }
                }
            }
        }
        if (samples == 0) {
            return Fit.rejected("no_piece_samples", 0.0d, 0);
        }

        // Pick the shift covering the most samples, ties going to the one closest to the middle.
        int preferredDelta = (deltaMin + deltaMax) >> 1;
        int bestDelta = deltaMin;
        int bestCount = -1;
        // Tries each shift in the inclusive range, so the cost is the range width times the number
        // of intervals.
        for (int delta = deltaMin; delta <= deltaMax; delta++) {
            int count = 0;
            for (DeltaInterval interval : intervals) {
                if (interval.contains(delta)) {
                    count++;
                }
            }
            // The strict less-than keeps the earlier shift when two are equally far from the
            // middle, e.g. preferred 5 with shifts 4 and 6 tied keeps 4.
            if (count > bestCount || (count == bestCount && Math.abs(delta - preferredDelta) < Math.abs(bestDelta - preferredDelta))) {
                bestCount = count;
                bestDelta = delta;
            }
        }
        double coverage = (double) Math.max(0, bestCount) / samples;
        // The anchor containment flag is passed as true because an anchor outside the host has
        // already returned a rejection.
        if (!accepts(true, bestCount, samples)) {
            return Fit.rejected("insufficient_piece_coverage", coverage, samples);
        }
        return Fit.accepted(bestDelta, coverage, samples);
    }

    /**
     * Requires a contained anchor, at least one sample, and a covered share of at least
     * MINIMUM_COVERAGE.
     */
    static boolean accepts(boolean anchorContained, int coveredSamples, int totalSamples) {
        return anchorContained && totalSamples > 0
            && (double) coveredSamples / totalSamples >= MINIMUM_COVERAGE;
    }

    static boolean usesAnchorOnlyFit(UndergroundStrategySelector.Strategy strategy) {
        return strategy == UndergroundStrategySelector.Strategy.DYNAMIC_MINESHAFT;
    }

    /**
     * Mineshaft starts use the mineshaft resolver and all other strategies the jigsaw resolver; in
     * both cases baseY becomes the anchor height.
     */
    private static BlockPos anchor(StructureStart start, UndergroundStrategySelector.Strategy strategy) {
        if (strategy == UndergroundStrategySelector.Strategy.DYNAMIC_MINESHAFT) {
            MineshaftAnchorResolver.Anchor anchor = new MineshaftAnchorResolver().resolve(start);
            return new BlockPos(anchor.x(), anchor.baseY(), anchor.z());
        }
        AnchorResolverStrategy.DynamicAnchor anchor = new JigsawAnchorResolver().resolve(start);
        return new BlockPos(anchor.x(), anchor.baseY(), anchor.z());
    }

    /**
     * Steps from min by SAMPLE_STEP and always adds max; the LinkedHashSet keeps order and drops
     * max if it is already on the grid, e.g. 0..10 gives 0, 4, 8, 10 and 0..8 gives 0, 4, 8.
     */
    private static int[] coordinates(int min, int max) {
        LinkedHashSet<Integer> values = new LinkedHashSet<>();
        for (int value = min; value <= max; value += SAMPLE_STEP) {
            values.add(value);
        }
        values.add(max);
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int[] distinct(int... values) {
        return Arrays.stream(values).distinct().toArray();
    }

    private record DeltaInterval(int min, int max) {
        boolean contains(int value) {
            return value >= min && value <= max;
        }
    }

    /**
     * A rejected fit always carries deltaY 0, and an accepted one always has the reason
     * "accepted".
     */
    public record Fit(boolean accepted, String reason, int deltaY, double coverage, int samples) {
        static Fit accepted(int deltaY, double coverage, int samples) {
            return new Fit(true, "accepted", deltaY, coverage, samples);
        }

        static Fit rejected(String reason, double coverage, int samples) {
            return new Fit(false, reason, 0, coverage, samples);
        }
    }
}
