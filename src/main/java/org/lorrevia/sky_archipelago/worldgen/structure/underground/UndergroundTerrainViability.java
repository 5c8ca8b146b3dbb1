/*
 * Decides whether an underground structure fits inside one host island by sampling terrain columns
 * and intersecting the Y ranges each leaves free. Each sampled point must, when required, be
 * dominated by the host island, and its column must leave a band between its bottom and a minimum
 * overburden below its top. evaluateAnchor tests two fixed points of a resolved anchor;
 * evaluateFootprint tests caller-given samples. Both start from the full world height, narrow it
 * point by point, and stop at the first failure, reporting how many points they examined.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.underground;

import java.util.Collection;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIslandKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchor;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;

public final class UndergroundTerrainViability {

    private UndergroundTerrainViability() {
    }

    /**
     * Inclusive Y range; contains and intersect treat any inverted range as empty.
     */
    public record Interval(int minY, int maxY) {

        // minY > maxY marks an empty interval.
        public static final Interval EMPTY = new Interval(1, 0);

        public boolean isEmpty() {
            return this.minY > this.maxY;
        }

        public boolean contains(int y) {
            return !isEmpty() && y >= this.minY && y <= this.maxY;
        }

        /**
         * Null or empty on either side gives EMPTY; e.g. [10,40] with [30,80] gives [30,40], while
         * [10,20] with [30,80] gives EMPTY.
         */
        public Interval intersect(Interval other) {
            if (other == null || isEmpty() || other.isEmpty()) {
                return EMPTY;
            }
            int min = Math.max(this.minY, other.minY);
            int max = Math.min(this.maxY, other.maxY);
            return min <= max ? new Interval(min, max) : EMPTY;
        }

        /**
         * Orders the bounds so swapped world limits still give a non-empty starting range.
         */
        static Interval full(int worldMinY, int worldMaxY) {
            return new Interval(Math.min(worldMinY, worldMaxY), Math.max(worldMinY, worldMaxY));
        }
    }

    /**
     * intervalsChecked counts examined points including the failing one; an invalid result always
     * carries EMPTY.
     */
    public record Result(boolean viable, Interval interval, int intervalsChecked) {

        static Result valid(Interval interval, int intervalsChecked) {
            return new Result(true, interval, intervalsChecked);
        }

        static Result invalid(int intervalsChecked) {
            return new Result(false, Interval.EMPTY, intervalsChecked);
        }
    }

    /**
     * A null anchor is invalid with 0 checked; otherwise the anchor site and then the middle block
     * of its canonical start chunk are tested against the anchor's host key.
     */
    public static Result evaluateAnchor(
            ResolvedIslandStructureAnchor anchor,
            IslandField islandField,
            SkyIslandSettings settings,
            int minOverburden,
            int worldMinY,
            int worldMaxY
    ) {
        if (anchor == null) {
            return Result.invalid(0);
        }

        Interval interval = Interval.full(worldMinY, worldMaxY);
        int checked = 0;
        int[][] points = new int[][]{
                {anchor.site().getX(), anchor.site().getZ()},
                {anchor.canonicalStartChunk().getMiddleBlockX(), anchor.canonicalStartChunk().getMiddleBlockZ()}
        };

        for (int[] point : points) {
            checked++;
            // Dominance is tested before the column is sampled, so a point over another island
            // fails without a terrain sample.
            if (!belongsToHost(islandField, settings, point[0], point[1], anchor.hostKey())) {
                return Result.invalid(checked);
            }
            // Narrowing accumulates, so the final interval is the Y band every checked column
            // allows.
            interval = interval.intersect(viableInterval(
                    islandField.sampleColumn(point[0], point[1], settings),
                    minOverburden,
                    worldMinY,
                    worldMaxY
            ));
            if (interval.isEmpty()) {
                return Result.invalid(checked);
            }
        }

        return Result.valid(interval, checked);
    }

    /**
     * Overload that always requires host dominance at every sample.
     */
    public static Result evaluateFootprint(
            StructureFootprint footprint,
            Collection<StructureFootprint.GridPoint> samples,
            IslandField.IslandPreview host,
            IslandField islandField,
            SkyIslandSettings settings,
            int minOverburden,
            int worldMinY,
            int worldMaxY
    ) {
        return evaluateFootprint(footprint, samples, host, islandField, settings, minOverburden, worldMinY, worldMaxY, true);
    }

    public static Result evaluateFootprint(
            StructureFootprint footprint,
            Collection<StructureFootprint.GridPoint> samples,
            IslandField.IslandPreview host,
            IslandField islandField,
            SkyIslandSettings settings,
            int minOverburden,
            int worldMinY,
            int worldMaxY,
            boolean requireHostDominance
    ) {
        // Null or empty samples are invalid with 0 checked, since no column could prove a fit.
        if (footprint == null || samples == null || samples.isEmpty()) {
            return Result.invalid(0);
        }

        Interval interval = Interval.full(worldMinY, worldMaxY);
        int checked = 0;
        for (StructureFootprint.GridPoint point : samples) {
            checked++;
            // With requireHostDominance false, points are not tied to the host island and only
            // terrain depth is tested.
            if (requireHostDominance && !belongsToHost(islandField, settings, point.x(), point.z(), host)) {
                return Result.invalid(checked);
            }
            interval = interval.intersect(viableInterval(
                    islandField.sampleColumn(point.x(), point.z(), settings),
                    minOverburden,
                    worldMinY,
                    worldMaxY
            ));
            // Stops at the first column that leaves no shared band; checked then equals that
            // sample's 1-based position.
            if (interval.isEmpty()) {
                return Result.invalid(checked);
            }
        }

        return Result.valid(interval, checked);
    }

    /**
     * Uses the same bounds as IslandRelativeUndergroundYResolver: from one above bottomY to topY
     * minus max(1, minOverburden), cut to the world range; e.g. bottomY 10, topY 60, overburden 0
     * gives [11, 59].
     */
    public static Interval viableInterval(TerrainColumn column, int minOverburden, int worldMinY, int worldMaxY) {
        if (column == null || !column.exists()) {
            return Interval.EMPTY;
        }
        int minY = Math.max(worldMinY, column.bottomY() + 1);
        int maxY = Math.min(worldMaxY, column.topY() - Math.max(1, minOverburden));
        return minY <= maxY ? new Interval(minY, maxY) : Interval.EMPTY;
    }

    /**
     * A point belongs to the host only when its dominant island descriptor matches the key's
     * center X, center Z and family; a null descriptor or key fails.
     */
    private static boolean belongsToHost(
            IslandField islandField,
            SkyIslandSettings settings,
            int x,
            int z,
            HostIslandKey host
    ) {
        IslandField.IslandDescriptor descriptor = islandField.sampleDominantIslandDescriptor(x, z, settings);
        return descriptor != null
                && host != null
                && descriptor.centerX() == host.x()
                && descriptor.centerZ() == host.z()
                && descriptor.family() == host.family();
    }

    /**
     * Same match as above, but against an island preview's center and family.
     */
    private static boolean belongsToHost(
            IslandField islandField,
            SkyIslandSettings settings,
            int x,
            int z,
            IslandField.IslandPreview host
    ) {
        IslandField.IslandDescriptor descriptor = islandField.sampleDominantIslandDescriptor(x, z, settings);
        return descriptor != null
                && host != null
                && descriptor.centerX() == host.x()
                && descriptor.centerZ() == host.z()
                && descriptor.family() == host.family();
    }
}
