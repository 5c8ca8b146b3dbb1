/*
 * Decides whether a sampled biome is excluded, given the current island settings; returns true to
 * exclude it.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.field.biomepolicy;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;

@FunctionalInterface
public interface BiomeExclusionRule {
    boolean excludes(IslandField.BiomeSample biome, SkyIslandSettings settings);
}
