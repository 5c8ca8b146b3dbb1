package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model;

/**
 * How an island-anchor category searches, lengths in blocks: how far to look for a host island
 * and how large it must be; the share of an island's radius a footprint may use; the site grid step
 * and the local site search radius; the share of footprint samples that must be grounded; how far a
 * grounded sample's top may lie from the site's top (twice this bounds a footprint's top spread and
 * a host's stable cells); how many stable top cells a host needs; and the least distance between an
 * origin and a placement of the same structure.
 */
public record StructurePlacementPolicy(
    int searchRadius,
    int minHostRadius,
    double usableRadiusRatio,
    int siteStep,
    int siteSearchRadius,
    double groundedThreshold,
    int maxTopVariation,
    int minStableTopCells,
    int diversitySpacing
) {
}
