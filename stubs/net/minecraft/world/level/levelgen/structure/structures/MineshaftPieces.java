// Stand-in for net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces (Minecraft 1.21.1): the
// mineshaft's room and corridors, hollowed out and framed in planks.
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

public class MineshaftPieces {
    abstract static class MineShaftPiece extends StructurePiece {
        MineShaftPiece(BoundingBox boundingBox) {
            super(boundingBox);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            // Every piece here gets the same plank shell around air; the real room and corridors
            // each place their own blocks, such as supports and rails.
            placeShell(level, chunkBox, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.AIR.defaultBlockState());
        }
    }

    public static class MineShaftRoom extends MineShaftPiece {
        public MineShaftRoom(BoundingBox boundingBox) {
            super(boundingBox);
        }
    }

    public static class MineShaftCorridor extends MineShaftPiece {
        public MineShaftCorridor(BoundingBox boundingBox) {
            super(boundingBox);
        }
    }
}
