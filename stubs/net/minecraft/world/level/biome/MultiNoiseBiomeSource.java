// Stand-in for net.minecraft.world.level.biome.MultiNoiseBiomeSource (Minecraft 1.21.1): the overworld biome source
// ("minecraft:multi_noise" with preset "minecraft:overworld"), picking each biome from the sampled climate.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class MultiNoiseBiomeSource extends BiomeSource {
    public static final String OVERWORLD_PRESET = "minecraft:overworld";
    /**
     * Only the preset form decodes, and only the overworld preset, whereas the game's codec also
     * takes an explicit biome parameter list and the nether preset.
     */
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = Codec.STRING.<MultiNoiseBiomeSource>comapFlatMap(
            preset -> OVERWORLD_PRESET.equals(preset)
                    ? DataResult.success(overworld(VanillaRegistries.registryForDecoding(Registries.BIOME)))
                    : DataResult.error(() -> "Unknown multi-noise preset: " + preset),
            source -> OVERWORLD_PRESET).fieldOf("preset");

    // Surface biomes by temperature band (rows, cold to hot) and humidity band (columns, dry to wet).
    private static final List<List<ResourceKey<Biome>>> SURFACE = List.of(
            List.of(Biomes.ICE_SPIKES, Biomes.SNOWY_PLAINS, Biomes.SNOWY_PLAINS, Biomes.SNOWY_TAIGA, Biomes.GROVE),
            List.of(Biomes.PLAINS, Biomes.MEADOW, Biomes.FOREST, Biomes.TAIGA, Biomes.TAIGA),
            List.of(Biomes.SUNFLOWER_PLAINS, Biomes.PLAINS, Biomes.FOREST, Biomes.BIRCH_FOREST, Biomes.SWAMP),
            List.of(Biomes.SAVANNA, Biomes.PLAINS, Biomes.FOREST, Biomes.JUNGLE, Biomes.MANGROVE_SWAMP),
            List.of(Biomes.DESERT, Biomes.DESERT, Biomes.BADLANDS, Biomes.SAVANNA, Biomes.JUNGLE));
    private static final List<ResourceKey<Biome>> OTHERS = List.of(Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN,
            Biomes.COLD_OCEAN, Biomes.FROZEN_OCEAN, Biomes.MUSHROOM_FIELDS, Biomes.BEACH, Biomes.DEEP_DARK,
            Biomes.DRIPSTONE_CAVES, Biomes.LUSH_CAVES);

    private final Map<ResourceKey<Biome>, Holder<Biome>> biomes = new HashMap<>();

    private MultiNoiseBiomeSource(Registry<Biome> registry) {
        for (ResourceKey<Biome> key : keys()) {
            biomes.put(key, registry.getHolder(key).orElseThrow(() -> new IllegalStateException("Missing biome " + key.location())));
        }
    }

    /** The overworld preset over the biomes of this registry. */
    public static MultiNoiseBiomeSource overworld(Registry<Biome> registry) {
        return new MultiNoiseBiomeSource(registry);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return keys().stream().map(biomes::get);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // Fixed thresholds on the sampled climate choose the biome here, whereas the game picks
        // the biome whose parameter point lies nearest, also weighing erosion and weirdness.
        return biomes.get(pick(sampler.sample(quartX, quartY, quartZ)));
    }

    /**
     * Oceans where continentalness is low (at every depth); on land deep dark below about Y 0 away from the coast, lush or
     * dripstone caves elsewhere underground, a beach along the coast, and surface biomes by temperature and humidity.
     */
    static ResourceKey<Biome> pick(Climate.TargetPoint point) {
        double c = point.continentalness();
        double t = point.temperature();
        double h = point.humidity();
        if (c < -0.3) {
            if (c < -0.7 && h > 0.3) {
                return Biomes.MUSHROOM_FIELDS;
            }
            return t < -0.45 ? Biomes.FROZEN_OCEAN : t < -0.15 ? Biomes.COLD_OCEAN : t > 0.45 ? Biomes.WARM_OCEAN
                    : c < -0.5 ? Biomes.DEEP_OCEAN : Biomes.OCEAN;
        }
        if (point.depth() > 0.5 && c > -0.15) {
            return Biomes.DEEP_DARK;
        }
        if (point.depth() > 0.25) {
            return h > 0.1 ? Biomes.LUSH_CAVES : Biomes.DRIPSTONE_CAVES;
        }
        if (c < -0.2) {
            return Biomes.BEACH;
        }
        return SURFACE.get(band(t, -0.45, -0.15, 0.2, 0.55)).get(band(h, -0.35, -0.1, 0.1, 0.3));
    }

    private static int band(double value, double... limits) {
        int band = 0;
        while (band < limits.length && value >= limits[band]) {
            band++;
        }
        return band;
    }

    /**
     * These keys are every biome this source can place, far fewer than the game's overworld preset
     * places.
     */
    private static Set<ResourceKey<Biome>> keys() {
        Set<ResourceKey<Biome>> keys = new LinkedHashSet<>();
        SURFACE.forEach(keys::addAll);
        keys.addAll(OTHERS);
        return keys;
    }
}
