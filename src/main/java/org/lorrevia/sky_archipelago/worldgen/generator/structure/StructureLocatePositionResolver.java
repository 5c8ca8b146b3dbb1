/*
 * Corrects a locate result for structures whose pieces lie away from the located chunk. If the
 * structure start is valid and its bounding box misses the locate chunk, the resolver returns the
 * box's centre instead. Otherwise it returns the vanilla position unchanged.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class StructureLocatePositionResolver {
    private StructureLocatePositionResolver() {
    }

    public static BlockPos resolve(BlockPos vanillaLocatePos, StructureStart start) {
        if (vanillaLocatePos == null || start == null || !start.isValid()) {
            return vanillaLocatePos;
        }
        return resolve(vanillaLocatePos, start.getBoundingBox());
    }

    static BlockPos resolve(BlockPos vanillaLocatePos, BoundingBox bounds) {
        if (vanillaLocatePos == null || bounds == null || intersectsLocateChunk(bounds, vanillaLocatePos)) {
            return vanillaLocatePos;
        }

        // Returns the box centre rounded down per axis. For example, minX 100 and maxX 131 give
        // 115.5, which becomes x 115.
        return BlockPos.containing(
                (bounds.minX() + bounds.maxX()) / 2.0D,
                (bounds.minY() + bounds.maxY()) / 2.0D,
                (bounds.minZ() + bounds.maxZ()) / 2.0D
        );
    }

    /**
     * Inclusive overlap test on X and Z only between the box and the 16 by 16 chunk holding the
     * position; Y is ignored.
     */
    static boolean intersectsLocateChunk(BoundingBox bounds, BlockPos pos) {
        ChunkPos locateChunk = new ChunkPos(pos);
        return bounds.maxX() >= locateChunk.getMinBlockX()
                && bounds.minX() <= locateChunk.getMaxBlockX()
                && bounds.maxZ() >= locateChunk.getMinBlockZ()
                && bounds.minZ() <= locateChunk.getMaxBlockZ();
    }
}
