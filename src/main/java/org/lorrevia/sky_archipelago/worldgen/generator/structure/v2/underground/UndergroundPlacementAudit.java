/*
 * Measures how much of a placed structure lies inside island terrain, in two ways. The bounds
 * audit samples a 5 by 5 grid across the start's overall box. It counts columns with no terrain
 * and columns whose terrain misses the box's Y span, then also checks the box center and the
 * placement target. The piece audit samples each piece box every 4 blocks at up to three heights
 * and counts points inside terrain. It spends one support check per point and stops once the
 * budget refuses. Terrain comes through a ColumnSampler, so callers choose between a cache and
 * direct island-field lookups.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.structure.sky.SkyStructurePlacementTarget;

public final class UndergroundPlacementAudit {

    /**
     * Grid points per axis across the overall bounds, giving 25 samples per audit.
     */
    private static final int GRID = 5;
    private static final int PIECE_GRID_STEP = 4;

    public Result audit(
        StructureStart start,
        SkyStructurePlacementTarget target,
        IslandField islandField,
        SkyIslandSettings settings
    ) {
        if (start == null || !start.isValid()) {
            return Result.unavailable();
        }
        BoundingBox bounds = start.getBoundingBox();
        // This overload samples the island field directly, with no cache and no budget.
        return auditBounds(bounds, start.getPieces().size(), target, (x, z) -> islandField.sampleColumn(x, z, settings));
    }

    public Result audit(
        StructureStart start,
        SkyStructurePlacementTarget target,
        ColumnSampler sampler
    ) {
        if (start == null || !start.isValid()) {
            return Result.unavailable();
        }
        BoundingBox bounds = start.getBoundingBox();
        return auditBounds(bounds, start.getPieces().size(), target, sampler);
    }

    Result auditBounds(BoundingBox bounds, int pieceCount, SkyStructurePlacementTarget target, ColumnSampler sampler) {
        int noColumn = 0;
        int noIntersection = 0;
        int samples = 0;
        for (int ix = 0; ix < GRID; ix++) {
            int x = interpolate(bounds.minX(), bounds.maxX(), ix);
            for (int iz = 0; iz < GRID; iz++) {
                int z = interpolate(bounds.minZ(), bounds.maxZ(), iz);
                TerrainColumn column = sampler.sample(x, z);
                samples++;
                // A missing column counts both as no column and as no intersection, so the
                // no-intersection count is never below the no-column count.
                if (!column.exists()) {
                    noColumn++;
                    noIntersection++;
                } else if (!column.intersectsInclusive(bounds.minY(), bounds.maxY())) {
                    noIntersection++;
                }
            }
        }

        int centerX = (bounds.minX() + bounds.maxX()) >> 1;
        int centerZ = (bounds.minZ() + bounds.maxZ()) >> 1;
        // The center only needs its terrain to overlap the box's Y span, while the target below
        // must contain its exact y.
        boolean centerContained = sampler.sample(centerX, centerZ).intersectsInclusive(bounds.minY(), bounds.maxY());

        boolean anchorContained = target != null && sampler.sample(target.x(), target.z()).contains(target.y());
        // Fraction of the 25 grid points whose terrain misses the box's Y span, e.g. 13 misses
        // give 0.52, which counts as highly exposed.
        double exposedRatio = samples == 0 ? 1.0d : (double) noIntersection / samples;
        return new Result(true, samples, noColumn, noIntersection, centerContained, anchorContained, exposedRatio,
            noIntersection == samples, pieceCount, bounds);
    }

    public PieceCoverageResult auditPieces(
        StructureStart start,
        BlockPos entryAnchor,
        ColumnSampler sampler,
        UndergroundWorkBudget budget
    ) {
        if (start == null || !start.isValid() || start.getPieces().isEmpty()) {
            return PieceCoverageResult.unavailable();
        }
        return auditPieceBounds(
            start.getPieces().stream().map(StructurePiece::getBoundingBox).toList(),
            entryAnchor,
            sampler,
            budget
        );
    }

    PieceCoverageResult auditPieceBounds(
        List<BoundingBox> pieceBounds,
        BlockPos entryAnchor,
        ColumnSampler sampler,
        UndergroundWorkBudget budget
    ) {
        int samples = 0;
        int covered = 0;
        boolean exhausted = false;
        for (BoundingBox bounds : pieceBounds) {
            // Bottom, middle and top heights, with repeats dropped, computed once per piece.
            int[] ys = distinctYs(bounds.minY(), (bounds.minY() + bounds.maxY()) >> 1, bounds.maxY());
            for (int x : coordinates(bounds.minX(), bounds.maxX())) {
                for (int z : coordinates(bounds.minZ(), bounds.maxZ())) {
                    for (int y : ys) {
                        // A refused check is not counted, and the exhausted flag breaks out of all
                        // four loops.
                        if (!budget.trySupportChecks(1)) {
                            exhausted = true;
                            break;
                        }
                        samples++;
                        if (sampler.sample(x, z).contains(y)) {
                            covered++;
                        }
                    }
                    if (exhausted) {
                        break;
                    }
                }
                if (exhausted) {
                    break;
                }
            }
            if (exhausted) {
                break;
            }
        }
        // The entry anchor is tested even after exhaustion, and this test spends no support check.
        boolean entryContained = entryAnchor != null
            && sampler.sample(entryAnchor.getX(), entryAnchor.getZ()).contains(entryAnchor.getY());
        // With no samples, the ratio is 0 and covered is 0, so the result also counts as fully
        // detached.
        double ratio = samples == 0 ? 0.0d : (double) covered / samples;
        return new PieceCoverageResult(
            true, samples, covered, ratio, entryContained, covered == 0, exhausted
        );
    }

    private static int[] coordinates(int min, int max) {
        LinkedHashSet<Integer> values = new LinkedHashSet<>();
        for (int value = min; value <= max; value += PIECE_GRID_STEP) {
            values.add(value);
        }
        values.add(max);
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int[] distinctYs(int... values) {
        return Arrays.stream(values).distinct().toArray();
    }

    /**
     * Evenly spaced points from min to max inclusive with rounding, e.g. 0..10 gives 0, 3, 5, 8,
     * 10.
     */
    private static int interpolate(int min, int max, int index) {
        if (min == max) {
            return min;
        }
        return min + (int) Math.round((max - min) * (double) index / (GRID - 1));
    }

    public record Result(
        boolean available,
        int samples,
        int noColumnSamples,
        int noTerrainIntersectionSamples,
        boolean centerContained,
        boolean anchorContained,
        double exposedRatio,
        boolean fullyDetached,
        int pieceCount,
        BoundingBox bounds
    ) {
        /**
         * Reports an exposed ratio of 1 and full detachment, so highlyExposed is true for an
         * unavailable start.
         */
        static Result unavailable() {
            return new Result(false, 0, 0, 0, false, false, 1.0d, true, 0, null);
        }

        /**
         * Exposed once at least half the grid points miss the box's Y span, or all of them do.
         */
        public boolean highlyExposed() {
            return fullyDetached || exposedRatio >= 0.5d;
        }
    }

    public record PieceCoverageResult(
        boolean available,
        int samples,
        int coveredSamples,
        double coverageRatio,
        boolean entryAnchorContained,
        boolean fullyDetached,
        boolean budgetExhausted
    ) {
        /**
         * Because available is false, accepted returns false for any minimum.
         */
        static PieceCoverageResult unavailable() {
            return new PieceCoverageResult(false, 0, 0, 0.0d, false, true, false);
        }

        /**
         * Budget exhaustion rejects a result even when the ratio sampled before it stopped is
         * high.
         */
        public boolean accepted(double minimumCoverage) {
            return available && !budgetExhausted && !fullyDetached && entryAnchorContained
                && coverageRatio >= minimumCoverage;
        }
    }

    @FunctionalInterface
    interface ColumnSampler {
        TerrainColumn sample(int x, int z);
    }
}
