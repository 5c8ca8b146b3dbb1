package org.lorrevia.sky_archipelago.config.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class DefaultSurfaceSettingsTest {
    private static JsonObject valid() {
        return JsonParser.parseString("""
                {"local_search_step_blocks": 8, "local_search_radius_blocks": 24,
                 "large_structure_local_search_radius_blocks": 48, "max_site_offsets": 26,
                 "throttle_attempt_threshold": 8, "throttle_duration_ms_threshold": 25.0,
                 "throttle_site_offsets_threshold": 48, "throttle_reduced_max_site_offsets": 10,
                 "throttle_region_size_chunks": 32}""").getAsJsonObject();
    }

    @Test
    void decodesAValidObject() {
        DefaultSurfaceSettings settings = DefaultSurfaceSettings.CODEC.parse(JsonOps.INSTANCE, valid()).getOrThrow();
        assertEquals(new DefaultSurfaceSettings(8, 24, 48, 26, 8, 25.0, 48, 10, 32), settings);
        assertEquals(valid(), DefaultSurfaceSettings.CODEC.encodeStart(JsonOps.INSTANCE, settings).getOrThrow());
    }

    @Test
    void failsOnAnOutOfRangeFieldInsteadOfClamping() {
        JsonObject json = valid();
        json.addProperty("max_site_offsets", 257);
        assertTrue(DefaultSurfaceSettings.CODEC.parse(JsonOps.INSTANCE, json).isError());
        json = valid();
        json.addProperty("throttle_duration_ms_threshold", 60_001.0);
        assertTrue(DefaultSurfaceSettings.CODEC.parse(JsonOps.INSTANCE, json).isError());
    }
}
