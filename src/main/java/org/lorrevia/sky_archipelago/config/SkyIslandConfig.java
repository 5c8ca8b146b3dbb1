/*
 * Declares every common-config value in one static pass and turns the values into the generator
 * settings a new world embeds. The static block opens and closes one TOML table per group, in
 * order; Band and Category each add a nested table of their own for a size band or a structure
 * category. SPEC is declared after the static block, so it is built only once every key exists.
 * generatorSettings reads every value through value(), which gives the default until the spec is
 * loaded, and hands all of them to SkyIslandSettingsFactory in one fixed positional order.
 */
package org.lorrevia.sky_archipelago.config;

import java.util.List;
import java.util.Optional;

import net.minecraft.ResourceLocationException;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.lorrevia.sky_archipelago.config.settings.SkyIslandSettingLimits;
import org.lorrevia.sky_archipelago.config.settings.SkyIslandSettingsFactory;
import org.lorrevia.sky_archipelago.config.settings.StructureCategorySettings;

/**
 * The common config (sky_archipelago-common.toml): its values are the settings a new sky world
 * embeds. The defaults fit an overworld of minY -64 and height 384, and apply until a file is loaded.
 * Ranges match the saved-settings codecs; an out-of-range or malformed value falls back to its default.
 */
public final class SkyIslandConfig {
    /**
     * Shared by the static block and by the define methods of Band and Category; its push and pop
     * calls decide the table each key lands in.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Aliases of the saved-settings limits, so the config ranges stay equal to the codecs' ranges.
     */
    private static final int MIN_Y = SkyIslandSettingLimits.MIN_Y;
    private static final int MAX_Y = SkyIslandSettingLimits.MAX_Y;
    private static final int MAX_RADIUS = SkyIslandSettingLimits.MAX_ISLAND_RADIUS;
    private static final int MAX_SPACING = SkyIslandSettingLimits.MAX_CLUSTER_SPACING;
    private static final double MAX_WEIGHT = SkyIslandSettingLimits.MAX_WEIGHT;

