package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common;

import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Outcome of one placement attempt. The stage is a machine-readable code (for example
 * "fcfs_3d_overlap" or "not_eligible") that routing predicates test; details are for logs. The
 * start is null on rejection and may be null on acceptance when the caller has no start to hand on.
 */
public record PlacementDecision(boolean accepted, String stage, String details, StructureStart structureStart) {
    public static PlacementDecision accepted(String stage, String details, StructureStart structureStart) {
        return new PlacementDecision(true, stage, details, structureStart);
    }

    public static PlacementDecision rejected(String stage, String details) {
        // A rejection never carries a start; an acceptance may still carry none.
        return new PlacementDecision(false, stage, details, null);
    }
}
