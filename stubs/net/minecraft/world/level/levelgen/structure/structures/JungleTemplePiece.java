// Stand-in for net.minecraft.world.level.levelgen.structure.structures.JungleTemplePiece (Minecraft 1.21.1): the jungle
// temple; it settles on the average ground height under it.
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

public class JungleTemplePiece extends ScatteredFeaturePiece {
    static final int WIDTH = 12;
    static final int DEPTH = 15;

    public JungleTemplePiece(int x, int y, int z) {
        super(x, y, z, WIDTH, 10, DEPTH);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        if (updateAverageGroundHeight(level, chunkBox, 0)) {
            // The real piece builds a mossy cobblestone temple with traps and chests; this stub
            // only fills its box with a cobblestone shell around air.
            placeShell(level, chunkBox, Blocks.COBBLESTONE.defaultBlockState(), Blocks.AIR.defaultBlockState());
        }
    }
}
