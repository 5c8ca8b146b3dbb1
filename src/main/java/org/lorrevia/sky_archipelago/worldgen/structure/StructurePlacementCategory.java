package org.lorrevia.sky_archipelago.worldgen.structure;

/** The placement family a structure is routed through; the names are written to benchmark reports. */
public enum StructurePlacementCategory {
    /**
     * Override entries are parsed with valueOf on these names, and the names are written to
     * reports, so renaming a constant changes both.
     */
    WATER,
    SKY,
    SMALL_SKY,
    SURFACE_SKY,
    HAMLET_SKY,
    GROUND_VILLAGE,
    DEFAULT,
    DEEP_DARK_SURFACE,
    UNDERGROUND,
    STRONGHOLD
}
