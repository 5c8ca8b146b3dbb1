package net.minecraft.world.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;

public abstract class Level implements LevelAccessor {
  public static final ResourceKey<Level> OVERWORLD = null;
  public long getSeed() { throw null; }
  public RegistryAccess registryAccess() { throw null; }
  public boolean hasChunkAt(BlockPos pos) { throw null; }
  public ResourceKey<Level> dimension() { throw null; }
}
