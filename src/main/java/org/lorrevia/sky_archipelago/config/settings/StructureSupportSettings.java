package org.lorrevia.sky_archipelago.config.settings;

/** How structure footprints are checked for island support below them. */
public record StructureSupportSettings(int supportCheckDepth, int supportSampleGridSize, double supportThreshold) {
}
