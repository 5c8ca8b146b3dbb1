// Stand-in for net.minecraft.data.worldgen.StructureSets (Minecraft 1.21.1): registers the game's structure sets.
// Placeholder until the structure stand-in lands (it replaces this file): registers none yet.
package net.minecraft.data.worldgen;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public final class StructureSets {
    private StructureSets() {
    }

    public static void bootstrap(MappedRegistry<StructureSet> sets, Registry<Structure> structures) {
    }
}
