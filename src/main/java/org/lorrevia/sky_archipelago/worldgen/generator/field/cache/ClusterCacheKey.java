/*
 * Identifies one cluster cell under one exact set of field settings.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.field.cache;

public record ClusterCacheKey(int cellX, int cellZ, IslandFieldSettingsKey settingsKey) {
}
