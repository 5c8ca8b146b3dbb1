package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.village;

/**
 * Village pre-anchor planning; only the plan summary the routing policy reads is part of this
 * program.
 */
public final class VillagePreAnchorPlanner {
    /**
     * Not instantiable; only the Plan record is used.
     */
    private VillagePreAnchorPlanner() {
    }

    /**
     * How many source chunks were candidates, how many anchors the biome check rejected, and
     * whether the source biomes ran out.
     */
    public record Plan(boolean sourceBiomeExhausted, int candidateSourceChunks, int biomeRejectedAnchors) {
    }
}
