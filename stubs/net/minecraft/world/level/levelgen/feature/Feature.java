package net.minecraft.world.level.levelgen.feature;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
  public static boolean isDirt(BlockState state) { throw null; }
}
