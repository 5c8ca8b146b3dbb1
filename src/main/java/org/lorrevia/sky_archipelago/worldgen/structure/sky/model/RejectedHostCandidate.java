/*
 * Records an island preview rejected as host, with its reason text and the stable-top-cell and
 * radius figures.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.sky.model;

import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;

public record RejectedHostCandidate(
        IslandField.IslandPreview preview,
        String rejectionReason,
        int stableTopCells,
        int requiredStableTopCells,
        int minHostIslandRadius
) {
}
