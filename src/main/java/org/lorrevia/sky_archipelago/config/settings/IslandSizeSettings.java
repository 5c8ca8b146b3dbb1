package org.lorrevia.sky_archipelago.config.settings;

import org.lorrevia.sky_archipelago.config.IslandSizeBand;
import org.lorrevia.sky_archipelago.config.IslandSizeMode;

/** The size mode and the three weighted size bands. */
public record IslandSizeSettings(
        IslandSizeMode islandSizeMode,
        IslandSizeBand smallIslandSizeBand,
        IslandSizeBand mediumIslandSizeBand,
        IslandSizeBand largeIslandSizeBand
) {
}
