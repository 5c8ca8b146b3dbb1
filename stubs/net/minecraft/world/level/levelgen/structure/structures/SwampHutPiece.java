// Stand-in for net.minecraft.world.level.levelgen.structure.structures.SwampHutPiece (Minecraft 1.21.1): the witch's
// hut; it settles on the average ground height under it.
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

/**
 * Only a hollow plank box 7 wide, 7 high and 9 deep; the game's hut is turned to a random facing
 * and has log legs, a roof, a witch and a cat.
 */
public class SwampHutPiece extends ScatteredFeaturePiece {
    static final int WIDTH = 7;
    static final int DEPTH = 9;

    public SwampHutPiece(int x, int y, int z) {
        super(x, y, z, WIDTH, 7, DEPTH);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        if (updateAverageGroundHeight(level, chunkBox, 0)) {
            placeShell(level, chunkBox, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.AIR.defaultBlockState());
        }
    }
}
