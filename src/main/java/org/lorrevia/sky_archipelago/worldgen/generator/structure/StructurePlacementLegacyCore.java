package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import java.util.Locale;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementDecision;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementRequest;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureGenerationAttemptService;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructurePlacementBudget;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.AcceptedStructurePlacement;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchor;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchorCandidates;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.DefaultGroundNativeAttemptCache;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.IslandAnchorBiomeFilter;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.IslandAwareStructureAnchorResolver;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.ReservedPlacement;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructureBiomeCandidateEvaluator;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementAdapterRegistry;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructureMutationCoordinator;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructureOverlapGuard;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementPostProcessContextManager;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.AcceptedStructurePlacementRegistry;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.NativeStructureReferenceRegistry;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * One attempt of one structure in the pass chunk, behind NativeStructurePlacementStrategy. The
 * pipeline has already picked the entry, checked the chunk, skipped water without an ocean and
 * opened the benchmark sample and the marker scope. Two routes: an island anchor found by
 * IslandAwareStructureAnchorResolver, or native generation in the pass chunk. An accepted start is
 * reserved, stored in the pass chunk and registered for references, post-processing, locates and
 * telemetry. The pass has no level, so everything is recorded for the overworld.
 */
final class StructurePlacementLegacyCore {
    /**
     * Id for a structure whose holder has no registry key, so policy lookup, reservation and
     * telemetry still get a non-null id.
     */
    private static final ResourceLocation UNREGISTERED = ResourceLocation.fromNamespaceAndPath("sky_archipelago", "unregistered");
    private static final ResourceKey<Level> DIMENSION = Level.OVERWORLD;
    private static final String ANCHOR_BIOME_MODE = "canonical_anchor";
    /**
     * Package-visible stage code for a start whose box holds no island terrain.
     */
    static final String DETACHED_STAGE = "island_detached";
    /** Columns sampled per axis across a start's box to tell whether it touches island terrain. */
    private static final int DETACHED_GRID = 5;

    private static final StructureGenerationAttemptService GENERATION = new StructureGenerationAttemptService();
    /** One resolver for the process, so its host index and caches are shared by every pass. */
    private static final IslandAwareStructureAnchorResolver RESOLVER = new IslandAwareStructureAnchorResolver();
    private static final StructureOverlapGuard GUARD = new StructureOverlapGuard();

    private StructurePlacementLegacyCore() {
    }

    /**
     * Reports only whether a start was accepted; place has already recorded and logged any
     * rejection.
     */
    static boolean tryGenerateValidatedStructureInner(
            SkyIslandChunkGenerator generator,
            BiomeSource biomeSource,
            StructureSet.StructureSelectionEntry entry,
            StructureManager structureManager,
            RegistryAccess registryAccess,
            RandomState randomState,
            StructureTemplateManager templateManager,
            long levelSeed,
            ChunkAccess chunk,
            ChunkPos chunkPos,
            SectionPos sectionPos,
            IslandField islandField,
            SkyIslandSettings settings
    ) {
        return place(attempt(generator, biomeSource, entry, structureManager, registryAccess, randomState, templateManager,
                levelSeed, chunk, chunkPos, sectionPos, islandField, settings)).accepted();
    }

    /** The attempt for the entry in the pass chunk, with the category the pipeline gave it. */
    static Attempt attempt(SkyIslandChunkGenerator generator, BiomeSource biomeSource, StructureSet.StructureSelectionEntry entry,
                           StructureManager structureManager, RegistryAccess registryAccess, RandomState randomState,
                           StructureTemplateManager templateManager, long levelSeed, ChunkAccess chunk, ChunkPos chunkPos,
                           SectionPos sectionPos, IslandField islandField, SkyIslandSettings settings) {
        Structure structure = entry.structure().value();
        ResourceLocation structureId = entry.structure().unwrapKey().map(ResourceKey::location).orElse(UNREGISTERED);
        // The configured category comes from the placement policy, and the routing policy may
        // override it from the generation step. Both are kept because routing tests each of them.
        StructurePlacementCategory configuredCategory = settings.advanced().structurePlacementPolicy().categoryFor(structureId);
        StructurePlacementCategory category =
                StructureRoutingPolicy.effectiveCategoryForGenerationStep(structure, structureId, configuredCategory);
        // As vanilla: a start already stored for this structure hands its reference count on.
        StructureStart existing = structureManager.getStartForStructure(sectionPos, structure, chunk);
        // The budget follows the effective category, not the configured one.
        return new Attempt(new PlacementRequest(structureId, structure, chunkPos, DIMENSION), configuredCategory, category,
                new PlacementRequest.StructureGenerationContext(generator, biomeSource, registryAccess, randomState,
                        templateManager, existing != null ? existing.getReferences() : 0,
                        StructurePlacementBudget.forCategory(category)),
                structureManager, chunk, sectionPos, islandField, settings, levelSeed);
    }

