package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

public class StructurePiecesBuilder {
  public PiecesContainer build() { throw null; }
}
