// Stand-in for net.minecraft.world.level.levelgen.structure.structures.ShipwreckPieces (Minecraft 1.21.1): the
// shipwreck's piece, which settles onto the ground under it when first placed.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class ShipwreckPieces {
    static final int LENGTH = 22;
    static final int WIDTH = 7;
    static final int HEIGHT = 8;

    static Heightmap.Types heightmap(boolean isBeached) {
        return isBeached ? Heightmap.Types.WORLD_SURFACE_WG : Heightmap.Types.OCEAN_FLOOR_WG;
    }

    public static class ShipwreckPiece extends StructurePiece {
        private final boolean isBeached;
        private boolean settled;

        public ShipwreckPiece(BoundingBox boundingBox, boolean isBeached) {
            super(boundingBox);
            this.isBeached = isBeached;
        }

        /** The first time, settles onto the lowest ground under it; then builds the hull (water-filled under the sea). */
        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            if (!settled) {
                settled = true;
                int lowest = Integer.MAX_VALUE;
                for (int x = boundingBox.minX(); x <= boundingBox.maxX(); x++) {
                    for (int z = boundingBox.minZ(); z <= boundingBox.maxZ(); z++) {
                        lowest = Math.min(lowest, level.getHeight(heightmap(isBeached), x, z));
                    }
                }
                adjustPositionHeight(lowest);
            }
            // Builds a hollow plank box; the game's shipwreck piece places a structure template
            // instead.
            placeShell(level, chunkBox, Blocks.OAK_PLANKS.defaultBlockState(),
                    (isBeached ? Blocks.AIR : Blocks.WATER).defaultBlockState());
        }

        /** Moves the hull's bottom to {@code height}; a beached wreck sinks half its height into the sand. */
        protected void adjustPositionHeight(int height) {
            int bottom = isBeached ? height - boundingBox.getYSpan() / 2 : height;
            boundingBox.move(0, bottom - boundingBox.minY(), 0);
        }
    }
}
