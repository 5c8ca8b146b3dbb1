package net.minecraft.world.level.biome;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.resources.ResourceKey;

public abstract class Biomes {
  public static final ResourceKey<Biome> DEEP_DARK = null;
  public static final ResourceKey<Biome> DESERT = null;
  public static final ResourceKey<Biome> SWAMP = null;
  public static final ResourceKey<Biome> MANGROVE_SWAMP = null;
  public static final ResourceKey<Biome> MUSHROOM_FIELDS = null;
  public static final ResourceKey<Biome> PLAINS = null;
  public static final ResourceKey<Biome> SUNFLOWER_PLAINS = null;
  public static final ResourceKey<Biome> MEADOW = null;
  public static final ResourceKey<Biome> SNOWY_PLAINS = null;
  public static final ResourceKey<Biome> ICE_SPIKES = null;
  public static final ResourceKey<Biome> SNOWY_TAIGA = null;
  public static final ResourceKey<Biome> GROVE = null;
}
