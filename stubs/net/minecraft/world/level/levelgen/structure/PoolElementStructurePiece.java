// Stand-in for net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece (Minecraft 1.21.1): one piece of a
// jigsaw structure (a village house, a part of an ancient city), built as a hollow box of its material.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class PoolElementStructurePiece extends StructurePiece {
    private final BlockState material;

    public PoolElementStructurePiece(BoundingBox boundingBox, BlockState material) {
        super(boundingBox);
        this.material = material;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        placeShell(level, chunkBox, material, Blocks.AIR.defaultBlockState());
    }
}
