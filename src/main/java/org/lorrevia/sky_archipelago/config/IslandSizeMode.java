package org.lorrevia.sky_archipelago.config;

/**
 * How an island's radius is chosen: RADIUS_RANGE draws it between the minimum and maximum island
 * radius, SIZE_BANDS first picks the small, medium or large band by weight and draws within it.
 */
public enum IslandSizeMode {
    RADIUS_RANGE,
    SIZE_BANDS
}
