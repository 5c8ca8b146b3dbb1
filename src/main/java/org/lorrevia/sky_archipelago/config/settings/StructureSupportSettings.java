/*
 * Holds the support check depth, the sample grid size and the support fraction, with a codec that
 * requires all three keys.
 */
package org.lorrevia.sky_archipelago.config.settings;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** How structure footprints are checked for island support below them. */
public record StructureSupportSettings(int supportCheckDepth, int supportSampleGridSize, double supportThreshold) {
    /**
     * Depth is limited to 1 to 64, the grid size to 1 to 32 and the threshold to a fraction from 0
     * to 1. A value outside its range fails the decode.
     */
    public static final Codec<StructureSupportSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 64).fieldOf("support_check_depth").forGetter(StructureSupportSettings::supportCheckDepth),
            Codec.intRange(1, 32).fieldOf("support_sample_grid_size").forGetter(StructureSupportSettings::supportSampleGridSize),
            Codec.doubleRange(0.0D, 1.0D).fieldOf("support_threshold").forGetter(StructureSupportSettings::supportThreshold)
    ).apply(instance, StructureSupportSettings::new));
}
