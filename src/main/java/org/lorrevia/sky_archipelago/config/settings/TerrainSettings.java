/*
 * Gathers the island field values: density, radii, Y limits, thickness, height band weights and
 * offsets, and relief. It also holds nested records for size, spacing, archetypes and ocean, each
 * decoded by its own codec under a nested key. Y values share one range codec bounded by the build
 * limits, radii share another, and band weights a third. Only max_island_thickness_blocks is
 * optional. Every other key, including each nested object, must be present for the decode to
 * succeed.
 */
package org.lorrevia.sky_archipelago.config.settings;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Island field shape: density, radii, heights, bands, spacing, relief, archetypes and ocean. */
public record TerrainSettings(
        double islandDensity,
        int minIslandRadius,
        int maxIslandRadius,
        IslandSizeSettings islandSize,
        int minIslandY,
        int maxIslandY,
        int maxIslandThicknessBlocks,
        double lowBandWeight,
        double midHighBandWeight,
        double veryHighBandWeight,
        int lowBandCenterOffset,
        int veryHighBandCenterOffset,
        ClusterSpacingSettings spacing,
        double terrainReliefScale,
        ArchetypeSettings archetypes,
        OceanSettings ocean
) {
    /**
     * Y values must lie within MIN_Y to MAX_Y (-2032 to 2031). min_island_y and max_island_y are
     * each checked against that range on their own.
     */
    private static final Codec<Integer> Y = Codec.intRange(SkyIslandSettingLimits.MIN_Y, SkyIslandSettingLimits.MAX_Y);
    /**
     * Radii start at 1, so a radius of 0 fails to decode. The upper bound, 512, is the same
     * MAX_ISLAND_RADIUS that bounds the minimum host island radius in StructureCategorySettings.
     */
    private static final Codec<Integer> RADIUS = Codec.intRange(1, SkyIslandSettingLimits.MAX_ISLAND_RADIUS);
    /**
     * Uses the same 0 to 1000 bounds as the archetype weights, here applied to the three height
     * band weights.
     */
    private static final Codec<Double> WEIGHT = Codec.doubleRange(0.0D, SkyIslandSettingLimits.MAX_WEIGHT);

    /** The thickness came later and defaults to 140. */
    public static final Codec<TerrainSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.doubleRange(0.0D, 1.0D).fieldOf("island_density").forGetter(TerrainSettings::islandDensity),
            RADIUS.fieldOf("min_island_radius").forGetter(TerrainSettings::minIslandRadius),
            RADIUS.fieldOf("max_island_radius").forGetter(TerrainSettings::maxIslandRadius),
            IslandSizeSettings.CODEC.fieldOf("island_size").forGetter(TerrainSettings::islandSize),
            Y.fieldOf("min_island_y").forGetter(TerrainSettings::minIslandY),
            Y.fieldOf("max_island_y").forGetter(TerrainSettings::maxIslandY),
            Codec.intRange(1, 1_024).optionalFieldOf("max_island_thickness_blocks", 140).forGetter(TerrainSettings::maxIslandThicknessBlocks),
            WEIGHT.fieldOf("low_band_weight").forGetter(TerrainSettings::lowBandWeight),
            WEIGHT.fieldOf("mid_high_band_weight").forGetter(TerrainSettings::midHighBandWeight),
            WEIGHT.fieldOf("very_high_band_weight").forGetter(TerrainSettings::veryHighBandWeight),
            Codec.intRange(-1_024, 1_024).fieldOf("low_band_center_offset").forGetter(TerrainSettings::lowBandCenterOffset),
            Codec.intRange(-1_024, 1_024).fieldOf("very_high_band_center_offset").forGetter(TerrainSettings::veryHighBandCenterOffset),
            ClusterSpacingSettings.CODEC.fieldOf("spacing").forGetter(TerrainSettings::spacing),
            Codec.doubleRange(0.0D, 16.0D).fieldOf("terrain_relief_scale").forGetter(TerrainSettings::terrainReliefScale),
            ArchetypeSettings.CODEC.fieldOf("archetypes").forGetter(TerrainSettings::archetypes),
            OceanSettings.CODEC.fieldOf("ocean").forGetter(TerrainSettings::ocean)
    ).apply(instance, TerrainSettings::new));
}
