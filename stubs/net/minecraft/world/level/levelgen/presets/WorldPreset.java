// Stand-in for net.minecraft.world.level.levelgen.presets.WorldPreset (Minecraft 1.21.1): a world type offered when a world
// is created, as the dimensions it creates ({"dimensions": {"<id>": <level stem>}}). The stand-in has generators for the
// overworld only, so it skips the other dimensions a preset lists (the nether and the end).
package net.minecraft.world.level.levelgen.presets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class WorldPreset {
    private static final Codec<Map<ResourceKey<LevelStem>, LevelStem>> DIMENSIONS_CODEC = Codec.of(input -> {
        if (input == null || !input.isJsonObject()) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<ResourceKey<LevelStem>, LevelStem> dimensions = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : input.getAsJsonObject().entrySet()) {
            // A malformed id throws here instead of giving an error result, as the game's key
            // codec does.
            ResourceKey<LevelStem> key = ResourceKey.create(Registries.LEVEL_STEM, ResourceLocation.parse(entry.getKey()));
            if (!key.equals(LevelStem.OVERWORLD)) {
                continue;
            }
            DataResult<LevelStem> stem = LevelStem.CODEC.decode(entry.getValue());
            if (stem.isError()) {
                return DataResult.error(() -> entry.getKey() + ": " + stem.error().orElseThrow().message());
            }
            dimensions.put(key, stem.getOrThrow());
        }
        // A preset without an overworld entry decodes to an empty map here, where the game's codec
        // rejects it as missing its overworld dimension.
        return DataResult.success(Collections.unmodifiableMap(dimensions));
    }, dimensions -> {
        JsonObject object = new JsonObject();
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : dimensions.entrySet()) {
            DataResult<JsonElement> stem = LevelStem.CODEC.encode(entry.getValue());
            if (stem.isError()) {
                return stem;
            }
            object.add(entry.getKey().location().toString(), stem.getOrThrow());
        }
        return DataResult.success(object);
    });
    public static final Codec<WorldPreset> DIRECT_CODEC = DIMENSIONS_CODEC.fieldOf("dimensions").codec().xmap(WorldPreset::new, preset -> preset.dimensions);

    private final Map<ResourceKey<LevelStem>, LevelStem> dimensions;

    public WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
        this.dimensions = dimensions;
    }

    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(dimensions);
    }
}
