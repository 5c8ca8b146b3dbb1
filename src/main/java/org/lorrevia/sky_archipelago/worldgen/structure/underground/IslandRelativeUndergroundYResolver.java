/*
 * Picks a Y level inside one terrain column, between one block above its bottom and a required
 * overburden below its top, at a fraction of that range set by a bias. A missing column returns
 * the fallback clamped to the world limits.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.underground;

import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;

public final class IslandRelativeUndergroundYResolver {

    private IslandRelativeUndergroundYResolver() {
    }

    /**
     * Fraction of the usable span measured up from its lowest Y, so DEEP sits lower than MIDDLE.
     */
    public enum Bias {
        DEEP(0.35D),
        MIDDLE(0.50D);

        private final double ratio;

        Bias(double ratio) {
            this.ratio = ratio;
        }

        double ratio() {
            return this.ratio;
        }
    }

    /**
     * Example: bottomY 10, topY 60, minOverburden 8 gives range 11..52 and span 41; DEEP returns
     * 11 + round(14.35) = 25, MIDDLE returns 11 + round(20.5) = 32.
     */
    public static int resolve(
            TerrainColumn column,
            int fallbackY,
            Bias bias,
            int minOverburden,
            int worldMinY,
            int worldMaxY
    ) {
        if (column == null || !column.exists()) {
            return clamp(fallbackY, worldMinY, worldMaxY);
        }

        int minY = Math.max(worldMinY, column.bottomY() + 1);
        // Overburden below 1 is raised to 1, so this bound always stays at least one block under
        // topY.
        int maxY = Math.min(worldMaxY, column.topY() - Math.max(1, minOverburden));
        if (minY > maxY) {
            // Column too thin for the required overburden: fall back to its vertical midpoint.
            return clamp((column.bottomY() + column.topY()) >> 1, worldMinY, worldMaxY);
        }

        int span = maxY - minY;
        int ratioOffset = (int) Math.round(span * bias.ratio());
        // Both ratios are below 1, so the sum already lies in range and the clamp only guards it.
        return clamp(minY + ratioOffset, minY, maxY);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
