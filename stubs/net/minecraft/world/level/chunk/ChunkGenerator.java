package net.minecraft.world.level.chunk;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
  public BiomeSource getBiomeSource() { throw null; }
  public int getMinY() { throw null; }
  public int getGenDepth() { throw null; }
  public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) { throw null; }
  public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) { return getBaseHeight(x, z, type, level, randomState) - 1; }
  public int getSeaLevel() { throw null; }
}
