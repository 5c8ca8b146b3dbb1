package org.lorrevia.sky_archipelago.worldgen.generator.field;

/**
 * The island solid of one block column: a single interval from bottomY to topY, both inclusive.
 * EMPTY has no solid, so it contains no Y and has thickness 0.
 */
public record TerrainColumn(boolean exists, int bottomY, int topY) {
    /**
     * EMPTY's bounds are placeholders: every query checks exists first, so 0..0 never counts as
     * solid at Y 0.
     */
    public static final TerrainColumn EMPTY = new TerrainColumn(false, 0, 0);

    /**
     * Inclusive block count, e.g. bottom 10 and top 30 give 21.
     */
    public int thickness() {
        return exists ? topY - bottomY + 1 : 0;
    }

    public boolean contains(int y) {
        return exists && bottomY <= y && y <= topY;
    }

    /**
     * True when the solid shares at least one Y with minY..maxY (both inclusive).
     */
    public boolean intersectsInclusive(int minY, int maxY) {
        return exists && bottomY <= maxY && topY >= minY;
    }
}
