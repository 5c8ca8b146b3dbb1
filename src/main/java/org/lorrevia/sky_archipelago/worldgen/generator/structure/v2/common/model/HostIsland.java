/*
 * Pairs an island preview with its center top height, stable top cell count, and usable and
 * required radii.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model;

import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;

public record HostIsland(
    IslandField.IslandPreview preview,
    int centerTopY,
    int stableTopCells,
    int usableRadius,
    int requiredRadius
) {
}
