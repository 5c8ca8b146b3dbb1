package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

/**
 * Underground placement strategies; only the strategy names are part of this program.
 */
public final class UndergroundStrategySelector {
    private UndergroundStrategySelector() {
    }

    /**
     * Only the constants exist here; they carry no behaviour.
     */
    public enum Strategy {
        DYNAMIC_MINESHAFT,
        DYNAMIC_JIGSAW,
        STATIC_FOOTPRINT
    }
}
