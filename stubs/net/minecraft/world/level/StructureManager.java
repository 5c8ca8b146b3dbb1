package net.minecraft.world.level;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.StructureAccess;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.Structure;

public class StructureManager {
  public StructureStart getStartForStructure(SectionPos pos, Structure structure, StructureAccess chunk) { throw null; }
  public void setStartForStructure(SectionPos pos, Structure structure, StructureStart start, StructureAccess chunk) { throw null; }
}
