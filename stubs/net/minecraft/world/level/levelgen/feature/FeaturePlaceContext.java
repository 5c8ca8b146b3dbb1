package net.minecraft.world.level.levelgen.feature;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
  public BlockPos origin() { throw null; }
  public RandomSource random() { throw null; }
  public WorldGenLevel level() { throw null; }
}
