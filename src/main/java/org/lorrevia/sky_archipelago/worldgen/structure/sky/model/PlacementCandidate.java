/*
 * Bundles a sky placement target with its raw and effective footprints and an integer rank, with
 * no checks or computation.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.sky.model;

import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;
import org.lorrevia.sky_archipelago.worldgen.structure.sky.SkyStructurePlacementTarget;

public record PlacementCandidate(
        SkyStructurePlacementTarget target,
        StructureFootprint rawFootprint,
        StructureFootprint effectiveFootprint,
        int rank
) {
}
