package net.minecraft.world.level.levelgen.structure.structures;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class ShipwreckPieces {
  public static class ShipwreckPiece extends StructurePiece {
    protected void adjustPositionHeight(int seaLevel) {}
  }
}
