package net.minecraft.world.level.levelgen.structure;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<StructureSet.StructureSelectionEntry> structures, StructurePlacement placement) {
  public static record StructureSelectionEntry(Holder<Structure> structure, int weight) {}
}
