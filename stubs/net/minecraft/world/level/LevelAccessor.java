// Stand-in for net.minecraft.world.level.LevelAccessor (Minecraft 1.21.1): block, heightmap and chunk access of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelAccessor extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    /** Sets the block; flags are the game's update flags. Returns whether the block changed. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** The first free Y above the highest block the heightmap type counts in this column. */
    int getHeight(Heightmap.Types type, int x, int z);

    /** The chunk at these chunk coordinates, generated at least to the given status. */
    ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status);

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }
}
