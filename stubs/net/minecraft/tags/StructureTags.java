// Stand-in for net.minecraft.tags.StructureTags (Minecraft 1.21.1): structure tag keys, here those villager maps lead to.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Only two of the game's structure tags.
 */
public final class StructureTags {
    public static final TagKey<Structure> ON_SWAMP_EXPLORER_MAPS = create("on_swamp_explorer_maps");
    public static final TagKey<Structure> ON_PLAINS_VILLAGE_MAPS = create("on_plains_village_maps");

    private StructureTags() {
    }

    private static TagKey<Structure> create(String path) {
        return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(path));
    }
}
