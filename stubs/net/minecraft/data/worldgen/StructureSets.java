// Stand-in for net.minecraft.data.worldgen.StructureSets (Minecraft 1.21.1): registers the game's structure sets under their
// ids, with the game's spacing, separation and salt.
package net.minecraft.data.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import java.util.List;

public final class StructureSets {
    private StructureSets() {
    }

    /**
     * Registers only these eleven sets, unlike the game, which also registers others such as
     * pillager outposts, ruined portals and nether fortresses.
     */
    public static void bootstrap(MappedRegistry<StructureSet> sets, Registry<Structure> structures) {
        register(sets, "villages", new StructureSet(List.of(entry(structures, "village_plains"),
                entry(structures, "village_desert"), entry(structures, "village_savanna"),
                entry(structures, "village_snowy"), entry(structures, "village_taiga")), spread(34, 8, 10387312)));
        register(sets, "desert_pyramids", single(structures, "desert_pyramid", spread(32, 8, 14357617)));
        register(sets, "igloos", single(structures, "igloo", spread(32, 8, 14357618)));
        register(sets, "jungle_temples", single(structures, "jungle_pyramid", spread(32, 8, 14357619)));
        register(sets, "swamp_huts", single(structures, "swamp_hut", spread(32, 8, 14357620)));
        register(sets, "shipwrecks", new StructureSet(List.of(entry(structures, "shipwreck"),
                entry(structures, "shipwreck_beached")), spread(24, 4, 165745295)));
        register(sets, "ocean_monuments", single(structures, "monument", spread(32, 5, 10387313)));
        register(sets, "woodland_mansions", single(structures, "mansion", spread(80, 20, 10387319)));
        register(sets, "ancient_cities", single(structures, "ancient_city", spread(24, 8, 20083232)));
        // This set holds only the plain mineshaft, while the game's mineshaft set also holds the
        // badlands mineshaft.
        register(sets, "mineshafts", single(structures, "mineshaft", new RandomSpreadStructurePlacement(1, 0, 0.004F, 0)));
        register(sets, "strongholds",
                single(structures, "stronghold", new ConcentricRingsStructurePlacement(32, 3, 128, 0)));
    }

    private static RandomSpreadStructurePlacement spread(int spacing, int separation, int salt) {
        return new RandomSpreadStructurePlacement(spacing, separation, 1.0F, salt);
    }

    private static StructureSet single(Registry<Structure> structures, String id, StructurePlacement placement) {
        return new StructureSet(holder(structures, id), placement);
    }

    private static StructureSet.StructureSelectionEntry entry(Registry<Structure> structures, String id) {
        return new StructureSet.StructureSelectionEntry(holder(structures, id), 1);
    }

    private static Holder<Structure> holder(Registry<Structure> structures, String id) {
        return structures.getHolder(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id)))
                .orElseThrow();
    }

    private static void register(MappedRegistry<StructureSet> sets, String id, StructureSet set) {
        sets.register(ResourceLocation.withDefaultNamespace(id), set);
    }
}
