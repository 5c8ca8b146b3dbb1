/*
 * Acts as the fallback placement strategy. It accepts any attempt context, unpacks the pass-level
 * worldgen state plus the attempt's structure entry, and hands them to the legacy
 * validated-placement routine. Its boolean result is then turned into an accepted or rejected
 * PlacementDecision.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementDecision;

public final class NativeStructurePlacementStrategy implements StructurePlacementStrategy {
    @Override
    public boolean supports(StructurePlacementAttemptContext context) {
        // Returning true unconditionally lets this strategy handle any attempt that no more
        // specific strategy claims.
        return true;
    }

    @Override
    public PlacementDecision place(StructurePlacementAttemptContext context) {
        StructurePlacementPassContext pass = context.pass();
        // Every argument except the structure entry comes from the shared pass context, so
        // attempts in the same pass differ only in the entry they submit.
        boolean placed = StructurePlacementLegacyCore.tryGenerateValidatedStructureInner(
                pass.generator(),
                pass.biomeSource(),
                context.entry(),
                pass.structureManager(),
                pass.registryAccess(),
                pass.randomState(),
                pass.templateManager(),
                pass.levelSeed(),
                pass.chunk(),
                pass.chunkPos(),
                pass.sectionPos(),
                pass.islandField(),
                pass.settings()
        );
        // Both outcomes carry the same source tag, so telemetry can attribute them to this
        // delegate. The accepted decision passes null for its third argument.
        return placed
                ? PlacementDecision.accepted("accepted", "legacy_strategy_delegate", null)
                : PlacementDecision.rejected("rejected", "legacy_strategy_delegate");
    }
}
