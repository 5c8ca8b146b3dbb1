// Stand-in for net.minecraft.data.worldgen.Structures (Minecraft 1.21.1): registers the game's structures under their ids,
// each with the biomes it generates in and its generation step, and binds the structure tags villager maps lead to.
package net.minecraft.data.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.DesertPyramidStructure;
import net.minecraft.world.level.levelgen.structure.structures.IglooStructure;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.structures.JungleTempleStructure;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure;
import net.minecraft.world.level.levelgen.structure.structures.ShipwreckStructure;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;
import net.minecraft.world.level.levelgen.structure.structures.SwampHutStructure;
import net.minecraft.world.level.levelgen.structure.structures.WoodlandMansionStructure;

import java.util.List;
import java.util.Optional;

public final class Structures {
    private static final List<ResourceKey<Biome>> OVERWORLD = List.of(Biomes.PLAINS, Biomes.SUNFLOWER_PLAINS, Biomes.MEADOW,
            Biomes.FOREST, Biomes.BIRCH_FOREST, Biomes.TAIGA, Biomes.SNOWY_TAIGA, Biomes.SNOWY_PLAINS, Biomes.ICE_SPIKES,
            Biomes.GROVE, Biomes.DESERT, Biomes.SAVANNA, Biomes.JUNGLE, Biomes.SWAMP, Biomes.MANGROVE_SWAMP,
            Biomes.MUSHROOM_FIELDS, Biomes.BADLANDS, Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN, Biomes.COLD_OCEAN,
            Biomes.FROZEN_OCEAN, Biomes.BEACH, Biomes.RIVER, Biomes.DEEP_DARK, Biomes.DRIPSTONE_CAVES, Biomes.LUSH_CAVES);

    private Structures() {
    }

    /**
     * Registers only these sixteen structures, each with a fixed list of biomes; the game
     * registers more, such as the badlands mineshaft, ocean ruins, pillager outposts, ruined
     * portals and the nether and end structures, and takes each structure's biomes from a biome
     * tag.
     */
    public static void bootstrap(MappedRegistry<Structure> structures, Registry<Biome> biomes) {
        GenerationStep.Decoration surface = GenerationStep.Decoration.SURFACE_STRUCTURES;
        register(structures, "village_plains",
                village(settings(biomes, surface, List.of(Biomes.PLAINS, Biomes.MEADOW)), Blocks.OAK_PLANKS));
        register(structures, "village_desert", village(settings(biomes, surface, List.of(Biomes.DESERT)), Blocks.SAND));
        register(structures, "village_savanna",
                village(settings(biomes, surface, List.of(Biomes.SAVANNA)), Blocks.OAK_PLANKS));
        register(structures, "village_snowy",
                village(settings(biomes, surface, List.of(Biomes.SNOWY_PLAINS)), Blocks.SNOW_BLOCK));
        register(structures, "village_taiga", village(settings(biomes, surface, List.of(Biomes.TAIGA)), Blocks.OAK_PLANKS));
        register(structures, "desert_pyramid",
                new DesertPyramidStructure(settings(biomes, surface, List.of(Biomes.DESERT))));
        register(structures, "jungle_pyramid", new JungleTempleStructure(settings(biomes, surface, List.of(Biomes.JUNGLE))));
        register(structures, "swamp_hut", new SwampHutStructure(settings(biomes, surface, List.of(Biomes.SWAMP))));
        register(structures, "igloo",
                new IglooStructure(settings(biomes, surface, List.of(Biomes.SNOWY_TAIGA, Biomes.SNOWY_PLAINS))));
        register(structures, "shipwreck", new ShipwreckStructure(settings(biomes, surface, List.of(Biomes.OCEAN,
                Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN, Biomes.COLD_OCEAN, Biomes.FROZEN_OCEAN)), false));
        register(structures, "shipwreck_beached",
                new ShipwreckStructure(settings(biomes, surface, List.of(Biomes.BEACH)), true));
        // The game lets monuments generate in every deep ocean variant, not only the plain deep
        // ocean given here.
        register(structures, "monument", new OceanMonumentStructure(settings(biomes, surface, List.of(Biomes.DEEP_OCEAN))));
        register(structures, "mineshaft", new MineshaftStructure(
                settings(biomes, GenerationStep.Decoration.UNDERGROUND_STRUCTURES, OVERWORLD)));
        register(structures, "stronghold", new StrongholdStructure(
                settings(biomes, GenerationStep.Decoration.STRONGHOLDS, OVERWORLD)));
        // The game places woodland mansions in dark forests, not in plain forests as here.
        register(structures, "mansion", new WoodlandMansionStructure(settings(biomes, surface, List.of(Biomes.FOREST))));
        register(structures, "ancient_city", new JigsawStructure(
                settings(biomes, GenerationStep.Decoration.UNDERGROUND_DECORATION, List.of(Biomes.DEEP_DARK)),
                Blocks.DEEPSLATE.defaultBlockState(), -27, Optional.empty(), 7, 116));
        bindTag(structures, StructureTags.ON_SWAMP_EXPLORER_MAPS, "swamp_hut");
        bindTag(structures, StructureTags.ON_PLAINS_VILLAGE_MAPS, "village_plains");
    }

    private static JigsawStructure village(Structure.StructureSettings settings, Block material) {
        return new JigsawStructure(settings, material.defaultBlockState(), 0, Optional.of(Heightmap.Types.WORLD_SURFACE_WG),
                6, 80);
    }

    private static Structure.StructureSettings settings(Registry<Biome> biomes, GenerationStep.Decoration step,
                                                        List<ResourceKey<Biome>> keys) {
        List<Holder<Biome>> holders = keys.stream().<Holder<Biome>>map(key -> biomes.getHolder(key).orElseThrow())
                .toList();
        return new Structure.StructureSettings(HolderSet.direct(holders), step);
    }

    private static void bindTag(MappedRegistry<Structure> structures, TagKey<Structure> tag, String id) {
        structures.bindTag(tag, List.of(structures.getHolder(
                ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id))).orElseThrow()));
    }

    private static void register(MappedRegistry<Structure> structures, String id, Structure structure) {
        structures.register(ResourceLocation.withDefaultNamespace(id), structure);
    }
}
