package net.minecraft.world.level.levelgen;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.biome.Climate;

public final class RandomState {
  public Climate.Sampler sampler() { throw null; }
}
