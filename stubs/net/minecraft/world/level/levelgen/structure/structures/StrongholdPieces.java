// Stand-in for net.minecraft.world.level.levelgen.structure.structures.StrongholdPieces (Minecraft 1.21.1): the
// stronghold's rooms, hollow boxes of cobblestone.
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

/**
 * Every room shares one postProcess that builds only a hollow cobblestone box over its part of the
 * chunk, whereas the game's rooms each have their own layout, doors and stairs, and the portal
 * room its end portal frame.
 */
public class StrongholdPieces {
    static final int STAIRS_HEIGHT = 11;

    abstract static class StrongholdPiece extends StructurePiece {
        StrongholdPiece(BoundingBox boundingBox) {
            super(boundingBox);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            placeShell(level, chunkBox, Blocks.COBBLESTONE.defaultBlockState(), Blocks.AIR.defaultBlockState());
        }
    }

    /** The staircase the stronghold starts from. */
    public static class StartPiece extends StrongholdPiece {
        public StartPiece(BoundingBox boundingBox) {
            super(boundingBox);
        }
    }

    public static class StraightCorridor extends StrongholdPiece {
        public StraightCorridor(BoundingBox boundingBox) {
            super(boundingBox);
        }
    }

    public static class PortalRoom extends StrongholdPiece {
        public PortalRoom(BoundingBox boundingBox) {
            super(boundingBox);
        }
    }
}
