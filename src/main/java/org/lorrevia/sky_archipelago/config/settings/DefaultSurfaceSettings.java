/*
 * Groups nine numeric settings for a local block search around sites and for throttling that
 * search, with a codec that maps each setting to a snake_case key.
 */
package org.lorrevia.sky_archipelago.config.settings;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record DefaultSurfaceSettings(
        int localSearchStepBlocks,
        int localSearchRadiusBlocks,
        int largeStructureLocalSearchRadiusBlocks,
        int maxSiteOffsets,
        int throttleAttemptThreshold,
        double throttleDurationMsThreshold,
        int throttleSiteOffsetsThreshold,
        int throttleReducedMaxSiteOffsets,
        int throttleRegionSizeChunks
) {
    /**
     * Every field is required and range-checked on decode, so a value out of bounds, such as
     * local_search_step_blocks of 0 or max_site_offsets of 300, makes decoding fail instead of
     * being clamped. The ranges hold only for decoded values, because the record constructor
     * itself checks nothing. throttle_duration_ms_threshold is the only fractional field and may
     * range from 0 to 60000, while both search radii may be 0 and every other field must be at
     * least 1.
     */
    public static final Codec<DefaultSurfaceSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 32).fieldOf("local_search_step_blocks").forGetter(DefaultSurfaceSettings::localSearchStepBlocks),
            Codec.intRange(0, 96).fieldOf("local_search_radius_blocks").forGetter(DefaultSurfaceSettings::localSearchRadiusBlocks),
            Codec.intRange(0, 128).fieldOf("large_structure_local_search_radius_blocks")
                    .forGetter(DefaultSurfaceSettings::largeStructureLocalSearchRadiusBlocks),
            Codec.intRange(1, 256).fieldOf("max_site_offsets").forGetter(DefaultSurfaceSettings::maxSiteOffsets),
            Codec.intRange(1, 128).fieldOf("throttle_attempt_threshold").forGetter(DefaultSurfaceSettings::throttleAttemptThreshold),
            Codec.doubleRange(0.0D, 60_000.0D).fieldOf("throttle_duration_ms_threshold")
                    .forGetter(DefaultSurfaceSettings::throttleDurationMsThreshold),
            Codec.intRange(1, 4_096).fieldOf("throttle_site_offsets_threshold").forGetter(DefaultSurfaceSettings::throttleSiteOffsetsThreshold),
            Codec.intRange(1, 256).fieldOf("throttle_reduced_max_site_offsets").forGetter(DefaultSurfaceSettings::throttleReducedMaxSiteOffsets),
            Codec.intRange(1, 256).fieldOf("throttle_region_size_chunks").forGetter(DefaultSurfaceSettings::throttleRegionSizeChunks)
    ).apply(instance, DefaultSurfaceSettings::new));
}
