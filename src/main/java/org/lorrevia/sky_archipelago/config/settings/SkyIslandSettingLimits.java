package org.lorrevia.sky_archipelago.config.settings;

import java.util.List;

public final class SkyIslandSettingLimits {
    public static final List<String> DEFAULT_WATER_STRUCTURE_CATEGORY_TOKENS = List.of();
    public static final List<String> DEFAULT_SKY_STRUCTURE_CATEGORY_TOKENS = List.of();
    public static final List<String> DEFAULT_GROUND_STRUCTURE_CATEGORY_TOKENS = List.of();
    public static final List<String> DEFAULT_UNDERGROUND_STRUCTURE_CATEGORY_TOKENS = List.of();
    public static final List<String> DEFAULT_VILLAGE_STRUCTURE_CATEGORY_TOKENS = List.of();
    public static final List<String> DEFAULT_STRONGHOLD_STRUCTURE_CATEGORY_TOKENS = List.of();

    private SkyIslandSettingLimits() {
    }
}
