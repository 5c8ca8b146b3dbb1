/*
 * Checks how OceanBlockType turns a configured name into an ocean fluid: name parsing, the block
 * state picked for an id, and the codec round trip. The tests use only static entry points and
 * shared constants, so they need no setup and can run in any order.
 */
package org.lorrevia.sky_archipelago.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import net.minecraft.ResourceLocationException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class OceanBlockTypeTest {
    @Test
    void serializedNamesFollowTheWaterAndLavaRules() {
        // Null, blank and padded mixed-case names all resolve to the built-in constants, and
        // "LAVA" shows that case is ignored for the lava name too.
        assertEquals(OceanBlockType.WATER, OceanBlockType.fromSerializedName(null));
        assertEquals(OceanBlockType.WATER, OceanBlockType.fromSerializedName("  "));
        assertEquals(OceanBlockType.WATER, OceanBlockType.fromSerializedName(" Water "));
        assertEquals(OceanBlockType.LAVA, OceanBlockType.fromSerializedName("LAVA"));
        assertEquals(ResourceLocation.fromNamespaceAndPath("othermod", "slime_fluid"),
                OceanBlockType.fromSerializedName("othermod:slime_fluid").blockId());
        // The text with spaces and "!" is not a valid resource location, so parsing throws instead
        // of falling back to water.
        assertThrows(ResourceLocationException.class, () -> OceanBlockType.fromSerializedName("Not A Block!"));
    }

    @Test
    void blockStateFallsBackToWaterUnlessTheIdIsAFluidSource() {
        assertTrue(OceanBlockType.LAVA.blockState().is(Blocks.LAVA));
        // Stone is a valid id but not a fluid source, so the block state falls back to water.
        assertTrue(OceanBlockType.fromSerializedName("minecraft:stone").blockState().is(Blocks.WATER));
    }

    @Test
    void codecKeepsAModdedId() {
        OceanBlockType modded = OceanBlockType.CODEC.parse(JsonOps.INSTANCE, new JsonPrimitive("othermod:slime_fluid")).getOrThrow();
        // Encoding the parsed value must give back the same id string, so a modded id survives a
        // save and load.
        assertEquals("othermod:slime_fluid", OceanBlockType.CODEC.encodeStart(JsonOps.INSTANCE, modded).getOrThrow().getAsString());
    }
}