    /** The island anchor route when the routing policy asks for it (native when it falls back), else native. */
    static PlacementDecision place(Attempt attempt) {
        ResourceLocation structureId = attempt.request.structureId();
        // Stays null when the anchor route is not tried.
        PlacementDecision decision = null;
        if (StructureRoutingPolicy.shouldAttemptCanonicalIslandAnchor(structureId, attempt.configuredCategory,
                attempt.category, false, true)) {
            decision = placeOnIslandAnchor(attempt);
        }
        // A stage the routing policy marks as fallback reruns the attempt natively, and the native
        // decision replaces the anchor rejection.
        if (decision == null || StructureRoutingPolicy.shouldFallbackToNativeGeneration(decision.stage())) {
            decision = placeNative(attempt);
        }
        // Only rejections are recorded here, since commit records acceptances itself.
        if (!decision.accepted()) {
            ChunkPos chunkPos = attempt.request.sourceChunk();
            StructureBenchmarkRecorder.outcome(decision.stage());
            StructurePlacementOutcomeTelemetry.recordRejected(structureId, attempt.category, chunkPos, null,
                    decision.stage(), decision.details());
            if (SkyIslandServerConfig.structureDebugEnabled()) {
                SkyArchipelago.LOGGER.info("STRUCTURE_REJECTED id={} category={} chunk={} stage={} details={}",
                        structureId, attempt.category, chunkPos, decision.stage(), decision.details());
            }
        }
        return decision;
    }

    /**
     * The anchor candidates for the pass chunk, best first, filtered by the structure's biomes as
     * seen from the pass chunk. Resolutions are cached, so later calls see the same list.
     */
    static ResolvedIslandStructureAnchorCandidates anchorCandidates(Attempt attempt) {
        return RESOLVER.getOrResolveCandidates(attempt.request.structureId(), attempt.category,
                attempt.request.sourceChunk(),
                attempt.settings.advanced().structurePlacementPolicy().islandAnchorPolicyFor(attempt.category), null,
                attempt.islandField, attempt.settings, attempt.levelSeed, DIMENSION, biomeFilter(attempt),
                IslandAwareStructureAnchorResolver.DEFAULT_CANDIDATE_LIMIT, attempt.generation.budget());
    }

    /**
     * Generates at each unclaimed candidate's chunk until a start commits. A commit refused for
     * overlap moves on to the next candidate as long as the routing policy allows the retry.
     */
    private static PlacementDecision placeOnIslandAnchor(Attempt attempt) {
        ResolvedIslandStructureAnchorCandidates resolved = anchorCandidates(attempt);
        // Ineligibility keeps its own stage instead of no_anchor_candidate, so routing can tell
        // the two apart.
        if (!resolved.hasCandidates() && resolved.details().startsWith("not_eligible")) {
            return PlacementDecision.rejected("not_eligible", resolved.details());
        }
        IslandAnchorBiomeFilter filter = biomeFilter(attempt);
        ResourceLocation structureId = attempt.request.structureId();
        // Returned as is when the list is empty or every candidate is skipped.
        PlacementDecision last = PlacementDecision.rejected("no_anchor_candidate", resolved.details());
        int overlapRetries = 0;
        for (ResolvedIslandStructureAnchorCandidates.Candidate candidate : resolved.candidates()) {
            ResolvedIslandStructureAnchor anchor = candidate.anchor();
            ChunkPos target = anchor.canonicalStartChunk();
            // Skips anchors already claimed and start chunks cached as invalid for this seed and
            // structure, so neither is generated again.
            if (RESOLVER.isClaimed(anchor, null, attempt.islandField, attempt.settings, attempt.levelSeed, DIMENSION, filter)
                    || DefaultGroundNativeAttemptCache.isKnownInvalid(attempt.levelSeed, structureId, target)) {
                continue;
            }
            // Generation runs at the anchor's start chunk, but commit still stores the start in
            // the pass chunk.
            StructureGenerationAttemptService.GenerationAttempt generated = GENERATION.generate(structureId,
                    attempt.request.structure(), attempt.generation, attempt.levelSeed, target, attempt.chunk);
            PlacementDecision invalid = invalidReason(attempt, generated, "anchor");
            if (invalid != null) {
                // Later attempts at this seed, structure and chunk then skip generation.
                DefaultGroundNativeAttemptCache.recordInvalid(attempt.levelSeed, structureId, target,
                        generated.nativeInvalidCause());
                last = invalid;
                continue;
            }
            PlacementDecision committed = commit(attempt, generated.structureStart(), anchor, "island_anchor",
                    "anchor=" + anchor.site() + ", host=" + anchor.hostKey());
            if (committed.accepted()) {
                // The claim comes only after a successful commit, so a refused commit leaves the
                // anchor free.
                RESOLVER.claim(anchor, null, attempt.islandField, attempt.settings, attempt.levelSeed, DIMENSION, filter);
                return committed;
            }
            last = committed;
            // The policy sees the number of refused commits before this one, and counting then
            // goes on.
            if (!StructureRoutingPolicy.shouldRetryDefaultPreAnchorCommit(committed.stage(), overlapRetries++)) {
                break;
            }
        }
        return last;
    }

