package net.minecraft.world.level.levelgen.structure;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.LevelAccessor;

public abstract class ScatteredFeaturePiece extends StructurePiece {
  protected int heightPosition;
  protected boolean updateAverageGroundHeight(LevelAccessor level, BoundingBox bounds, int offset) { throw null; }
  protected boolean updateHeightPositionToLowestGroundHeight(LevelAccessor level, int offset) { throw null; }
}