    /**
     * Each of these is assigned exactly once, in the static block below.
     */
    private static final ModConfigSpec.DoubleValue ISLAND_DENSITY;
    private static final ModConfigSpec.IntValue MIN_ISLAND_RADIUS;
    private static final ModConfigSpec.IntValue MAX_ISLAND_RADIUS;
    private static final ModConfigSpec.IntValue MIN_ISLAND_Y;
    private static final ModConfigSpec.IntValue MAX_ISLAND_Y;
    private static final ModConfigSpec.IntValue MAX_ISLAND_THICKNESS_BLOCKS;
    private static final ModConfigSpec.DoubleValue LOW_BAND_WEIGHT;
    private static final ModConfigSpec.DoubleValue MID_HIGH_BAND_WEIGHT;
    private static final ModConfigSpec.DoubleValue VERY_HIGH_BAND_WEIGHT;
    private static final ModConfigSpec.IntValue LOW_BAND_CENTER_OFFSET;
    private static final ModConfigSpec.IntValue VERY_HIGH_BAND_CENTER_OFFSET;
    private static final ModConfigSpec.DoubleValue TERRAIN_RELIEF_SCALE;
    private static final ModConfigSpec.EnumValue<IslandSizeMode> ISLAND_SIZE_MODE;
    /**
     * Each band holds three values: min radius, max radius and weight.
     */
    private static final Band SMALL_BAND;
    private static final Band MEDIUM_BAND;
    private static final Band LARGE_BAND;
    private static final ModConfigSpec.EnumValue<ClusterSpacingMode> CLUSTER_SPACING_MODE;
    private static final ModConfigSpec.IntValue CLUSTER_SPACING;
    private static final ModConfigSpec.IntValue MIN_CLUSTER_SPACING;
    private static final ModConfigSpec.IntValue MAX_CLUSTER_SPACING;
    private static final ModConfigSpec.BooleanValue CLASSIC_ENABLED;
    private static final ModConfigSpec.DoubleValue CLASSIC_WEIGHT;
    private static final ModConfigSpec.BooleanValue BOWL_CRATER_ENABLED;
    private static final ModConfigSpec.DoubleValue BOWL_CRATER_WEIGHT;
    private static final ModConfigSpec.BooleanValue CRESCENT_ENABLED;
    private static final ModConfigSpec.DoubleValue CRESCENT_WEIGHT;
    private static final ModConfigSpec.BooleanValue TERRACE_ENABLED;
    private static final ModConfigSpec.DoubleValue TERRACE_WEIGHT;
    private static final ModConfigSpec.BooleanValue OCEAN_ENABLED;
    private static final ModConfigSpec.IntValue OCEAN_LEVEL_Y;
    private static final ModConfigSpec.ConfigValue<String> OCEAN_BLOCK;
    private static final ModConfigSpec.BooleanValue OCEAN_FLOOR_NOISE_ENABLED;
    private static final ModConfigSpec.IntValue OCEAN_FLOOR_BASE_OFFSET;
    private static final ModConfigSpec.IntValue OCEAN_FLOOR_NOISE_AMPLITUDE;
    private static final ModConfigSpec.DoubleValue OCEAN_FLOOR_NOISE_SCALE;
    private static final ModConfigSpec.IntValue OCEAN_FLOOR_MIN_DEPTH;
    private static final ModConfigSpec.IntValue OCEAN_FLOOR_MAX_DEPTH;
    private static final ModConfigSpec.IntValue SUPPORT_CHECK_DEPTH;
    private static final ModConfigSpec.IntValue SUPPORT_SAMPLE_GRID_SIZE;
    private static final ModConfigSpec.DoubleValue SUPPORT_THRESHOLD;
    /**
     * Each category holds eleven site-search and support values.
     */
    private static final Category SURFACE_SKY;
    private static final Category SMALL_SKY;
    private static final ModConfigSpec.BooleanValue CUSTOM_STRUCTURE_RULES_ENABLED;
    private static final ModConfigSpec.BooleanValue CLUSTER_COMPANION_ISLANDS_ENABLED;
    private static final ModConfigSpec.BooleanValue ANCHOR_FRAGMENTATION_ENABLED;
    private static final ModConfigSpec.BooleanValue DISABLE_ISLANDS_OVER_OCEAN_BIOMES;
    private static final ModConfigSpec.BooleanValue SHIPWRECKS_ALLOWED_IN_ANY_BIOME;
    private static final ModConfigSpec.IntValue DEEPSLATE_START_Y;
    private static final ModConfigSpec.BooleanValue BLENDING_ENABLED;
    private static final ModConfigSpec.IntValue BLENDING_RADIUS_BLOCKS;
    private static final ModConfigSpec.IntValue BLENDING_QUANTIZATION_STEPS;
    private static final ModConfigSpec.BooleanValue BLENDING_BOUNDARY_ONLY;
    private static final ModConfigSpec.EnumValue<TerrainOverlapMode> TERRAIN_OVERLAP_MODE;
    /**
     * The structure rule and category token lists are read as lists of strings.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> STRUCTURE_WHITELIST;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> STRUCTURE_DENYLIST;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> STRUCTURE_CATEGORY_OVERRIDES;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> WATER_TOKENS;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> SKY_TOKENS;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> GROUND_TOKENS;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> UNDERGROUND_TOKENS;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> VILLAGE_TOKENS;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> STRONGHOLD_TOKENS;

    static {
        // push opens the terrain table, so the keys below are saved as terrain.islandDensity and
        // so on until the next pop.
        BUILDER.comment("Island field of new sky worlds: blocks, with Y values inside the world's height").push("terrain");
        ISLAND_DENSITY = BUILDER.defineInRange("islandDensity", 0.6D, 0.0D, 1.0D);
        MIN_ISLAND_RADIUS = BUILDER.defineInRange("minIslandRadius", 24, 1, MAX_RADIUS);
        MAX_ISLAND_RADIUS = BUILDER.defineInRange("maxIslandRadius", 72, 1, MAX_RADIUS);
        // The defaults place islands between Y 64 and Y 256; both bounds may be anywhere from
        // MIN_Y to MAX_Y.
        MIN_ISLAND_Y = BUILDER.defineInRange("minIslandY", 64, MIN_Y, MAX_Y);
        MAX_ISLAND_Y = BUILDER.defineInRange("maxIslandY", 256, MIN_Y, MAX_Y);
        MAX_ISLAND_THICKNESS_BLOCKS = BUILDER.defineInRange("maxIslandThicknessBlocks", 140, 1, 1_024);
        // Default weights for the height bands: 0.3 for low, 0.5 for mid-high and 0.2 for very
        // high.
        LOW_BAND_WEIGHT = BUILDER.defineInRange("lowBandWeight", 0.3D, 0.0D, MAX_WEIGHT);
        MID_HIGH_BAND_WEIGHT = BUILDER.defineInRange("midHighBandWeight", 0.5D, 0.0D, MAX_WEIGHT);
        VERY_HIGH_BAND_WEIGHT = BUILDER.defineInRange("veryHighBandWeight", 0.2D, 0.0D, MAX_WEIGHT);
        // The band centre offsets are shifts in blocks, limited to ±1024.
        LOW_BAND_CENTER_OFFSET = BUILDER.defineInRange("lowBandCenterOffset", 0, -1_024, 1_024);
        VERY_HIGH_BAND_CENTER_OFFSET = BUILDER.defineInRange("veryHighBandCenterOffset", 0, -1_024, 1_024);
        TERRAIN_RELIEF_SCALE = BUILDER.defineInRange("terrainReliefScale", 1.0D, 0.0D, 16.0D);
        // pop returns the builder, so one chain closes terrain, attaches the comment to the next
        // table and opens islandSize.
        BUILDER.pop().comment("RADIUS_RANGE or SIZE_BANDS, and the three weighted bands").push("islandSize");
        ISLAND_SIZE_MODE = BUILDER.defineEnum("islandSizeMode", IslandSizeMode.SIZE_BANDS);
        // Nests under islandSize, giving islandSize.small.minRadius and so on; the record passed
        // in carries only the defaults.
        SMALL_BAND = Band.define("small", new IslandSizeBand(16, 32, 0.5D));
        MEDIUM_BAND = Band.define("medium", new IslandSizeBand(32, 56, 0.35D));
        LARGE_BAND = Band.define("large", new IslandSizeBand(56, 96, 0.15D));
        BUILDER.pop().comment("CONSISTENT uses clusterSpacing, VARIED the min/max range").push("spacing");
        // CONSISTENT is the default, so clusterSpacing (160) applies until the mode is switched to
        // VARIED.
        CLUSTER_SPACING_MODE = BUILDER.defineEnum("clusterSpacingMode", ClusterSpacingMode.CONSISTENT);
        CLUSTER_SPACING = BUILDER.defineInRange("clusterSpacing", 160, 1, MAX_SPACING);
        MIN_CLUSTER_SPACING = BUILDER.defineInRange("minClusterSpacing", 128, 1, MAX_SPACING);
        MAX_CLUSTER_SPACING = BUILDER.defineInRange("maxClusterSpacing", 224, 1, MAX_SPACING);
        // The archetypes table has no comment of its own; the classic archetype weighs 1.0 against
        // 0.35 for each of the others by default.
        BUILDER.pop().push("archetypes");
        CLASSIC_ENABLED = BUILDER.define("classicArchetypeEnabled", true);
        CLASSIC_WEIGHT = BUILDER.defineInRange("classicArchetypeWeight", 1.0D, 0.0D, MAX_WEIGHT);
        BOWL_CRATER_ENABLED = BUILDER.define("bowlCraterArchetypeEnabled", true);
        BOWL_CRATER_WEIGHT = BUILDER.defineInRange("bowlCraterArchetypeWeight", 0.35D, 0.0D, MAX_WEIGHT);
        CRESCENT_ENABLED = BUILDER.define("crescentArchetypeEnabled", true);
        CRESCENT_WEIGHT = BUILDER.defineInRange("crescentArchetypeWeight", 0.35D, 0.0D, MAX_WEIGHT);
        TERRACE_ENABLED = BUILDER.define("terraceArchetypeEnabled", true);
        TERRACE_WEIGHT = BUILDER.defineInRange("terraceArchetypeWeight", 0.35D, 0.0D, MAX_WEIGHT);
        BUILDER.pop().comment("The ocean below the islands; oceanBlock is the id of a fluid source block").push("ocean");
        OCEAN_ENABLED = BUILDER.define("oceanEnabled", true);
        // Default ocean level Y 0; the ocean block is checked by isOceanBlock.
        OCEAN_LEVEL_Y = BUILDER.defineInRange("oceanLevelY", 0, MIN_Y, MAX_Y);
        OCEAN_BLOCK = BUILDER.define("oceanBlock", "minecraft:water", SkyIslandConfig::isOceanBlock);
        OCEAN_FLOOR_NOISE_ENABLED = BUILDER.define("oceanFloorNoiseEnabled", false);
        OCEAN_FLOOR_BASE_OFFSET = BUILDER.defineInRange("oceanFloorBaseOffset", 18, 0, 256);
        OCEAN_FLOOR_NOISE_AMPLITUDE = BUILDER.defineInRange("oceanFloorNoiseAmplitude", 10, 0, 128);
        OCEAN_FLOOR_NOISE_SCALE = BUILDER.defineInRange("oceanFloorNoiseScale", 0.05D, 0.0D, 1.0D);
        OCEAN_FLOOR_MIN_DEPTH = BUILDER.defineInRange("oceanFloorMinDepth", 8, 0, 512);
        OCEAN_FLOOR_MAX_DEPTH = BUILDER.defineInRange("oceanFloorMaxDepth", 40, 0, 512);
        // Defaults: a check 6 blocks deep on a 4-wide sample grid with a 0.75 threshold.
        BUILDER.pop().push("structureSupport");
        SUPPORT_CHECK_DEPTH = BUILDER.defineInRange("supportCheckDepth", 6, 1, 64);
        SUPPORT_SAMPLE_GRID_SIZE = BUILDER.defineInRange("supportSampleGridSize", 4, 1, 32);
        SUPPORT_THRESHOLD = BUILDER.defineInRange("supportThreshold", 0.75D, 0.0D, 1.0D);
        // The structureSupport table is closed before the categories, so surfaceSky and smallSky
        // are top-level tables.
        BUILDER.pop();
        // Positional defaults in Category's field order: support 0.8, inset 0.1, search radius 8
        // chunks, 12 stable top cells, top offset 0, local step 4, local radius 24, grounded
        // threshold 0.75, ground gap 3, host radius 24, host stable cells 48.
        SURFACE_SKY = Category.define("surfaceSky", new StructureCategorySettings(0.8D, 0.1D, 8, 12, 0, 4, 24, 0.75D, 3, 24, 48));
        SMALL_SKY = Category.define("smallSky", new StructureCategorySettings(0.7D, 0.05D, 6, 6, 0, 2, 16, 0.65D, 2, 12, 16));
        BUILDER.push("advanced");
        // comment here attaches to the key being defined, not to a table.
        CUSTOM_STRUCTURE_RULES_ENABLED = BUILDER.comment("Off: the structureRules lists are ignored")
                .define("customStructureRulesEnabled", true);
        CLUSTER_COMPANION_ISLANDS_ENABLED = BUILDER.define("clusterCompanionIslandsEnabled", true);
        ANCHOR_FRAGMENTATION_ENABLED = BUILDER.define("anchorFragmentationEnabled", true);
        DISABLE_ISLANDS_OVER_OCEAN_BIOMES = BUILDER.define("disableIslandsOverOceanBiomes", false);
        SHIPWRECKS_ALLOWED_IN_ANY_BIOME = BUILDER.define("shipwrecksAllowedInAnyBiome", false);
        DEEPSLATE_START_Y = BUILDER.defineInRange("deepslateStartY", 16, MIN_Y, MAX_Y);
        BLENDING_ENABLED = BUILDER.define("biomeProfileBlendingEnabled", true);
        BLENDING_RADIUS_BLOCKS = BUILDER.defineInRange("biomeProfileBlendingRadiusBlocks", 4, 0, 16);
        BLENDING_QUANTIZATION_STEPS = BUILDER.defineInRange("biomeProfileBlendingQuantizationSteps", 8, 1, 64);
        BLENDING_BOUNDARY_ONLY = BUILDER.define("biomeProfileBlendingBoundaryOnly", true);
        // VOID is the default overlap mode.
        TERRAIN_OVERLAP_MODE = BUILDER.defineEnum("terrainOverlapMode", TerrainOverlapMode.VOID);
        BUILDER.pop().comment("Entries are namespace:path or namespace:*; overrides read namespace:path=CATEGORY")
                .push("structureRules");
        // The rule lists are empty by default.
        STRUCTURE_WHITELIST = strings("structureWhitelist", List.of());
        STRUCTURE_DENYLIST = strings("structureDenylist", List.of());
        STRUCTURE_CATEGORY_OVERRIDES = strings("structureCategoryOverrides", List.of());
        BUILDER.pop().comment("Words of a structure id that pick its category").push("categoryTokens");
        // The token defaults come from SkyIslandSettingLimits, so the config and the codecs share
        // one set of defaults.
        WATER_TOKENS = strings("water", SkyIslandSettingLimits.DEFAULT_WATER_STRUCTURE_CATEGORY_TOKENS);
        SKY_TOKENS = strings("sky", SkyIslandSettingLimits.DEFAULT_SKY_STRUCTURE_CATEGORY_TOKENS);
        GROUND_TOKENS = strings("ground", SkyIslandSettingLimits.DEFAULT_GROUND_STRUCTURE_CATEGORY_TOKENS);
        UNDERGROUND_TOKENS = strings("underground", SkyIslandSettingLimits.DEFAULT_UNDERGROUND_STRUCTURE_CATEGORY_TOKENS);
        VILLAGE_TOKENS = strings("village", SkyIslandSettingLimits.DEFAULT_VILLAGE_STRUCTURE_CATEGORY_TOKENS);
        STRONGHOLD_TOKENS = strings("stronghold", SkyIslandSettingLimits.DEFAULT_STRONGHOLD_STRUCTURE_CATEGORY_TOKENS);
        // The last pop returns to the root table; it must come before the spec is built.
        BUILDER.pop();
    }

    /**
     * Built after the static block because of textual order, so every key defined above is part of
     * the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private SkyIslandConfig() {
    }

    /** A world that already carries settings keeps them; otherwise it gets the config's. */
    public static SkyIslandGeneratorSettings settingsForNewWorldEmbedding(Optional<SkyIslandGeneratorSettings> embedded) {
        // orElseGet reads the config only when the world carries no settings of its own.
        return embedded.orElseGet(SkyIslandConfig::generatorSettings);
    }