    /**
     * Generates in the pass chunk itself. With no anchor, commit locks Y to the box's lowest Y and
     * records no host.
     */
    private static PlacementDecision placeNative(Attempt attempt) {
        StructureGenerationAttemptService.GenerationAttempt generated = GENERATION.generate(attempt.request.structureId(),
                attempt.request.structure(), attempt.generation, attempt.levelSeed, attempt.request.sourceChunk(), attempt.chunk);
        PlacementDecision invalid = invalidReason(attempt, generated, "native");
        return invalid != null ? invalid : commit(attempt, generated.structureStart(), null, "native", "native start");
    }

    /**
     * Null for a valid start that touches island terrain (or is WATER); else the rejection: no
     * valid start, or a start whose box reaches no island column within its height.
     */
    private static PlacementDecision invalidReason(Attempt attempt, StructureGenerationAttemptService.GenerationAttempt generated,
                                                   String route) {
        if (!generated.valid()) {
            // The stage is the route plus the outcome name in lower case, so anchor and native
            // failures stay distinct.
            return PlacementDecision.rejected(route + "_" + generated.outcome().name().toLowerCase(Locale.ROOT),
                    "chunk=" + generated.generationChunk() + ", cause=" + generated.nativeInvalidCause());
        }
        BoundingBox bounds = generated.structureStart().getBoundingBox();
        // WATER starts are never rejected as detached.
        if (attempt.category != StructurePlacementCategory.WATER && fullyDetached(bounds, attempt.islandField, attempt.settings)) {
            return PlacementDecision.rejected(DETACHED_STAGE, "no island terrain within " + bounds);
        }
        return null;
    }

    /** True when none of a 5 x 5 grid of columns across the box has island terrain within its height. */
    static boolean fullyDetached(BoundingBox bounds, IslandField islandField, SkyIslandSettings settings) {
        for (int ix = 0; ix < DETACHED_GRID; ix++) {
            // The grid takes both edges: minX 0 and maxX 40 give x 0, 10, 20, 30, 40. A box 2 wide
            // gives 0, 0, 1, 1, 2, repeating columns.
            int x = bounds.minX() + (bounds.maxX() - bounds.minX()) * ix / (DETACHED_GRID - 1);
            for (int iz = 0; iz < DETACHED_GRID; iz++) {
                int z = bounds.minZ() + (bounds.maxZ() - bounds.minZ()) * iz / (DETACHED_GRID - 1);
                // One column overlapping the box's Y range, both ends inclusive, is enough.
                if (islandField.sampleColumn(x, z, settings).intersectsInclusive(bounds.minY(), bounds.maxY())) {
                    return false;
                }
            }
        }
        // Columns between grid points are never sampled, so terrain lying only between them still
        // counts as detached.
        return true;
    }

