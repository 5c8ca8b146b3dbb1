/*
 * Round trips SkyIslandGeneratorSettings through its codec as Gson JSON and checks that decoded
 * values reach the runtime settings. A test encodes the config's current settings, edits the JSON
 * object in place by its snake_case keys, decodes it, and compares the result. The two helpers
 * wrap encodeStart and parse with JsonOps so every test works on JSON trees.
 */
package org.lorrevia.sky_archipelago.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementPolicy;

class SkyIslandGeneratorSettingsTest {
    /**
     * Calls getOrThrow, so any encoding error ends the test at this point.
     */
    private static JsonObject encode(SkyIslandGeneratorSettings settings) {
        return SkyIslandGeneratorSettings.CODEC.encodeStart(JsonOps.INSTANCE, settings).getOrThrow().getAsJsonObject();
    }

    private static DataResult<SkyIslandGeneratorSettings> decode(JsonObject json) {
        // Returns the DataResult without unwrapping it, so a caller can assert that decoding
        // failed.
        return SkyIslandGeneratorSettings.CODEC.parse(JsonOps.INSTANCE, json);
    }

    @Test
    void roundTripsAChangeInEveryGroupAndCarriesItToRuntime() {
        // Starting from the encoded config gives a complete, valid object. Each edit below then
        // changes one key in one group and leaves every other field as saved.
        JsonObject json = encode(SkyIslandConfig.generatorSettings());
        JsonObject terrain = json.getAsJsonObject("terrain");
        terrain.addProperty("island_density", 0.25);
        terrain.getAsJsonObject("island_size").addProperty("island_size_mode", "radius_range");
        terrain.getAsJsonObject("island_size").getAsJsonObject("large_island_size_band").addProperty("weight", 2.5);
        terrain.getAsJsonObject("spacing").addProperty("cluster_spacing_mode", "varied");
        terrain.getAsJsonObject("archetypes").addProperty("terrace_archetype_enabled", false);
        terrain.getAsJsonObject("ocean").addProperty("ocean_floor_max_depth", 64);
        json.getAsJsonObject("structure_support").addProperty("support_check_depth", 9);
        json.getAsJsonObject("surface_sky").addProperty("search_radius_chunks", 12);
        json.getAsJsonObject("small_sky").addProperty("min_host_island_radius", 20);
        json.getAsJsonObject("default_surface").addProperty("max_site_offsets", 30);
        JsonObject advanced = json.getAsJsonObject("advanced");
        advanced.addProperty("shipwrecks_allowed_in_any_biome", true);
        advanced.addProperty("ocean_block", "minecraft:lava");
        advanced.add("sky_structure_category_tokens", JsonParser.parseString("[\"zeppelin\"]"));
        advanced.add("structure_category_override_entries", JsonParser.parseString("[\"minecraft:igloo=sky\"]"));

        SkyIslandGeneratorSettings decoded = decode(json).getOrThrow();
        // Encoding the decoded value must reproduce the edited JSON exactly, which shows that no
        // edited field was dropped or rewritten.
        assertEquals(json, encode(decoded));
        assertEquals(IslandSizeMode.RADIUS_RANGE, decoded.terrain().islandSize().islandSizeMode());
        assertEquals(ClusterSpacingMode.VARIED, decoded.terrain().spacing().clusterSpacingMode());
        assertEquals(OceanBlockType.LAVA, decoded.advanced().oceanBlockType());

        SkyIslandSettings runtime = decoded.toRuntimeSettings();
        StructurePlacementPolicy policy = runtime.advanced().structurePlacementPolicy();
        assertTrue(runtime.advanced().shipwrecksAllowedInAnyBiome());
        assertEquals(List.of("zeppelin"), policy.skyCategoryTokens());
        // The surface_sky search radius of 12 set above is the value the policy reports for the
        // SURFACE_SKY category.
        assertEquals(12, policy.searchRadiusChunksForCategory(StructurePlacementCategory.SURFACE_SKY));
        ResourceLocation igloo = ResourceLocation.withDefaultNamespace("igloo");
        assertEquals(StructurePlacementCategory.SKY, policy.categoryFor(igloo));

        // Without custom rules the override list is ignored; fields added later may be absent.
        advanced.addProperty("custom_structure_rules_enabled", false);
        // The removed key checks that decoding fills in a missing field; the assertion below
        // expects 140.
        terrain.remove("max_island_thickness_blocks");
        decoded = decode(json).getOrThrow();
        // With custom_structure_rules_enabled false, the same igloo override entry is not applied
        // and igloo resolves to SURFACE_SKY.
        assertEquals(StructurePlacementCategory.SURFACE_SKY,
                decoded.toRuntimeSettings().advanced().structurePlacementPolicy().categoryFor(igloo));
        assertEquals(140, decoded.terrain().maxIslandThicknessBlocks());
    }

    @Test
    void failsOnAnOutOfRangeValueInsteadOfClamping() {
        JsonObject json = encode(SkyIslandConfig.generatorSettings());
        // A cluster_spacing of 0 is out of range. The codec reports an error for it, whereas
        // config loading keeps the default for an out-of-range value.
        json.getAsJsonObject("terrain").getAsJsonObject("spacing").addProperty("cluster_spacing", 0);
        assertTrue(decode(json).isError());
    }
}
