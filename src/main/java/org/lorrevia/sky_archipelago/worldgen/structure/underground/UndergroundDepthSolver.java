/*
 * Picks the height for an underground structure whose footprints are already placed horizontally.
 * solve probes a range of offsets from originBaseY and scores each height two ways: by the share
 * of raw footprint points inside thick enough terrain, and by how many core points have support
 * below. It returns the best height as an UndergroundPhaseBResult, whether accepted or not.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.underground;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;

public final class UndergroundDepthSolver {
    /**
     * Offsets run from verticalProbeMin to verticalProbeMax inclusive in steps of
     * verticalProbeStep, which must be positive; -8, 8 and 4 give -8, -4, 0, 4, 8.
     */
    private final int verticalProbeMin;
    private final int verticalProbeMax;
    private final int verticalProbeStep;
    private final double minStoneRatio;
    private final int minStoneThickness;
    /**
     * This is a count of supported core points, not a fraction; maxVerticalDelta lets offsets
     * probed beyond it be scored but never accepted.
     */
    private final int minCoreSupportSamples;
    private final int maxVerticalDelta;

    public UndergroundDepthSolver(
            int verticalProbeMin,
            int verticalProbeMax,
            int verticalProbeStep,
            double minStoneRatio,
            int minStoneThickness,
            int minCoreSupportSamples,
            int maxVerticalDelta
    ) {
        this.verticalProbeMin = verticalProbeMin;
        this.verticalProbeMax = verticalProbeMax;
        this.verticalProbeStep = verticalProbeStep;
        this.minStoneRatio = minStoneRatio;
        this.minStoneThickness = minStoneThickness;
        this.minCoreSupportSamples = minCoreSupportSamples;
        this.maxVerticalDelta = maxVerticalDelta;
    }

    public UndergroundPhaseBResult solve(
            ResourceLocation structureId,
            SkyIslandSettings settings,
            IslandField islandField,
            StructureFootprint shiftedRaw,
            StructureFootprint shiftedCore,
            int originBaseY
    ) {
        List<UndergroundPhaseBResult> candidates = new ArrayList<>();
        // A setting of 5 gives grids of 5 and 4; a setting of 2 is raised to 4 and 3.
        int rawGrid = Math.max(4, settings.supportSampleGridSize());
        int coreGrid = Math.max(3, settings.supportSampleGridSize() - 1);
        int samplesEvaluated = 0;
        for (int yDelta = verticalProbeMin; yDelta <= verticalProbeMax; yDelta += verticalProbeStep) {
            int baseY = originBaseY + yDelta;
            // One-element arrays let the lambdas increment counters, since captured locals must be
            // effectively final.
            int[] stoneLike = {0};
            int[] total = {0};
            int[] coreSupport = {0};
            int[] coreTotal = {0};
            shiftedRaw.forEachGridPoint(rawGrid, (x, z) -> {
                total[0]++;
                TerrainColumn column = islandField.sampleColumn(x, z, settings);
                if (column.exists() && column.contains(baseY) && column.thickness() >= minStoneThickness) {
                    stoneLike[0]++;
                }
            });
            shiftedCore.forEachGridPoint(coreGrid, (x, z) -> {
                coreTotal[0]++;
                if (islandField.hasSupportBelow(x, z, baseY, settings.supportCheckDepth(), settings)) {
                    coreSupport[0]++;
                }
            });
            // An empty footprint gives no ratio, so the height is skipped and not counted in
            // samplesEvaluated.
            if (total[0] == 0 || coreTotal[0] == 0) {
                continue;
            }
            samplesEvaluated++;
            double stoneRatio = (double) stoneLike[0] / total[0];
            boolean accepted = stoneRatio >= minStoneRatio
                    && coreSupport[0] >= minCoreSupportSamples
                    && Math.abs(yDelta) <= maxVerticalDelta;
            // Rejected heights are kept so the closest miss can still be returned when none
            // passes.
            candidates.add(new UndergroundPhaseBResult(
                    accepted,
                    baseY,
                    yDelta,
                    stoneRatio,
                    coreSupport[0],
                    samplesEvaluated,
                    accepted ? "phase_b_ok" : "rejected_underground_phase_b_no_depth_fit"
            ));
        }
        if (candidates.isEmpty()) {
            return UndergroundPhaseBResult.rejected();
        }
        // Accepted first, then higher stone ratio, then more core support, then smaller absolute
        // offset, then lower offset, so equal scores at -4 and 4 go to -4.
        candidates.sort(Comparator
                .comparing(UndergroundPhaseBResult::accepted, Comparator.reverseOrder())
                .thenComparing(UndergroundPhaseBResult::stoneRatio, Comparator.reverseOrder())
                .thenComparing(UndergroundPhaseBResult::supportCount, Comparator.reverseOrder())
                .thenComparingInt(result -> Math.abs(result.yDelta()))
                .thenComparingInt(UndergroundPhaseBResult::yDelta)
                .thenComparingInt(result -> structureId == null ? 0 : structureId.hashCode()));
        UndergroundPhaseBResult best = candidates.get(0);
        // Rebuilt so samplesEvaluated reports every height scored, not the winner's running count
        // at its own position.
        return new UndergroundPhaseBResult(
                best.accepted(),
                best.baseY(),
                best.yDelta(),
                best.stoneRatio(),
                best.supportCount(),
                samplesEvaluated,
                best.reason()
        );
    }
}
