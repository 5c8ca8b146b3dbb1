/*
 * Groups the island size mode with the small, medium and large size bands, and provides a codec
 * that needs all four keys. Each band is decoded by IslandSizeBand.CODEC, so that codec's rules
 * apply to each band on its own.
 */
package org.lorrevia.sky_archipelago.config.settings;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.lorrevia.sky_archipelago.config.IslandSizeBand;
import org.lorrevia.sky_archipelago.config.IslandSizeMode;

/** The size mode and the three weighted size bands. */
public record IslandSizeSettings(
        IslandSizeMode islandSizeMode,
        IslandSizeBand smallIslandSizeBand,
        IslandSizeBand mediumIslandSizeBand,
        IslandSizeBand largeIslandSizeBand
) {
    /**
     * Argument order follows the record components, since apply passes the decoded values to the
     * constructor by position.
     */
    public static final Codec<IslandSizeSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            IslandSizeMode.CODEC.fieldOf("island_size_mode").forGetter(IslandSizeSettings::islandSizeMode),
            IslandSizeBand.CODEC.fieldOf("small_island_size_band").forGetter(IslandSizeSettings::smallIslandSizeBand),
            IslandSizeBand.CODEC.fieldOf("medium_island_size_band").forGetter(IslandSizeSettings::mediumIslandSizeBand),
            IslandSizeBand.CODEC.fieldOf("large_island_size_band").forGetter(IslandSizeSettings::largeIslandSizeBand)
    ).apply(instance, IslandSizeSettings::new));
}
