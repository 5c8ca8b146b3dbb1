package org.lorrevia.sky_archipelago.config.settings;

import org.lorrevia.sky_archipelago.config.ClusterSpacingMode;

/** Spacing of island clusters in blocks; CONSISTENT reads clusterSpacing, VARIED the range. */
public record ClusterSpacingSettings(
        ClusterSpacingMode clusterSpacingMode,
        int clusterSpacing,
        int minClusterSpacing,
        int maxClusterSpacing
) {
}
