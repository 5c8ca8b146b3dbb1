/*
 * A weighted radius range for island sizes, as it is stored inside a world's embedded settings and
 * read back through the codec.
 */
package org.lorrevia.sky_archipelago.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.lorrevia.sky_archipelago.config.settings.SkyIslandSettingLimits;

/** One island size band: a radius range in blocks and its pick weight. */
public record IslandSizeBand(int minRadius, int maxRadius, double weight) {
    /**
     * Each field is checked on its own: radii must lie in 1..MAX_ISLAND_RADIUS and the weight in
     * 0..MAX_WEIGHT, or decoding fails. Min and max are not compared with each other here.
     */
    public static final Codec<IslandSizeBand> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, SkyIslandSettingLimits.MAX_ISLAND_RADIUS).fieldOf("min_radius").forGetter(IslandSizeBand::minRadius),
            Codec.intRange(1, SkyIslandSettingLimits.MAX_ISLAND_RADIUS).fieldOf("max_radius").forGetter(IslandSizeBand::maxRadius),
            Codec.doubleRange(0.0D, SkyIslandSettingLimits.MAX_WEIGHT).fieldOf("weight").forGetter(IslandSizeBand::weight)
    ).apply(instance, IslandSizeBand::new));
}
