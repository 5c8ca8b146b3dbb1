/*
 * Runs the structure pass for one chunk. For each possible structure set it skips the set if one
 * of its structures already has a valid start in this chunk's section, or if the set's placement
 * does not mark this chunk as a structure chunk. It then tries the single entry, or draws entries
 * by weight without replacement until one is accepted. Each attempt resolves a placement category,
 * returns early for water structures when oceans are off, and goes to a router of strategies while
 * benchmark and debug markers record it. Accepted structures and the pass duration are reported to
 * performance metrics.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.lorrevia.sky_archipelago.worldgen.WorldgenPerformanceMetrics;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementDecision;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * Default Sky Archipelago structure pass. It selects entries from each structure set and routes
 * per-structure attempts through explicit placement strategies.
 */
public final class StructurePlacementPipeline {

    /**
     * Chooses the strategy for each attempt; the public constructor installs a router holding only
     * the native strategy.
     */
    private final StructurePlacementRouter router;

    public StructurePlacementPipeline() {
        this(new StructurePlacementRouter(List.of(new NativeStructurePlacementStrategy())));
    }

    /**
     * Package-private so code in this package can supply a router with other strategies.
     */
    StructurePlacementPipeline(StructurePlacementRouter router) {
        this.router = router;
    }

    public void createStructures(StructurePlacementPassContext context) {
        long passStartNanos = System.nanoTime();
        // Each return inside this lambda ends only the current structure set; the pass continues
        // with the next set.
        context.structureState().possibleStructureSets().forEach(structureSetReference -> {
            List<StructureSet.StructureSelectionEntry> structureEntries = structureSetReference.value().structures();
            // A valid existing start for any entry skips the whole set, so a set is not placed
            // again where one of its structures already started in this section.
            for (StructureSet.StructureSelectionEntry entry : structureEntries) {
                StructureStart existing = context.structureManager().getStartForStructure(
                    context.sectionPos(),
                    entry.structure().value(),
                    context.chunk()
                );
                if (existing != null && existing.isValid()) {
                    return;
                }
            }

            if (!structureSetReference.value().placement().isStructureChunk(
                context.structureState(),
                context.chunkPos().x,
                context.chunkPos().z
            )) {
                return;
            }

            // A single-entry set needs no random draw.
            if (structureEntries.size() == 1) {
                if (tryGenerateValidatedStructure(context, structureEntries.getFirst())) {
                    WorldgenPerformanceMetrics.recordStructureAccepted();
                }
                return;
            }

            ArrayList<StructureSet.StructureSelectionEntry> candidates = new ArrayList<>(structureEntries);
            // Seeded from the level seed and chunk coordinates, so the same chunk in the same
            // world draws entries in the same order every time.
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(context.levelSeed(), context.chunkPos().x, context.chunkPos().z);

            int totalWeight = candidates.stream()
                .mapToInt(StructureSet.StructureSelectionEntry::weight)
                .sum();
            // Weighted draw: the cursor lies in [0, totalWeight) and weights are subtracted until
            // it goes negative. Example: weights 3, 1, 2 (total 6) and cursor 4 give 4-3=1, 1-1=0,
            // 0-2=-2, so index 2 is picked.
            while (!candidates.isEmpty()) {
                int cursor = random.nextInt(totalWeight);
                int selectedIndex = 0;
                while (selectedIndex < candidates.size()) {
                    cursor -= candidates.get(selectedIndex).weight();
                    if (cursor < 0) {
                        break;
                    }
                    selectedIndex += 1;
                }

                StructureSet.StructureSelectionEntry selectedEntry = candidates.get(selectedIndex);
                if (tryGenerateValidatedStructure(context, selectedEntry)) {
                    WorldgenPerformanceMetrics.recordStructureAccepted();
                    return;
                }
                // Dropping the rejected entry and its weight keeps the cursor range matched to the
                // remaining candidates and ends the loop once every entry has been tried.
                candidates.remove(selectedIndex);
                totalWeight -= selectedEntry.weight();
            }
        });
        WorldgenPerformanceMetrics.recordStructurePass(System.nanoTime() - passStartNanos);
    }

    /**
     * Resolves the structure id, using a fallback id when the holder has no key, looks up the
     * configured category, adjusts it by structure type and generation step, and returns whether
     * the router's decision was accepted.
     */
    private boolean tryGenerateValidatedStructure(
        StructurePlacementPassContext context,
        StructureSet.StructureSelectionEntry entry
    ) {
        ResourceLocation structureId = entry.structure().unwrapKey()
            .map(ResourceKey::location)
            .orElse(ResourceLocation.fromNamespaceAndPath("sky_archipelago", "unregistered"));
        StructurePlacementCategory configuredCategory = context.settings().advanced()
            .structurePlacementPolicy()
            .categoryFor(structureId);
        StructurePlacementCategory category = StructureRoutingPolicy.effectiveCategoryForGenerationStep(
            entry.structure().value(),
            structureId,
            configuredCategory
        );
        // This return comes before the benchmark attempt begins, so skipped water structures are
        // not recorded as attempts.
        if (shouldSkipForDisabledOcean(category, context.settings().terrain().ocean().oceanEnabled())) {
            return false;
        }
        StructureBenchmarkRecorder.Attempt benchmarkAttempt = StructureBenchmarkRecorder.begin(
            context.levelSeed(),
            context.chunkPos(),
            structureId,
            category
        );
        StructureAttemptDebugMarker.applyPending(context.levelSeed(), context.chunk());
        try {
            // Try-with-resources closes the debug scope even when the router throws.
            try (StructureAttemptDebugMarker.Scope ignored = StructureAttemptDebugMarker.begin(
                structureId,
                category,
                context.levelSeed(),
                context.islandField(),
                context.settings()
            )) {
                PlacementDecision decision = router.place(attemptContext(context, entry, structureId, configuredCategory, category));
                boolean accepted = decision.accepted();
                StructureAttemptDebugMarker.applyPending(context.levelSeed(), context.chunk());
                benchmarkAttempt.finish(accepted, accepted ? "accepted" : "rejected");
                return accepted;
            }
        } catch (RuntimeException | Error throwable) {
            benchmarkAttempt.finish(false, "exception:" + throwable.getClass().getSimpleName());
            throw throwable;
        }
    }

    /**
     * Only the water category with oceans disabled is skipped; water with oceans on and every
     * other category proceed.
     */
    static boolean shouldSkipForDisabledOcean(
        StructurePlacementCategory category,
        boolean oceanEnabled
    ) {
        return category == StructurePlacementCategory.WATER && !oceanEnabled;
    }

    private StructurePlacementAttemptContext attemptContext(
        StructurePlacementPassContext context,
        StructureSet.StructureSelectionEntry entry,
        ResourceLocation structureId,
        StructurePlacementCategory configuredCategory,
        StructurePlacementCategory category
    ) {
        Structure structure = entry.structure().value();
        // The policy's category and the effective one for the generation step go in separately;
        // the attempt starts at 0 with no prior value.
        return new StructurePlacementAttemptContext(
            context,
            entry,
            structure,
            structureId,
            configuredCategory,
            category,
            0,
            null
        );
    }
}
