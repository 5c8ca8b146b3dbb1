// Stand-in for net.minecraft.world.level.levelgen.presets.WorldPresets (Minecraft 1.21.1): the built-in "normal" preset,
// and the loader of data-pack presets and of the normal world-preset tag from the classpath.
package net.minecraft.world.level.levelgen.presets;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("normal"));
    private static final String NORMAL_TAG = "data/minecraft/tags/worldgen/world_preset/normal.json";

    private WorldPresets() {
    }

    /** The overworld of the game's default world type: multi-noise biomes over the overworld noise settings. */
    public static WorldPreset normal(RegistryAccess registries) {
        LevelStem overworld = new LevelStem(
                registries.<DimensionType>registryOrThrow(Registries.DIMENSION_TYPE).getHolder(DimensionType.OVERWORLD).orElseThrow(),
                new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.overworld(registries.<Biome>registryOrThrow(Registries.BIOME)),
                        registries.<NoiseGeneratorSettings>registryOrThrow(Registries.NOISE_SETTINGS).getHolder(NoiseGeneratorSettings.OVERWORLD).orElseThrow()));
        // Overworld only here; the game's normal preset also has the nether and the end.
        return new WorldPreset(Map.of(LevelStem.OVERWORLD, overworld));
    }

    /**
     * Reads a preset, {@code data/<namespace>/worldgen/world_preset/<path>.json}, from the classpath, decoded with the registered generator and biome source codecs (so mods must have registered theirs) and
     * with its registry ids resolved in these registries.
     */
    public static WorldPreset load(RegistryAccess registries, ResourceKey<WorldPreset> key) {
        ResourceLocation id = key.location();
        String path = "data/" + id.getNamespace() + "/worldgen/world_preset/" + id.getPath() + ".json";
        try (InputStream stream = WorldPresets.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalArgumentException("No world preset " + id + " (" + path + ")");
            }
            JsonElement json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return VanillaRegistries.decodeWith(registries, () -> WorldPreset.DIRECT_CODEC.decode(json)).getOrThrow();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * The presets of the {@code minecraft:normal} tag (those offered on the world-creation screen): the game's own normal
     * preset, then the entries the tag file on the classpath adds.
     */
    public static List<ResourceKey<WorldPreset>> normalPresets() {
        List<ResourceKey<WorldPreset>> presets = new ArrayList<>(List.of(NORMAL));
        // Only the one tag file the class loader finds first is read here; the game merges the tag
        // from every data pack.
        try (InputStream stream = WorldPresets.class.getClassLoader().getResourceAsStream(NORMAL_TAG)) {
            if (stream != null) {
                for (JsonElement value : JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("values")) {
                    presets.add(ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.parse(value.getAsString())));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return presets;
    }
}
