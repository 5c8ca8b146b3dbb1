package org.lorrevia.sky_archipelago.worldgen.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * Inclusive x/z rectangle a structure covers, in block coordinates.
 */
public record StructureFootprint(int minX, int maxX, int minZ, int maxZ) {
    /**
     * The swaps keep min at or below max, so corners given in either order give the same
     * footprint: minX 10, maxX 0 becomes 0..10.
     */
    public StructureFootprint {
        if (minX > maxX) {
            int swap = minX;
            minX = maxX;
            maxX = swap;
        }
        if (minZ > maxZ) {
            int swap = minZ;
            minZ = maxZ;
            maxZ = swap;
        }
    }

    public int centerX() {
        // floorDiv rounds toward negative infinity: the centre of -3..0 is -2, not -1.
        return Math.floorDiv(minX + maxX, 2);
    }

    public int centerZ() {
        return Math.floorDiv(minZ + maxZ, 2);
    }

    public StructureFootprint translate(int dx, int dz) {
        return new StructureFootprint(minX + dx, maxX + dx, minZ + dz, maxZ + dz);
    }

    /**
     * Visits grid x grid points spread evenly over the rectangle, edges included; a grid of 1 is
     * the centre and a grid below 1 visits nothing. Example: grid 3 over 0..10 gives x 0, 5, 10.
     */
    public void forEachGridPoint(int grid, GridPointConsumer consumer) {
        if (grid < 1) {
            return;
        }
        for (int i = 0; i < grid; i++) {
            // The float result is rounded half up. With a grid larger than the span the points
            // repeat: grid 3 over 0..1 gives x 0, 1, 1.
            int x = grid == 1 ? centerX() : minX + Math.round((float) (maxX - minX) * i / (grid - 1));
            for (int j = 0; j < grid; j++) {
                int z = grid == 1 ? centerZ() : minZ + Math.round((float) (maxZ - minZ) * j / (grid - 1));
                consumer.accept(x, z);
            }
        }
    }

    public List<GridPoint> sampleGrid(int grid) {
        // Math.max keeps a negative grid from reaching the list capacity; such a grid visits
        // nothing.
        List<GridPoint> points = new ArrayList<>(Math.max(0, grid) * Math.max(0, grid));
        forEachGridPoint(grid, (x, z) -> points.add(new GridPoint(x, z)));
        return points;
    }

    public record GridPoint(int x, int z) {
    }

    @FunctionalInterface
    public interface GridPointConsumer {
        void accept(int x, int z);
    }
}
