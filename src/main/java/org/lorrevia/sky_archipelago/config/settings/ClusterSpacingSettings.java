/*
 * Holds the cluster spacing mode together with a single spacing and a minimum and maximum spacing,
 * with a codec for the saved form. Only the mode key is optional. All three spacing keys must be
 * present and lie within 1 to 4096 blocks, whichever mode is chosen.
 */
package org.lorrevia.sky_archipelago.config.settings;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.lorrevia.sky_archipelago.config.ClusterSpacingMode;

/** Spacing of island clusters in blocks; CONSISTENT reads clusterSpacing, VARIED the range. */
public record ClusterSpacingSettings(
        ClusterSpacingMode clusterSpacingMode,
        int clusterSpacing,
        int minClusterSpacing,
        int maxClusterSpacing
) {
    /**
     * Saved data without a mode key decodes as CONSISTENT. The spacing keys stay required even
     * when the chosen mode does not read them.
     */
    public static final Codec<ClusterSpacingSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ClusterSpacingMode.CODEC.optionalFieldOf("cluster_spacing_mode", ClusterSpacingMode.CONSISTENT)
                    .forGetter(ClusterSpacingSettings::clusterSpacingMode),
            Codec.intRange(1, SkyIslandSettingLimits.MAX_CLUSTER_SPACING).fieldOf("cluster_spacing")
                    .forGetter(ClusterSpacingSettings::clusterSpacing),
            Codec.intRange(1, SkyIslandSettingLimits.MAX_CLUSTER_SPACING).fieldOf("min_cluster_spacing")
                    .forGetter(ClusterSpacingSettings::minClusterSpacing),
            Codec.intRange(1, SkyIslandSettingLimits.MAX_CLUSTER_SPACING).fieldOf("max_cluster_spacing")
                    .forGetter(ClusterSpacingSettings::maxClusterSpacing)
    ).apply(instance, ClusterSpacingSettings::new));
}
