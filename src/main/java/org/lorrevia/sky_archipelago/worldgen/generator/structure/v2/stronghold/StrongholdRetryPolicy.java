/*
 * Holds four caps on stronghold placement retries; naturalIsland sets each cap to
 * Integer.MAX_VALUE, so no count ever ends a search.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.stronghold;

record StrongholdRetryPolicy(
        int hostLimit,
        int biomeProbeLimit,
        int generationLimit,
        int generationsPerHost
) {
    static StrongholdRetryPolicy naturalIsland() {
        // No limit on any retry dimension.
        return new StrongholdRetryPolicy(
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE
        );
    }
}
