/*
 * Strategy that turns one placement request into a placement decision.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common;

public interface CategoryPlacementEngine {
    PlacementDecision place(PlacementRequest request);
}
