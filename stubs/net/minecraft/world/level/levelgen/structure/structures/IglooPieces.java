// Stand-in for net.minecraft.world.level.levelgen.structure.structures.IglooPieces (Minecraft 1.21.1): the igloo's
// piece.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class IglooPieces {
    static final int WIDTH = 7;
    static final int HEIGHT = 5;
    static final int DEPTH = 8;

    public static class IglooPiece extends StructurePiece {
        public IglooPiece(BoundingBox boundingBox) {
            super(boundingBox);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            // The real piece places a saved igloo template, sometimes with a basement; this stub
            // fills its box with snow blocks around air.
            placeShell(level, chunkBox, Blocks.SNOW_BLOCK.defaultBlockState(), Blocks.AIR.defaultBlockState());
        }
    }
}
