package org.lorrevia.sky_archipelago.config;

import org.lorrevia.sky_archipelago.config.settings.AdvancedGeneratorSettings;
import org.lorrevia.sky_archipelago.config.settings.DefaultSurfaceSettings;
import org.lorrevia.sky_archipelago.config.settings.StructureCategorySettings;
import org.lorrevia.sky_archipelago.config.settings.StructureSupportSettings;
import org.lorrevia.sky_archipelago.config.settings.TerrainSettings;

/** The settings saved with a world: raw structure entry lists and category tokens. */
public record SkyIslandGeneratorSettings(
        TerrainSettings terrain,
        StructureSupportSettings structureSupport,
        StructureCategorySettings surfaceSky,
        StructureCategorySettings smallSky,
        DefaultSurfaceSettings defaultSurface,
        AdvancedGeneratorSettings advanced
) {
}
