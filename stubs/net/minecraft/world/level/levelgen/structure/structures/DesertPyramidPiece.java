// Stand-in for net.minecraft.world.level.levelgen.structure.structures.DesertPyramidPiece (Minecraft 1.21.1): the
// desert pyramid; it settles on the lowest ground under it, its floor one block into the ground.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;

public class DesertPyramidPiece extends ScatteredFeaturePiece {
    static final int WIDTH = 21;
    static final int DEPTH = 21;

    public DesertPyramidPiece(int x, int y, int z) {
        super(x, y, z, WIDTH, 15, DEPTH);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        if (updateHeightPositionToLowestGroundHeight(level, -1)) {
            // The real piece builds a stepped sandstone pyramid with loot chests; this stub only
            // fills its box with sand around air.
            placeShell(level, chunkBox, Blocks.SAND.defaultBlockState(), Blocks.AIR.defaultBlockState());
        }
    }
}
