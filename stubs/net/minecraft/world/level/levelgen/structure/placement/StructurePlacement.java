package net.minecraft.world.level.levelgen.structure.placement;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
  public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) { throw null; }
}
