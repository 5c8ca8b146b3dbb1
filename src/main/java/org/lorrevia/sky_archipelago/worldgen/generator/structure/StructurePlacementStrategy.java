/*
 * One way to place a structure; the router calls supports first and calls place only on the first
 * strategy that returns true.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementDecision;

public interface StructurePlacementStrategy {
    boolean supports(StructurePlacementAttemptContext context);

    PlacementDecision place(StructurePlacementAttemptContext context);
}
