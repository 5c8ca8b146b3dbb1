package org.lorrevia.sky_archipelago.worldgen.structure;

public final class StructurePlacementPolicy {
}
