package net.minecraft.world.level.levelgen.structure;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

public abstract class StructurePiece {
  public BoundingBox getBoundingBox() { throw null; }
}
