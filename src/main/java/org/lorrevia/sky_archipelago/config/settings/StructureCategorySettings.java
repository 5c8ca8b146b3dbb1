package org.lorrevia.sky_archipelago.config.settings;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Site search and support values of one structure category (surface-sky or small-sky). */
public record StructureCategorySettings(
        double supportThreshold,
        double footprintInsetRatio,
        int searchRadiusChunks,
        int minStableTopCells,
        int topOffset,
        int localSearchStepBlocks,
        int localSearchRadiusBlocks,
        double groundedSampleThreshold,
        int maxGroundGapBlocks,
        int minHostIslandRadius,
        int minHostStableTopCells
) {
    /** A search radius of 0 chunks turns hosting off for the category. */
    public static final Codec<StructureCategorySettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.doubleRange(0.0D, 1.0D).fieldOf("support_threshold").forGetter(StructureCategorySettings::supportThreshold),
            Codec.doubleRange(0.0D, 0.5D).fieldOf("footprint_inset_ratio").forGetter(StructureCategorySettings::footprintInsetRatio),
            Codec.intRange(0, 64).fieldOf("search_radius_chunks").forGetter(StructureCategorySettings::searchRadiusChunks),
            Codec.intRange(0, 4_096).fieldOf("min_stable_top_cells").forGetter(StructureCategorySettings::minStableTopCells),
            Codec.intRange(-32, 32).fieldOf("top_offset").forGetter(StructureCategorySettings::topOffset),
            Codec.intRange(1, 32).fieldOf("local_search_step_blocks").forGetter(StructureCategorySettings::localSearchStepBlocks),
            Codec.intRange(0, 128).fieldOf("local_search_radius_blocks").forGetter(StructureCategorySettings::localSearchRadiusBlocks),
            Codec.doubleRange(0.0D, 1.0D).fieldOf("grounded_sample_threshold").forGetter(StructureCategorySettings::groundedSampleThreshold),
            Codec.intRange(0, 64).fieldOf("max_ground_gap_blocks").forGetter(StructureCategorySettings::maxGroundGapBlocks),
            Codec.intRange(0, SkyIslandSettingLimits.MAX_ISLAND_RADIUS).fieldOf("min_host_island_radius")
                    .forGetter(StructureCategorySettings::minHostIslandRadius),
            Codec.intRange(0, 4_096).fieldOf("min_host_stable_top_cells").forGetter(StructureCategorySettings::minHostStableTopCells)
    ).apply(instance, StructureCategorySettings::new));
}
