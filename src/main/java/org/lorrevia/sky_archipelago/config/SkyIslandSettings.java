/*
 * Holds the settings a world generates with, produced by
 * SkyIslandGeneratorSettings.toRuntimeSettings, plus two shortcuts that read the structure-support
 * section.
 */
package org.lorrevia.sky_archipelago.config;

import org.lorrevia.sky_archipelago.config.settings.AdvancedRuntimeSettings;
import org.lorrevia.sky_archipelago.config.settings.DefaultSurfaceSettings;
import org.lorrevia.sky_archipelago.config.settings.StructureCategorySettings;
import org.lorrevia.sky_archipelago.config.settings.StructureSupportSettings;
import org.lorrevia.sky_archipelago.config.settings.TerrainSettings;

/** The resolved settings a world generates with: built whitelist and placement policy included. */
public record SkyIslandSettings(
        TerrainSettings terrain,
        StructureSupportSettings structureSupport,
        StructureCategorySettings surfaceSky,
        StructureCategorySettings smallSky,
        DefaultSurfaceSettings defaultSurface,
        AdvancedRuntimeSettings advanced
) {
    /**
     * Both shortcuts only delegate to structureSupport and add no check or default of their own.
     */
    public int supportSampleGridSize() {
        return structureSupport.supportSampleGridSize();
    }

    public int supportCheckDepth() {
        return structureSupport.supportCheckDepth();
    }
}
