/*
 * Identifies a chunk snapshot by chunk, halo width and exact field settings.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.field.cache;

public record SnapshotCacheKey(int chunkX, int chunkZ, int halo, IslandFieldSettingsKey settingsKey) {
}
