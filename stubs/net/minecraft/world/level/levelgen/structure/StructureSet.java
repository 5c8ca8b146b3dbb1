// Stand-in for net.minecraft.world.level.levelgen.structure.StructureSet (Minecraft 1.21.1): structures that share one
// placement, with the weight each is drawn with.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import java.util.List;

public record StructureSet(List<StructureSet.StructureSelectionEntry> structures, StructurePlacement placement) {
    public StructureSet(Holder<Structure> structure, StructurePlacement placement) {
        this(List.of(new StructureSelectionEntry(structure, 1)), placement);
    }

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
    }
}
