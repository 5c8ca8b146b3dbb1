package net.minecraft.world.level.biome;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.core.Holder;

public abstract class BiomeSource implements BiomeResolver {
  public Set<Holder<Biome>> possibleBiomes() { throw null; }
}
