package net.minecraft.world.level.chunk;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements LevelHeightAccessor, StructureAccess {
  public ChunkPos getPos() { throw null; }
  public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) { throw null; }
  public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moved);
}
