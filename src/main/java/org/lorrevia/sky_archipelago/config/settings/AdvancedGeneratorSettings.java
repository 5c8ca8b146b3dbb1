/*
 * Stores the advanced world settings and the codec that saves them as one flat object. The record
 * has twenty-four components, so the nine string lists are decoded by a private helper record
 * through its own MapCodec, which the outer group embeds as a single slot. The outer lambda then
 * unpacks the helper into the full constructor, and encoding runs the other way through
 * StructureRules.of. Range-checked ints make an out-of-range saved value fail the decode rather
 * than be clamped; for example, a blending radius of 20 fails.
 */
package org.lorrevia.sky_archipelago.config.settings;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.lorrevia.sky_archipelago.config.OceanBlockType;
import org.lorrevia.sky_archipelago.config.TerrainOverlapMode;

/** Advanced saved settings: flags, ocean block, raw structure entry lists and category tokens. */
public record AdvancedGeneratorSettings(
        boolean customStructureRulesEnabled,
        boolean clusterCompanionIslandsEnabled,
        boolean anchorFragmentationEnabled,
        boolean disableIslandsOverOceanBiomes,
        boolean shipwrecksAllowedInAnyBiome,
        int deepslateStartY,
        boolean biomeProfileBlendingEnabled,
        int biomeProfileBlendingRadiusBlocks,
        int biomeProfileBlendingQuantizationSteps,
        boolean biomeProfileBlendingBoundaryOnly,
        TerrainOverlapMode terrainOverlapMode,
        OceanBlockType oceanBlockType,
        List<String> structureWhitelistEntries,
        List<String> structureDenylistEntries,
        List<String> structureCategoryOverrideEntries,
        List<String> waterStructureCategoryTokens,
        List<String> skyStructureCategoryTokens,
        List<String> groundStructureCategoryTokens,
        List<String> undergroundStructureCategoryTokens,
        List<String> villageStructureCategoryTokens,
        List<String> strongholdStructureCategoryTokens,
        boolean reservedFlagA,
        boolean reservedFlagB,
        boolean reservedFlagC
) {
    /**
     * One list codec is shared by every entry and token field. It accepts any length and does not
     * check the strings themselves.
     */
    private static final Codec<List<String>> STRINGS = Codec.STRING.listOf();

    /** The nine entry and token lists: one codec group holds at most 16 fields, so they form their own group. */
    private record StructureRules(
            List<String> whitelist, List<String> denylist, List<String> overrides,
            List<String> water, List<String> sky, List<String> ground,
            List<String> underground, List<String> village, List<String> stronghold
    ) {
        /**
         * Reads the nine lists in the order of the helper's components. It is the getter for the
         * whole group when encoding, so a mismatch in order would write one list under another
         * list's key.
         */
        static StructureRules of(AdvancedGeneratorSettings settings) {
            return new StructureRules(settings.structureWhitelistEntries, settings.structureDenylistEntries,
                    settings.structureCategoryOverrideEntries, settings.waterStructureCategoryTokens,
                    settings.skyStructureCategoryTokens, settings.groundStructureCategoryTokens,
                    settings.undergroundStructureCategoryTokens, settings.villageStructureCategoryTokens,
                    settings.strongholdStructureCategoryTokens);
        }
    }

    /**
     * A missing key decodes to the given defaults. A key that is present with an empty list
     * decodes to an empty list rather than falling back to the defaults. On encoding, a list equal
     * to its default is left out of the saved object.
     */
    private static MapCodec<List<String>> tokens(String name, List<String> defaults) {
        return STRINGS.optionalFieldOf(name, defaults);
    }

    /**
     * As a MapCodec, its keys sit beside the outer fields in the same object, not under a nested
     * key. The three rule-entry lists default to empty and the six token lists to the defaults
     * from SkyIslandSettingLimits. Counting this slot, the outer group already holds sixteen
     * entries, so another saved value needs a further helper group.
     */
    private static final MapCodec<StructureRules> STRUCTURE_RULES = RecordCodecBuilder.mapCodec(instance -> instance.group(
            STRINGS.optionalFieldOf("structure_whitelist_entries", List.of()).forGetter(StructureRules::whitelist),
            STRINGS.optionalFieldOf("structure_denylist_entries", List.of()).forGetter(StructureRules::denylist),
            STRINGS.optionalFieldOf("structure_category_override_entries", List.of()).forGetter(StructureRules::overrides),
            tokens("water_structure_category_tokens", SkyIslandSettingLimits.DEFAULT_WATER_STRUCTURE_CATEGORY_TOKENS)
                    .forGetter(StructureRules::water),
            tokens("sky_structure_category_tokens", SkyIslandSettingLimits.DEFAULT_SKY_STRUCTURE_CATEGORY_TOKENS)
                    .forGetter(StructureRules::sky),
            tokens("ground_structure_category_tokens", SkyIslandSettingLimits.DEFAULT_GROUND_STRUCTURE_CATEGORY_TOKENS)
                    .forGetter(StructureRules::ground),
            tokens("underground_structure_category_tokens", SkyIslandSettingLimits.DEFAULT_UNDERGROUND_STRUCTURE_CATEGORY_TOKENS)
                    .forGetter(StructureRules::underground),
            tokens("village_structure_category_tokens", SkyIslandSettingLimits.DEFAULT_VILLAGE_STRUCTURE_CATEGORY_TOKENS)
                    .forGetter(StructureRules::village),
            tokens("stronghold_structure_category_tokens", SkyIslandSettingLimits.DEFAULT_STRONGHOLD_STRUCTURE_CATEGORY_TOKENS)
                    .forGetter(StructureRules::stronghold)
    ).apply(instance, StructureRules::new));

    /**
     * Flat in the saved object: the flags, then the list group, then the reserved flags. Values
     * added after the first release are optional with the factory defaults.
     */
    public static final Codec<AdvancedGeneratorSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("custom_structure_rules_enabled").forGetter(AdvancedGeneratorSettings::customStructureRulesEnabled),
            Codec.BOOL.fieldOf("cluster_companion_islands_enabled").forGetter(AdvancedGeneratorSettings::clusterCompanionIslandsEnabled),
            Codec.BOOL.fieldOf("anchor_fragmentation_enabled").forGetter(AdvancedGeneratorSettings::anchorFragmentationEnabled),
            Codec.BOOL.fieldOf("disable_islands_over_ocean_biomes").forGetter(AdvancedGeneratorSettings::disableIslandsOverOceanBiomes),
            Codec.BOOL.optionalFieldOf("shipwrecks_allowed_in_any_biome", false)
                    .forGetter(AdvancedGeneratorSettings::shipwrecksAllowedInAnyBiome),
            Codec.intRange(SkyIslandSettingLimits.MIN_Y, SkyIslandSettingLimits.MAX_Y).optionalFieldOf("deepslate_start_y", 16)
                    .forGetter(AdvancedGeneratorSettings::deepslateStartY),
            Codec.BOOL.optionalFieldOf("biome_profile_blending_enabled", true)
                    .forGetter(AdvancedGeneratorSettings::biomeProfileBlendingEnabled),
            Codec.intRange(0, 16).optionalFieldOf("biome_profile_blending_radius_blocks", 4)
                    .forGetter(AdvancedGeneratorSettings::biomeProfileBlendingRadiusBlocks),
            Codec.intRange(1, 64).optionalFieldOf("biome_profile_blending_quantization_steps", 8)
                    .forGetter(AdvancedGeneratorSettings::biomeProfileBlendingQuantizationSteps),
            Codec.BOOL.optionalFieldOf("biome_profile_blending_boundary_only", true)
                    .forGetter(AdvancedGeneratorSettings::biomeProfileBlendingBoundaryOnly),
            TerrainOverlapMode.CODEC.optionalFieldOf("terrain_overlap_mode", TerrainOverlapMode.VOID)
                    .forGetter(AdvancedGeneratorSettings::terrainOverlapMode),
            OceanBlockType.CODEC.fieldOf("ocean_block").forGetter(AdvancedGeneratorSettings::oceanBlockType),
            STRUCTURE_RULES.forGetter(StructureRules::of),
            Codec.BOOL.optionalFieldOf("reserved_flag_a", false).forGetter(AdvancedGeneratorSettings::reservedFlagA),
            Codec.BOOL.optionalFieldOf("reserved_flag_b", false).forGetter(AdvancedGeneratorSettings::reservedFlagB),
            Codec.BOOL.optionalFieldOf("reserved_flag_c", false).forGetter(AdvancedGeneratorSettings::reservedFlagC)
    ).apply(instance, (custom, companions, fragmentation, noOceanIslands, shipwrecks, deepslateY, blending, blendRadius,
                       blendSteps, blendBoundary, overlap, oceanBlock, rules, flagA, flagB, flagC) -> new AdvancedGeneratorSettings(
            custom, companions, fragmentation, noOceanIslands, shipwrecks, deepslateY, blending, blendRadius, blendSteps,
            blendBoundary, overlap, oceanBlock, rules.whitelist(), rules.denylist(), rules.overrides(), rules.water(),
            rules.sky(), rules.ground(), rules.underground(), rules.village(), rules.stronghold(), flagA, flagB, flagC)));

    /**
     * List.copyOf gives each list an unmodifiable copy, so later changes to a caller's list never
     * reach the record and the getters cannot be used to modify it. A null list or a null element
     * throws NullPointerException here. This also applies to decoded lists, because the codec's
     * apply step calls this constructor.
     */
    public AdvancedGeneratorSettings {
        structureWhitelistEntries = List.copyOf(structureWhitelistEntries);
        structureDenylistEntries = List.copyOf(structureDenylistEntries);
        structureCategoryOverrideEntries = List.copyOf(structureCategoryOverrideEntries);
        waterStructureCategoryTokens = List.copyOf(waterStructureCategoryTokens);
        skyStructureCategoryTokens = List.copyOf(skyStructureCategoryTokens);
        groundStructureCategoryTokens = List.copyOf(groundStructureCategoryTokens);
        undergroundStructureCategoryTokens = List.copyOf(undergroundStructureCategoryTokens);
        villageStructureCategoryTokens = List.copyOf(villageStructureCategoryTokens);
        strongholdStructureCategoryTokens = List.copyOf(strongholdStructureCategoryTokens);
    }
}
