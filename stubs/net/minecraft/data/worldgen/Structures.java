// Stand-in for net.minecraft.data.worldgen.Structures (Minecraft 1.21.1): registers the game's structures.
// Placeholder until the structure stand-in lands (it replaces this file): registers none yet.
package net.minecraft.data.worldgen;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class Structures {
    private Structures() {
    }

    public static void bootstrap(MappedRegistry<Structure> structures, Registry<Biome> biomes) {
    }
}
