// Stand-in for net.minecraft.world.level.chunk.ProtoChunk (Minecraft 1.21.1): a chunk being generated, its blocks held in
// 16-block-high sections (an untouched section is all air) that keep the heightmaps up to date.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Plain state arrays, without the game's paletted sections, lighting or block-entity tracking.
 */
public class ProtoChunk extends ChunkAccess {
    private final BlockState[][] sections;

    public ProtoChunk(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        super(chunkPos, levelHeightAccessor);
        this.sections = new BlockState[(levelHeightAccessor.getHeight() + 15) >> 4][];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        int y = pos.getY() - getMinBuildHeight();
        BlockState[] section = sections[y >> 4];
        BlockState state = section == null ? null : section[index(pos.getX(), y, pos.getZ())];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        int y = pos.getY() - getMinBuildHeight();
        if (sections[y >> 4] == null) {
            if (state.isAir()) {
                return Blocks.AIR.defaultBlockState();
            }
            sections[y >> 4] = new BlockState[4096];
        }
        int index = index(pos.getX(), y, pos.getZ());
        BlockState previous = sections[y >> 4][index];
        sections[y >> 4][index] = state;
        // Updates only heightmaps already created; the game's ProtoChunk also first creates, from
        // the blocks present, any its status needs.
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        }
        return previous == null ? Blocks.AIR.defaultBlockState() : previous;
    }

    private static int index(int x, int sectionRelativeY, int z) {
        return (sectionRelativeY & 15) << 8 | (z & 15) << 4 | x & 15;
    }
}
