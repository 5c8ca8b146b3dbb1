package net.minecraft.world.level.levelgen;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldDimensions(Map<ResourceKey<?>, Object> dimensions) {
  public ChunkGenerator overworld() { throw null; }
  public WorldDimensions replaceOverworldGenerator(RegistryAccess registries, ChunkGenerator generator) { throw null; }
}