    /** The settings for a new world from the current values, or from the defaults while no file is loaded. */
    public static SkyIslandGeneratorSettings generatorSettings() {
        // Each category's record is read once, and its fields are passed pairwise below, surface
        // first and then small.
        StructureCategorySettings surface = SURFACE_SKY.settings();
        StructureCategorySettings small = SMALL_SKY.settings();
        // All arguments are positional, so their order must match the factory's parameter list
        // exactly. List.copyOf gives unmodifiable lists detached from the config's lists.
        return SkyIslandSettingsFactory.generator(
                value(ISLAND_DENSITY), value(MIN_ISLAND_RADIUS), value(MAX_ISLAND_RADIUS),
                value(ISLAND_SIZE_MODE), SMALL_BAND.band(), MEDIUM_BAND.band(), LARGE_BAND.band(),
                value(MIN_ISLAND_Y), value(MAX_ISLAND_Y), value(MAX_ISLAND_THICKNESS_BLOCKS),
                value(LOW_BAND_WEIGHT), value(MID_HIGH_BAND_WEIGHT), value(VERY_HIGH_BAND_WEIGHT),
                value(LOW_BAND_CENTER_OFFSET), value(VERY_HIGH_BAND_CENTER_OFFSET),
                value(CLUSTER_SPACING_MODE), value(CLUSTER_SPACING), value(MIN_CLUSTER_SPACING), value(MAX_CLUSTER_SPACING),
                value(TERRAIN_RELIEF_SCALE),
                value(CLASSIC_ENABLED), value(CLASSIC_WEIGHT), value(BOWL_CRATER_ENABLED), value(BOWL_CRATER_WEIGHT),
                value(CRESCENT_ENABLED), value(CRESCENT_WEIGHT), value(TERRACE_ENABLED), value(TERRACE_WEIGHT),
                value(OCEAN_ENABLED), value(OCEAN_LEVEL_Y), value(OCEAN_FLOOR_NOISE_ENABLED), value(OCEAN_FLOOR_BASE_OFFSET),
                value(OCEAN_FLOOR_NOISE_AMPLITUDE), value(OCEAN_FLOOR_NOISE_SCALE), value(OCEAN_FLOOR_MIN_DEPTH),
                value(OCEAN_FLOOR_MAX_DEPTH), OceanBlockType.fromSerializedName(value(OCEAN_BLOCK)),
                value(SUPPORT_CHECK_DEPTH), value(SUPPORT_SAMPLE_GRID_SIZE), value(SUPPORT_THRESHOLD),
                surface.supportThreshold(), small.supportThreshold(),
                surface.footprintInsetRatio(), small.footprintInsetRatio(),
                surface.searchRadiusChunks(), small.searchRadiusChunks(),
                surface.minStableTopCells(), small.minStableTopCells(),
                surface.topOffset(), small.topOffset(),
                surface.localSearchStepBlocks(), small.localSearchStepBlocks(),
                surface.localSearchRadiusBlocks(), small.localSearchRadiusBlocks(),
                surface.groundedSampleThreshold(), small.groundedSampleThreshold(),
                surface.maxGroundGapBlocks(), small.maxGroundGapBlocks(),
                surface.minHostIslandRadius(), small.minHostIslandRadius(),
                surface.minHostStableTopCells(), small.minHostStableTopCells(),
                value(CUSTOM_STRUCTURE_RULES_ENABLED), value(CLUSTER_COMPANION_ISLANDS_ENABLED),
                value(ANCHOR_FRAGMENTATION_ENABLED), value(DISABLE_ISLANDS_OVER_OCEAN_BIOMES),
                value(SHIPWRECKS_ALLOWED_IN_ANY_BIOME), value(DEEPSLATE_START_Y),
                value(BLENDING_ENABLED), value(BLENDING_RADIUS_BLOCKS), value(BLENDING_QUANTIZATION_STEPS),
                value(BLENDING_BOUNDARY_ONLY), value(TERRAIN_OVERLAP_MODE),
                List.copyOf(value(STRUCTURE_WHITELIST)), List.copyOf(value(STRUCTURE_DENYLIST)),
                List.copyOf(value(STRUCTURE_CATEGORY_OVERRIDES)),
                List.copyOf(value(WATER_TOKENS)), List.copyOf(value(SKY_TOKENS)), List.copyOf(value(GROUND_TOKENS)),
                List.copyOf(value(UNDERGROUND_TOKENS)), List.copyOf(value(VILLAGE_TOKENS)), List.copyOf(value(STRONGHOLD_TOKENS)));
    }

