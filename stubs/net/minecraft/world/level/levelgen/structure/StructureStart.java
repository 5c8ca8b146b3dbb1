package net.minecraft.world.level.levelgen.structure;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public final class StructureStart {
  public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {}
  public static final StructureStart INVALID_START = null;
  public boolean isValid() { throw null; }
  public BoundingBox getBoundingBox() { throw null; }
  public List<StructurePiece> getPieces() { throw null; }
  public ChunkPos getChunkPos() { throw null; }
  public Structure getStructure() { throw null; }
  public int getReferences() { throw null; }
  public void placeInChunk(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager structureManager, net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) { throw null; }
}