    /**
     * Reserves the start's volume (first come, first served) and, when it is free, stores the start
     * in the pass chunk and registers it: references for every chunk it touches, the post-process
     * descriptor (Y locked at the height placement chose, with the island surface under the footprint
     * as the terrain re-anchor Y of scattered features), the accepted-placement registry and
     * telemetry. The anchor is null on the native route.
     */
    private static PlacementDecision commit(Attempt attempt, StructureStart start, ResolvedIslandStructureAnchor anchor,
                                            String stage, String details) {
        PlacementRequest request = attempt.request;
        ChunkPos sourceChunk = request.sourceChunk();
        BoundingBox bounds = start.getBoundingBox();
        // Reservation, storing and registration run as one task handed to the coordinator with the
        // stage, chunk and box.
        return StructureMutationCoordinator.run(stage, sourceChunk, bounds, () -> {
            // Returns the conflicting reservation, or null when the volume was free.
            ReservedPlacement conflict = GUARD.reserve(new ReservedPlacement(request.structureId(), sourceChunk.x,
                    sourceChunk.z, bounds, attempt.category, attempt.islandField.layoutSeed(), attempt.levelSeed));
            if (conflict != null) {
                return PlacementDecision.rejected(StructureOverlapGuard.OVERLAP_STAGE, "overlaps " + conflict.structureId()
                        + " of chunk [" + conflict.sourceChunkX() + ", " + conflict.sourceChunkZ() + "] at " + conflict.bounds());
            }
            // The start is stored only after a successful reservation, so a refused start leaves
            // the chunk untouched.
            attempt.structureManager.setStartForStructure(attempt.sectionPos, request.structure(), start, attempt.chunk);
            NativeStructureReferenceRegistry.registerTouchedChunks(request, start, bounds, start.getChunkPos(), stage);
            // An anchor start locks Y to the anchor site's Y, which is one above the island top. A
            // native start locks to the box's lowest Y.
            StructurePlacementPostProcessContextManager.registerStart(start, request.structureId(), sourceChunk, DIMENSION,
                    anchor != null ? anchor.site().getY() : bounds.minY(), StructurePlacementAdapterRegistry
                            .preCommitTerrainHeightAnchorY(request.structureId(), bounds, attempt.islandField, attempt.settings), true);
            // The host key is null on the native route.
            AcceptedStructurePlacementRegistry.record(new AcceptedStructurePlacement(request.structureId(), attempt.category,
                    sourceChunk, bounds.getCenter(), anchor != null ? anchor.hostKey() : null, DIMENSION));
            StructurePlacementOutcomeTelemetry.recordAccepted(request.structureId(), attempt.category, sourceChunk,
                    start.getChunkPos(), stage, details);
            if (SkyIslandServerConfig.structureDebugEnabled()) {
                SkyArchipelago.LOGGER.info("STRUCTURE_ACCEPTED id={} category={} chunk={} route={} center={} {}",
                        request.structureId(), attempt.category, sourceChunk, stage, bounds.getCenter(), details);
            }
            return PlacementDecision.accepted(stage, details, start);
        });
    }

    /**
     * The evaluator is built at the pass chunk's middle column and the generator's sea level, then
     * used in canonical_anchor mode.
     */
    private static IslandAnchorBiomeFilter biomeFilter(Attempt attempt) {
        ChunkPos source = attempt.request.sourceChunk();
        PlacementRequest.StructureGenerationContext generation = attempt.generation;
        return StructureBiomeCandidateEvaluator.create(attempt.request.structureId(), attempt.category,
                attempt.request.structure(), generation.biomeSource(), generation.randomState(), generation.generator(),
                source.getMiddleBlockX(), generation.generator().getSeaLevel(), source.getMiddleBlockZ(), attempt.settings)
                .asIslandAnchorBiomeFilter(ANCHOR_BIOME_MODE);
    }

    /** Logged (with structure debug on) whenever the generation step turns a structure UNDERGROUND. */
    static void logGenerationStepClassification(ResourceLocation structureId, GenerationStep.Decoration step,
                                                StructurePlacementCategory category, String structureClass) {
        // Only logs, and only when structure debug is on.
        if (SkyIslandServerConfig.structureDebugEnabled()) {
            SkyArchipelago.LOGGER.info("STRUCTURE_STEP_CLASSIFICATION id={} step={} configuredCategory={} class={} -> UNDERGROUND",
                    structureId, step, category, structureClass);
        }
    }

    /** What one attempt works with: the request, its categories, generation inputs and the pass chunk. */
    record Attempt(
            PlacementRequest request,
            StructurePlacementCategory configuredCategory,
            StructurePlacementCategory category,
            PlacementRequest.StructureGenerationContext generation,
            StructureManager structureManager,
            ChunkAccess chunk,
            SectionPos sectionPos,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed
    ) {
    }
}