    private static <T> T value(ModConfigSpec.ConfigValue<T> configValue) {
        // Before the spec is loaded the default is returned instead of the stored value, so
        // settings can be built before any file is read.
        return SPEC.isLoaded() ? configValue.get() : configValue.getDefault();
    }

    private static ModConfigSpec.ConfigValue<List<? extends String>> strings(String name, List<String> defaults) {
        // The element check accepts only String entries.
        return BUILDER.defineList(name, defaults, entry -> entry instanceof String);
    }

    private static boolean isOceanBlock(Object raw) {
        // Accepts a string only when OceanBlockType resolves it to a non-null value.
        try {
            return raw instanceof String name && OceanBlockType.fromSerializedName(name) != null;
        } catch (ResourceLocationException malformed) {
            // A malformed id makes the resolver throw; catching it turns that into a rejected
            // value instead of a failure while the config loads.
            return false;
        }
    }

    /** One size band, in its own table under islandSize. */
    private record Band(ModConfigSpec.IntValue minRadius, ModConfigSpec.IntValue maxRadius, ModConfigSpec.DoubleValue weight) {
        /**
         * Must be called while islandSize is the open table; it opens the band's own table,
         * defines three keys and closes it again.
         */
        static Band define(String name, IslandSizeBand defaults) {
            BUILDER.push(name);
            Band band = new Band(
                    BUILDER.defineInRange("minRadius", defaults.minRadius(), 1, MAX_RADIUS),
                    BUILDER.defineInRange("maxRadius", defaults.maxRadius(), 1, MAX_RADIUS),
                    BUILDER.defineInRange("weight", defaults.weight(), 0.0D, MAX_WEIGHT));
            BUILDER.pop();
            return band;
        }

