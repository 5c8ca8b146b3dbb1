// Stand-in for net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece (Minecraft 1.21.1): a single-piece
// structure (temple, pyramid, hut) that settles onto the terrain under it the first time it is placed.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ScatteredFeaturePiece extends StructurePiece {
    /** The ground height the piece settled on; -1 until it has. */
    protected int heightPosition = -1;

    protected ScatteredFeaturePiece(int x, int y, int z, int width, int height, int depth) {
        super(new BoundingBox(x, y, z, x + width - 1, y + height - 1, z + depth - 1));
    }

    /**
     * Settles the piece on the average ground height of its columns inside {@code bounds}, its bottom at that height
     * plus {@code offset}. Returns false when none of its columns lies inside {@code bounds}.
     */
    protected boolean updateAverageGroundHeight(LevelAccessor level, BoundingBox bounds, int offset) {
        if (heightPosition >= 0) {
            return true;
        }
        int total = 0;
        int count = 0;
        int maxX = Math.min(boundingBox.maxX(), bounds.maxX());
        int maxZ = Math.min(boundingBox.maxZ(), bounds.maxZ());
        for (int x = Math.max(boundingBox.minX(), bounds.minX()); x <= maxX; x++) {
            for (int z = Math.max(boundingBox.minZ(), bounds.minZ()); z <= maxZ; z++) {
                total += level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                count++;
            }
        }
        if (count == 0) {
            return false;
        }
        heightPosition = total / count;
        boundingBox.move(0, heightPosition - boundingBox.minY() + offset, 0);
        return true;
    }

    /** Settles the piece on the lowest ground height under its footprint, its bottom at that height plus {@code offset}. */
    protected boolean updateHeightPositionToLowestGroundHeight(LevelAccessor level, int offset) {
        if (heightPosition >= 0) {
            return true;
        }
        int lowest = Integer.MAX_VALUE;
        for (int x = boundingBox.minX(); x <= boundingBox.maxX(); x++) {
            for (int z = boundingBox.minZ(); z <= boundingBox.maxZ(); z++) {
                lowest = Math.min(lowest, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z));
            }
        }
        heightPosition = lowest;
        boundingBox.move(0, heightPosition - boundingBox.minY() + offset, 0);
        return true;
    }
}
