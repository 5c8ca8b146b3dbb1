/*
 * Answers whether islands may spawn over a sampled biome under the given settings; true allows
 * spawning there.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.field.biomepolicy;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;

@FunctionalInterface
public interface BiomeIslandSpawnPolicy {
    boolean allowIslandSpawn(IslandField.BiomeSample biome, SkyIslandSettings settings);
}
