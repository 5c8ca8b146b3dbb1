/*
 * Maps each underground strategy to fixed limits on hosts, biome probes, generations and
 * generations per host; the switch has no default, so every Strategy constant needs its own case.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

record UndergroundRetryPolicy(
    int hostLimit,
    int biomeProbeLimit,
    int generationLimit,
    int generationsPerHost
) {

    static UndergroundRetryPolicy forStrategy(UndergroundStrategySelector.Strategy strategy) {
        return switch (strategy) {
            case STATIC_FOOTPRINT -> new UndergroundRetryPolicy(6, 16, 2, 1);
            case DYNAMIC_JIGSAW -> new UndergroundRetryPolicy(8, 24, 2, 1);
            case DYNAMIC_MINESHAFT -> new UndergroundRetryPolicy(8, 48, 1, 1);
        };
    }
}
