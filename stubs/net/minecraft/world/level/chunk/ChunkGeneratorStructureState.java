package net.minecraft.world.level.chunk;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

public class ChunkGeneratorStructureState {
  public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, net.minecraft.world.level.biome.BiomeSource biomeSource, List<Holder<StructureSet>> structureSets) { throw null; }
  public long getLevelSeed() { throw null; }
  public RandomState randomState() { throw null; }
  public List<Holder<StructureSet>> possibleStructureSets() { throw null; }
  public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) { throw null; }
}
