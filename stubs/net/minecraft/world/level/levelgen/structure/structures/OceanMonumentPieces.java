// Stand-in for net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces (Minecraft 1.21.1): the
// monument's building.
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

public class OceanMonumentPieces {
    static final int WIDTH = 58;
    static final int HEIGHT = 23;

    public static class MonumentBuilding extends StructurePiece {
        public MonumentBuilding(BoundingBox boundingBox) {
            super(boundingBox);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            // The real building is made of prismarine with rooms and guardians; this stub fills
            // its box with stone walls around water.
            placeShell(level, chunkBox, Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState());
        }
    }
}
