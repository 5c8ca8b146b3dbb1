/*
 * Identifies one block column under one exact set of field settings.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.field.cache;

public record ColumnCacheKey(int x, int z, IslandFieldSettingsKey settingsKey) {
}
