// Stand-in for net.minecraft.data.registries.VanillaRegistries (Minecraft 1.21.1): builds the game's worldgen registries
// (biomes with their tags, noise settings, dimension types, structures and structure sets).
package net.minecraft.data.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.StructureSets;
import net.minecraft.data.worldgen.Structures;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import java.util.function.Supplier;
import java.util.stream.Stream;

public final class VanillaRegistries {
    private static final ThreadLocal<RegistryAccess> DECODING = new ThreadLocal<>();
    private static RegistryAccess.Frozen registries;

    private VanillaRegistries() {
    }

    /**
     * The game's worldgen registries, built on the first call and shared afterwards (the game data never changes here),
     * so every level and codec sees the same holders.
     */
    public static synchronized RegistryAccess.Frozen createRegistryAccess() {
        if (registries == null) {
            registries = build();
        }
        return registries;
    }

    private static RegistryAccess.Frozen build() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        Biomes.all().forEach(key -> biomes.register(key.location(), new Biome()));
        // The game's tags also hold further biomes, such as the lukewarm and deep oceans; these
        // hold only the listed ones.
        bindTag(biomes, BiomeTags.IS_OCEAN, Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN, Biomes.COLD_OCEAN, Biomes.FROZEN_OCEAN);
        bindTag(biomes, BiomeTags.IS_SAVANNA, Biomes.SAVANNA);
        bindTag(biomes, BiomeTags.IS_TAIGA, Biomes.TAIGA, Biomes.SNOWY_TAIGA);
        bindTag(biomes, BiomeTags.IS_JUNGLE, Biomes.JUNGLE);
        MappedRegistry<NoiseGeneratorSettings> noiseSettings = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        noiseSettings.register(NoiseGeneratorSettings.OVERWORLD.location(), NoiseGeneratorSettings.overworld());
        MappedRegistry<DimensionType> dimensionTypes = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        dimensionTypes.register(DimensionType.OVERWORLD.location(), new DimensionType(-64, 384));
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        Structures.bootstrap(structures, biomes);
        MappedRegistry<StructureSet> structureSets = new MappedRegistry<>(Registries.STRUCTURE_SET);
        StructureSets.bootstrap(structureSets, structures);
        return new RegistryAccess.ImmutableRegistryAccess(BuiltInRegistries.BLOCK, biomes, noiseSettings, dimensionTypes, structures, structureSets);
    }

    @SafeVarargs
    private static void bindTag(MappedRegistry<Biome> biomes, TagKey<Biome> tag, ResourceKey<Biome>... keys) {
        biomes.bindTag(tag, Stream.of(keys).<Holder<Biome>>map(key -> biomes.getHolder(key).orElseThrow()).toList());
    }

    /** Runs a decode in which registry ids resolve in these registries (instead of the shared ones). */
    public static <T> T decodeWith(RegistryAccess registries, Supplier<T> decode) {
        RegistryAccess previous = DECODING.get();
        DECODING.set(registries);
        try {
            return decode.get();
        } finally {
            DECODING.set(previous);
        }
    }

    /** Reads and writes a holder of this registry by its id, looked up when decoding. */
    public static <T> Codec<Holder<T>> holderCodec(ResourceKey<? extends Registry<T>> key) {
        return Codec.of(input -> registryForDecoding(key).holderByNameCodec().decode(input),
                holder -> registryForDecoding(key).holderByNameCodec().encode(holder));
    }

    /** The registry that ids resolve in during a decode: the one given to decodeWith, else the shared one. */
    public static <T> Registry<T> registryForDecoding(ResourceKey<? extends Registry<T>> key) {
        // The game resolves ids through the RegistryOps of the decode, not through a thread-local.
        RegistryAccess context = DECODING.get();
        return (context != null ? context : createRegistryAccess()).registryOrThrow(key);
    }
}
