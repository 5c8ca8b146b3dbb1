package org.lorrevia.sky_archipelago.config;

/** One island size band: a radius range in blocks and its pick weight. */
public record IslandSizeBand(int minRadius, int maxRadius, double weight) {
}
