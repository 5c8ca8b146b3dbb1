/*
 * generate() spends one generation unit from the request's budget and builds a biome predicate
 * that counts every check. It then runs the invoker inside a biome-query capture scope and a
 * deep-dark projector scope, and classifies the result as VALID, INVALID or NULL_START. For
 * INVALID results the predicate's counters choose a NativeInvalidCause and benchmark counters are
 * bumped, and every path, budget exhaustion included, records a debug marker. biomeValidityAt() is
 * a separate single-point biome check that also runs under the projector scope, and the
 * package-private constructors let tests swap the invoker and the validity check.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.WorldgenPerformanceMetrics;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandDeepDarkBiomeProjector;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.StructureAttemptDebugMarker;

/**
 * Runs the native structure generator within the placement budget and records
 * diagnostics about why an attempt did not produce a valid start.
 */
public final class StructureGenerationAttemptService {
    /**
     * Performs the actual generation; the public constructor binds it to generateStart.
     */
    private final GenerationInvoker invoker;
    private final Predicate<StructureStart> validityChecker;

    public StructureGenerationAttemptService() {
        this(
            StructureGenerationAttemptService::generateStart,
            StructureStart::isValid
        );
    }

    StructureGenerationAttemptService(GenerationInvoker invoker) {
        this(invoker, StructureStart::isValid);
    }

    StructureGenerationAttemptService(
        GenerationInvoker invoker,
        Predicate<StructureStart> validityChecker
    ) {
        this.invoker = invoker;
        this.validityChecker = validityChecker;
    }

    public GenerationAttempt generate(
        ResourceLocation structureId,
        Structure structure,
        PlacementRequest.StructureGenerationContext generationContext,
        long levelSeed,
        ChunkPos generationChunk,
        ChunkAccess currentChunk
    ) {
        // The budget is checked first so an exhausted budget never reaches the native generator;
        // such an attempt carries INVALID_START with zeroed diagnostics.
        if (!generationContext.budget().tryGeneration()) {
            WorldgenPerformanceMetrics.recordStructureBudgetExhaustion();
            GenerationAttempt attempt = new GenerationAttempt(
                generationChunk,
                StructureStart.INVALID_START,
                Outcome.BUDGET_EXHAUSTED
            );
            StructureAttemptDebugMarker.record(
                generationChunk,
                attempt.outcome(),
                attempt.nativeInvalidCause()
            );
            return attempt;
        }

        long startNanos = System.nanoTime();
        // Fresh counters are made for each call, and the predicate below closes over them, so
        // invalidCause() sees only the biome checks made during this call.
        NativeDiagnostics diagnostics = new NativeDiagnostics();
        Predicate<Holder<Biome>> biomePredicate =
            biomePredicate(
                structureId,
                structure,
                diagnostics,
                shipwrecksAllowedInAnyBiome(generationContext)
            );
        StructureStart structureStart;
        StructureBiomeQueryDiagnostics.Snapshot queryDiagnostics;
        // The snapshot is read inside this try, after the generator returns, because close() only
        // restores the thread's previous capture and the scope variable is unreachable afterwards.
        try (StructureBiomeQueryDiagnostics.Scope biomeQueries = StructureBiomeQueryDiagnostics.begin()) {
            // The projector is active only around the native call, and try-with-resources
            // deactivates it even if generation throws.
            try (SkyIslandDeepDarkBiomeProjector.Scope ignored =
                     SkyIslandDeepDarkBiomeProjector.activateForStructureGeneration(
                         generationContext.generator(),
                         generationContext.randomState(),
                         currentChunk,
                         structure
                     )) {
                structureStart = invoker.generate(
                        structure,
                        generationContext.registryAccess(),
                        generationContext.generator(),
                        generationContext.biomeSource(),
                        generationContext.randomState(),
                        generationContext.templateManager(),
                        levelSeed,
                        generationChunk,
                        generationContext.references(),
                        currentChunk,
                        biomePredicate
                );
            }
            queryDiagnostics = biomeQueries.snapshot();
        } finally {
            // Timing sits in finally, so a generation that throws still records its elapsed
            // nanoseconds before the exception propagates.
            WorldgenPerformanceMetrics.recordStructureGeneration(
                System.nanoTime() - startNanos
            );
        }
        Outcome outcome = structureStart == null
            ? Outcome.NULL_START
            : validityChecker.test(structureStart) ? Outcome.VALID : Outcome.INVALID;
        // Only INVALID gets a diagnosed cause; VALID and NULL_START carry NONE even if some biomes
        // were rejected.
        NativeInvalidCause invalidCause = outcome == Outcome.INVALID
            ? diagnostics.invalidCause()
            : NativeInvalidCause.NONE;
        GenerationAttempt attempt = new GenerationAttempt(
            generationChunk,
            structureStart,
            outcome,
            invalidCause,
            diagnostics.biomeChecks,
            diagnostics.biomeRejections,
            queryDiagnostics
        );
        if (outcome == Outcome.INVALID) {
            // A null id is keyed as unknown so the per-structure counter name stays well formed.
            String structureKey = structureId == null ? "unknown" : structureId.toString();
            StructureBenchmarkRecorder.increment(
                "nativeGenerationInvalidCause." + invalidCause
            );
            StructureBenchmarkRecorder.increment(
                "nativeGenerationInvalidCause.structure." + structureKey + "." + invalidCause
            );
            StructureBenchmarkRecorder.add(
                "nativeGenerationInvalidBiomeChecks",
                diagnostics.biomeChecks
            );
            StructureBenchmarkRecorder.add(
                "nativeGenerationInvalidBiomeRejections",
                diagnostics.biomeRejections
            );
            StructureBenchmarkRecorder.add(
                "nativeGenerationInvalidBiomeQueries",
                queryDiagnostics.queries()
            );
            // These are skipped when no biome was queried or the last holder was null, since both
            // leave lastBiomeId empty.
            if (!queryDiagnostics.lastBiomeId().isBlank()) {
                StructureBenchmarkRecorder.increment(
                    "nativeGenerationInvalidLastBiome." + queryDiagnostics.lastBiomeId()
                );
                // floorDiv groups Y into 16-block bands rounding toward negative infinity, so
                // lastY 70 gives band 4 and lastY -5 gives band -1, not 0.
                StructureBenchmarkRecorder.increment(
                    "nativeGenerationInvalidLastBiomeYBand."
                        + Math.floorDiv(queryDiagnostics.lastY(), 16)
                );
            }
        }
        StructureAttemptDebugMarker.record(
            generationChunk,
            attempt.outcome(),
            attempt.nativeInvalidCause()
        );
        return attempt;
    }

