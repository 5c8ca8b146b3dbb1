package org.lorrevia.sky_archipelago.config.settings;

import java.util.List;

/**
 * Bounds shared by the saved-settings codecs and the config, and the default category token lists.
 * Tokens are lower-case words matched against the words of a structure id (see
 * StructurePlacementPolicy), so "ancient_city" matches minecraft:ancient_city but "city" alone would
 * match any id with that word.
 */
public final class SkyIslandSettingLimits {
    /** The host's build-height limits; every Y setting stays within them. */
    public static final int MIN_Y = -2032;
    /**
     * MIN_Y through MAX_Y spans 2031 - (-2032) + 1 = 4064 blocks.
     */
    public static final int MAX_Y = 2031;
    /**
     * The upper bound for island radii in blocks. It also bounds min_host_island_radius of the
     * structure categories.
     */
    public static final int MAX_ISLAND_RADIUS = 512;
    /**
     * Applies to the consistent spacing and to both ends of the varied range.
     */
    public static final int MAX_CLUSTER_SPACING = 4096;
    /**
     * Shared by the archetype weights and the height-band weights.
     */
    public static final double MAX_WEIGHT = 1000.0D;

    public static final List<String> DEFAULT_WATER_STRUCTURE_CATEGORY_TOKENS = List.of(
            "ocean", "shipwreck", "monument", "underwater", "sunken", "reef");
    public static final List<String> DEFAULT_SKY_STRUCTURE_CATEGORY_TOKENS = List.of(
            "sky", "floating", "airship", "cloud", "aerial");
    public static final List<String> DEFAULT_GROUND_STRUCTURE_CATEGORY_TOKENS = List.of(
            "pyramid", "temple", "hut", "igloo", "outpost", "mansion", "house", "camp", "tower", "ruin");
    public static final List<String> DEFAULT_UNDERGROUND_STRUCTURE_CATEGORY_TOKENS = List.of(
            "mineshaft", "dungeon", "buried", "ancient_city", "trail_ruins", "trial_chambers", "catacomb", "crypt",
            "underground", "cave");
    /**
     * Both the singular and the plural are listed, because a token matches a whole word and not
     * part of one.
     */
    public static final List<String> DEFAULT_VILLAGE_STRUCTURE_CATEGORY_TOKENS = List.of("village", "villages");
    public static final List<String> DEFAULT_STRONGHOLD_STRUCTURE_CATEGORY_TOKENS = List.of("stronghold");

    private SkyIslandSettingLimits() {
    }
}
