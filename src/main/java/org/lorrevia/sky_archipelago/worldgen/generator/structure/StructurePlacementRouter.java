/*
 * Dispatches a placement attempt to the first strategy, in list order, whose supports check
 * returns true, and returns a no_strategy rejection when none does.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import java.util.List;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementDecision;

public final class StructurePlacementRouter {

    private final List<StructurePlacementStrategy> strategies;

    public StructurePlacementRouter(List<StructurePlacementStrategy> strategies) {
        // Copied once, so later changes to the caller's list do not alter routing order.
        this.strategies = List.copyOf(strategies);
    }

    public PlacementDecision place(StructurePlacementAttemptContext context) {
        for (StructurePlacementStrategy strategy : strategies) {
            if (strategy.supports(context)) {
                return strategy.place(context);
            }
        }
        return PlacementDecision.rejected(
            "no_strategy",
            "No placement strategy accepted the structure context"
        );
    }
}