    /**
     * Tests whether the structure's biome set contains the noise biome at the chunk's middle
     * column and the given Y, without running generation, and any missing input yields
     * unavailable() instead of throwing.
     */
    public static BiomeValidity biomeValidityAt(
        Structure structure,
        PlacementRequest.StructureGenerationContext generationContext,
        ChunkPos chunk,
        int blockY
    ) {
        if (structure == null
            || generationContext == null
            || generationContext.biomeSource() == null
            || generationContext.randomState() == null
            || chunk == null) {
            return BiomeValidity.unavailable();
        }
        Holder<Biome> biome;
        try (SkyIslandDeepDarkBiomeProjector.Scope ignored =
                 SkyIslandDeepDarkBiomeProjector.activateForStructureGeneration(
                     generationContext.generator(),
                     generationContext.randomState(),
                     null,
                     structure
                 )) {
            // QuartPos.fromBlock divides by 4, so block Y 64 is sampled at quart 16.
            biome = generationContext.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(chunk.getMiddleBlockX()),
                QuartPos.fromBlock(blockY),
                QuartPos.fromBlock(chunk.getMiddleBlockZ()),
                generationContext.randomState().sampler()
            );
        }
        return new BiomeValidity(
            true,
            structure.biomes().contains(biome),
            biome.unwrapKey()
                .map(key -> key.location().toString())
                .orElse("unregistered")
        );
    }

    /**
     * This is the default GenerationInvoker, and it forwards every argument unchanged to
     * Structure.generate.
     */
    private static StructureStart generateStart(
        Structure structure,
        RegistryAccess registryAccess,
        SkyIslandChunkGenerator generator,
        BiomeSource biomeSource,
        RandomState randomState,
        StructureTemplateManager templateManager,
        long levelSeed,
        ChunkPos generationChunk,
        int references,
        ChunkAccess currentChunk,
        Predicate<Holder<Biome>> biomePredicate
    ) {
        return structure.generate(
            registryAccess,
            generator,
            biomeSource,
            randomState,
            templateManager,
            levelSeed,
            generationChunk,
            references,
            currentChunk,
            biomePredicate
        );
    }

    private static Predicate<Holder<Biome>>
    biomePredicate(
        ResourceLocation structureId,
        Structure structure,
        NativeDiagnostics diagnostics,
        boolean shipwrecksAllowedInAnyBiome
    ) {
        // For ANY-rule structures every biome is accepted but still counted, so a later invalid
        // start is classed INVALID_AFTER_BIOME_ACCEPTED once any check happened.
        if (StructureBiomeRules.allowsAnyBiome(structureId, shipwrecksAllowedInAnyBiome)) {
            return biome -> {
                diagnostics.recordBiome(true);
                return true;
            };
        }
        return biome -> {
            // A null structure rejects every biome instead of throwing.
            boolean valid = structure != null && structure.biomes().contains(biome);
            diagnostics.recordBiome(valid);
            return valid;
        };
    }

    static Predicate<Holder<Biome>>
    biomePredicateForTests(ResourceLocation structureId, Structure structure, boolean shipwrecksAllowedInAnyBiome) {
        return biomePredicate(structureId, structure, new NativeDiagnostics(), shipwrecksAllowedInAnyBiome);
    }

    /**
     * Any missing generator or settings means false, so shipwrecks keep their normal biome limits.
     */
    private static boolean shipwrecksAllowedInAnyBiome(
        PlacementRequest.StructureGenerationContext generationContext
    ) {
        if (generationContext == null || generationContext.generator() == null) {
            return false;
        }
        SkyIslandSettings settings = generationContext.generator().resolvedSkyIslandSettings();
        return settings != null && settings.advanced().shipwrecksAllowedInAnyBiome();
    }

    /**
     * NULL_START means the invoker returned null, and BUDGET_EXHAUSTED means the invoker was never
     * called.
     */
    public enum Outcome {
        VALID,
        INVALID,
        NULL_START,
        BUDGET_EXHAUSTED
    }

    @FunctionalInterface
    interface GenerationInvoker {
        StructureStart generate(
            Structure structure,
            RegistryAccess registryAccess,
            SkyIslandChunkGenerator generator,
            BiomeSource biomeSource,
            RandomState randomState,
            StructureTemplateManager templateManager,
            long levelSeed,
            ChunkPos generationChunk,
            int references,
            ChunkAccess currentChunk,
            Predicate<Holder<Biome>> biomePredicate
        );
    }

    /**
     * available is false only when biomeValidityAt lacked inputs, and in that case biomeId is the
     * literal unavailable.
     */
    public record BiomeValidity(boolean available, boolean valid, String biomeId) {
        private static BiomeValidity unavailable() {
            return new BiomeValidity(false, false, "unavailable");
        }
    }

    public enum NativeInvalidCause {
        NONE,
        NO_GENERATION_POINT_OR_HEIGHT_REJECTED,
        STRUCTURE_BIOME_REJECTED,
        INVALID_AFTER_BIOME_ACCEPTED
    }

    /**
     * The shorter constructors fill the cause, counts and query snapshot with NONE, zeros and
     * EMPTY.
     */
    public record GenerationAttempt(
        ChunkPos generationChunk,
        StructureStart structureStart,
        Outcome outcome,
        NativeInvalidCause nativeInvalidCause,
        int nativeBiomeChecks,
        int nativeBiomeRejections,
        StructureBiomeQueryDiagnostics.Snapshot nativeBiomeQueries
    ) {
        public GenerationAttempt(ChunkPos generationChunk, StructureStart structureStart, Outcome outcome) {
            this(generationChunk, structureStart, outcome, NativeInvalidCause.NONE, 0, 0,
                StructureBiomeQueryDiagnostics.Snapshot.EMPTY);
        }

        public GenerationAttempt(
            ChunkPos generationChunk,
            StructureStart structureStart,
            Outcome outcome,
            NativeInvalidCause nativeInvalidCause,
            int nativeBiomeChecks,
            int nativeBiomeRejections
        ) {
            this(generationChunk, structureStart, outcome, nativeInvalidCause, nativeBiomeChecks,
                nativeBiomeRejections, StructureBiomeQueryDiagnostics.Snapshot.EMPTY);
        }

        public boolean valid() {
            return outcome == Outcome.VALID;
        }

        /**
         * Lets callers use the start without a null check, since a NULL_START attempt yields
         * INVALID_START.
         */
        public StructureStart structureStartOrInvalid() {
            return structureStart == null ? StructureStart.INVALID_START : structureStart;
        }
    }

    private static final class NativeDiagnostics {
        private int biomeChecks;
        private int biomeRejections;

        private void recordBiome(boolean valid) {
            biomeChecks++;
            if (!valid) {
                biomeRejections++;
            }
        }

        /**
         * Rejections take priority, so one rejection out of five checks gives
         * STRUCTURE_BIOME_REJECTED. Zero checks means the predicate was never consulted, and
         * checks with no rejections give INVALID_AFTER_BIOME_ACCEPTED.
         */
        private NativeInvalidCause invalidCause() {
            if (biomeRejections > 0) {
                return NativeInvalidCause.STRUCTURE_BIOME_REJECTED;
            }
            return biomeChecks == 0
                ? NativeInvalidCause.NO_GENERATION_POINT_OR_HEIGHT_REJECTED
                : NativeInvalidCause.INVALID_AFTER_BIOME_ACCEPTED;
        }
    }
}