        IslandSizeBand band() {
            // Reads the current values on each call, so a reloaded config shows up in the next
            // band built.
            return new IslandSizeBand(value(minRadius), value(maxRadius), value(weight));
        }
    }

    /** The site search and support values of one structure category, in their own table. */
    private record Category(
            ModConfigSpec.DoubleValue supportThreshold,
            ModConfigSpec.DoubleValue footprintInsetRatio,
            ModConfigSpec.IntValue searchRadiusChunks,
            ModConfigSpec.IntValue minStableTopCells,
            ModConfigSpec.IntValue topOffset,
            ModConfigSpec.IntValue localSearchStepBlocks,
            ModConfigSpec.IntValue localSearchRadiusBlocks,
            ModConfigSpec.DoubleValue groundedSampleThreshold,
            ModConfigSpec.IntValue maxGroundGapBlocks,
            ModConfigSpec.IntValue minHostIslandRadius,
            ModConfigSpec.IntValue minHostStableTopCells
    ) {
        /**
         * Opens the category's table, defines its eleven keys in record order with their ranges,
         * and closes it. The inset ratio is capped at 0.5 and the top offset is limited to
         * -32..32.
         */
        static Category define(String name, StructureCategorySettings defaults) {
            BUILDER.push(name);
            Category category = new Category(
                    BUILDER.defineInRange("supportThreshold", defaults.supportThreshold(), 0.0D, 1.0D),
                    BUILDER.defineInRange("footprintInsetRatio", defaults.footprintInsetRatio(), 0.0D, 0.5D),
                    BUILDER.defineInRange("searchRadiusChunks", defaults.searchRadiusChunks(), 0, 64),
                    BUILDER.defineInRange("minStableTopCells", defaults.minStableTopCells(), 0, 4_096),
                    BUILDER.defineInRange("topOffset", defaults.topOffset(), -32, 32),
                    BUILDER.defineInRange("localSearchStepBlocks", defaults.localSearchStepBlocks(), 1, 32),
                    BUILDER.defineInRange("localSearchRadiusBlocks", defaults.localSearchRadiusBlocks(), 0, 128),
                    BUILDER.defineInRange("groundedSampleThreshold", defaults.groundedSampleThreshold(), 0.0D, 1.0D),
                    BUILDER.defineInRange("maxGroundGapBlocks", defaults.maxGroundGapBlocks(), 0, 64),
                    BUILDER.defineInRange("minHostIslandRadius", defaults.minHostIslandRadius(), 0, MAX_RADIUS),
                    BUILDER.defineInRange("minHostStableTopCells", defaults.minHostStableTopCells(), 0, 4_096));
            BUILDER.pop();
            return category;
        }

        StructureCategorySettings settings() {
            return new StructureCategorySettings(value(supportThreshold), value(footprintInsetRatio), value(searchRadiusChunks),
                    value(minStableTopCells), value(topOffset), value(localSearchStepBlocks), value(localSearchRadiusBlocks),
                    value(groundedSampleThreshold), value(maxGroundGapBlocks), value(minHostIslandRadius),
                    value(minHostStableTopCells));
        }
    }
}
