package net.minecraft.world.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelHeightAccessor {
  default boolean isEmptyBlock(BlockPos pos) { throw null; }
  default BlockState getBlockState(BlockPos pos) { throw null; }
  default boolean setBlock(BlockPos pos, BlockState state, int flags) { throw null; }
  default int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) { throw null; }
}
