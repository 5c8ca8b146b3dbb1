package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model;

/** How far to look for a host island and how large it must be, both in blocks. */
public record StructurePlacementPolicy(int searchRadius, int minHostRadius) {
}
