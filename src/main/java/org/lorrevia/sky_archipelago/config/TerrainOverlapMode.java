package org.lorrevia.sky_archipelago.config;

/** How overlapping islands share a column: VOID keeps the dominant island and voids the others there. */
public enum TerrainOverlapMode {
    VOID
}
