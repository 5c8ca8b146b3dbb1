package net.minecraft.world.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
  default int getMinBuildHeight() { throw null; }
  default int getMaxBuildHeight() { throw null; }
  default boolean isOutsideBuildHeight(BlockPos pos) { throw null; }
}
