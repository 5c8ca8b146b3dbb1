/*
 * Checks how StructurePlacementPolicy maps structure ids to placement categories and water modes.
 * Each policy is built with the default token lists from SkyIslandSettingLimits and varies only
 * its whitelist, denylist and override strings. The first test covers built-in ids and token
 * words, the second covers overrides and the two lists.
 */
package org.lorrevia.sky_archipelago.worldgen.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory.*;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.lorrevia.sky_archipelago.config.settings.SkyIslandSettingLimits;

class StructurePlacementPolicyTest {
    /**
     * The default token list for each category goes in its fixed slot; the last two arguments are
     * left null.
     */
    private static StructurePlacementPolicy policy(List<String> whitelist, List<String> denylist, List<String> overrides) {
        return new StructurePlacementPolicy(new StructureWhitelist(whitelist, denylist), overrides,
                SkyIslandSettingLimits.DEFAULT_WATER_STRUCTURE_CATEGORY_TOKENS,
                SkyIslandSettingLimits.DEFAULT_SKY_STRUCTURE_CATEGORY_TOKENS,
                SkyIslandSettingLimits.DEFAULT_GROUND_STRUCTURE_CATEGORY_TOKENS,
                SkyIslandSettingLimits.DEFAULT_UNDERGROUND_STRUCTURE_CATEGORY_TOKENS,
                SkyIslandSettingLimits.DEFAULT_VILLAGE_STRUCTURE_CATEGORY_TOKENS,
                SkyIslandSettingLimits.DEFAULT_STRONGHOLD_STRUCTURE_CATEGORY_TOKENS,
                null, null);
    }

    private static StructurePlacementCategory category(StructurePlacementPolicy policy, String id) {
        return policy.categoryFor(ResourceLocation.parse(id));
    }

    @Test
    void builtInIdsThenTokenWordsInPrecedenceOrder() {
        StructurePlacementPolicy policy = policy(List.of(), List.of(), List.of());
        assertEquals(STRONGHOLD, category(policy, "minecraft:stronghold"));
        // The id contains "desert", yet it lands in SMALL_SKY, showing a built-in id wins before
        // token words are tried.
        assertEquals(SMALL_SKY, category(policy, "minecraft:ruined_portal_desert"));
        assertEquals(GROUND_VILLAGE, category(policy, "minecraft:village_plains"));
        assertEquals(UNDERGROUND, category(policy, "minecraft:ancient_city"));
        assertEquals(WATER, category(policy, "minecraft:ocean_ruin_cold"));
        // An id from an unknown namespace is still categorised by the whole word "sky" in its
        // path.
        assertEquals(SKY, category(policy, "somemod:sky_castle"));
        assertEquals(SURFACE_SKY, category(policy, "minecraft:desert_pyramid"));
        // Whole words only: "skyline" is not "sky"; no match and no id stay DEFAULT.
        assertEquals(DEFAULT, category(policy, "somemod:skyline_spire"));
        assertEquals(DEFAULT, policy.categoryFor(null));
        // Beached and plain shipwrecks get different water modes even though both names contain
        // "shipwreck".
        assertEquals(WaterPlacementMode.SURFACE, policy.waterModeFor(ResourceLocation.parse("minecraft:shipwreck_beached")));
        assertEquals(WaterPlacementMode.OCEAN_FLOOR, policy.waterModeFor(ResourceLocation.parse("minecraft:shipwreck")));
    }

    @Test
    void overridesWinAndTheListsDecideWhichIdsGetRules() {
        // Each override is an id or wildcard, then =, then a category in any letter case. The
        // malformed entries "broken" and "x:y=NOPE" sit among valid ones without stopping the
        // rules around them.
        StructurePlacementPolicy policy = policy(List.of(), List.of(" Minecraft:Igloo "), List.of(
                "minecraft:desert_pyramid=hamlet_sky", "somemod:*=UNDERGROUND", "somemod:tower=sky", "broken", "x:y=NOPE"));
        assertEquals(HAMLET_SKY, category(policy, "minecraft:desert_pyramid"));
        // The exact id somemod:tower beats the somemod:* wildcard.
        assertEquals(SKY, category(policy, "somemod:tower"));
        assertEquals(UNDERGROUND, category(policy, "somemod:house"));
        // The denylist entry had spaces and capitals, yet it still denies minecraft:igloo, so
        // entries are trimmed and compared without case.
        assertEquals(DEFAULT, category(policy, "minecraft:igloo"));

        // A bare path "igloo" whitelists minecraft:igloo; once the whitelist is non-empty, an
        // unlisted id such as desert_pyramid stays DEFAULT.
        StructurePlacementPolicy whitelisted = policy(List.of("igloo"), List.of(), List.of());
        assertEquals(SURFACE_SKY, category(whitelisted, "minecraft:igloo"));
        assertEquals(DEFAULT, category(whitelisted, "minecraft:desert_pyramid"));
    }
}
