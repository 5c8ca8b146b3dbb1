package org.lorrevia.sky_archipelago.config.settings;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** The optional ocean below the islands and the shape of its floor. */
public record OceanSettings(
        boolean oceanEnabled,
        int oceanLevelY,
        boolean oceanFloorNoiseEnabled,
        int oceanFloorBaseOffset,
        int oceanFloorNoiseAmplitude,
        double oceanFloorNoiseScale,
        int oceanFloorMinDepth,
        int oceanFloorMaxDepth
) {
    /** The floor values came after the first release, so worlds without them get the factory defaults. */
    public static final Codec<OceanSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("ocean_enabled").forGetter(OceanSettings::oceanEnabled),
            Codec.intRange(SkyIslandSettingLimits.MIN_Y, SkyIslandSettingLimits.MAX_Y).fieldOf("ocean_level_y")
                    .forGetter(OceanSettings::oceanLevelY),
            Codec.BOOL.optionalFieldOf("ocean_floor_noise_enabled", false).forGetter(OceanSettings::oceanFloorNoiseEnabled),
            Codec.intRange(0, 256).optionalFieldOf("ocean_floor_base_offset", 18).forGetter(OceanSettings::oceanFloorBaseOffset),
            Codec.intRange(0, 128).optionalFieldOf("ocean_floor_noise_amplitude", 10).forGetter(OceanSettings::oceanFloorNoiseAmplitude),
            Codec.doubleRange(0.0D, 1.0D).optionalFieldOf("ocean_floor_noise_scale", 0.05D).forGetter(OceanSettings::oceanFloorNoiseScale),
            Codec.intRange(0, 512).optionalFieldOf("ocean_floor_min_depth", 8).forGetter(OceanSettings::oceanFloorMinDepth),
            Codec.intRange(0, 512).optionalFieldOf("ocean_floor_max_depth", 40).forGetter(OceanSettings::oceanFloorMaxDepth)
    ).apply(instance, OceanSettings::new));
}
