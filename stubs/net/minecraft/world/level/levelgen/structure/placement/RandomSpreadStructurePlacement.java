package net.minecraft.world.level.levelgen.structure.placement;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
  public int spacing() { throw null; }
  public ChunkPos getPotentialStructureChunk(long seed, int x, int z) { throw null; }
}
