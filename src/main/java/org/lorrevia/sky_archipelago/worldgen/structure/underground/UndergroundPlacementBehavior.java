package org.lorrevia.sky_archipelago.worldgen.structure.underground;

/**
 * Chooses how an underground structure is placed: with a fixed footprint, or by trying the anchor
 * first and searching after that.
 */
public enum UndergroundPlacementBehavior {
    STATIC_FOOTPRINT,
    DYNAMIC_ANCHOR_FIRST
}
