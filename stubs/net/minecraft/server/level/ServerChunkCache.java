package net.minecraft.server.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
  public ChunkGenerator getGenerator() { throw null; }
  public ChunkGeneratorStructureState getGeneratorState() { throw null; }
  public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { throw null; }
}
