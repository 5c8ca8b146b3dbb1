/*
 * Records diagnostics for each structure-placement attempt and turns them into JSON benchmark
 * reports, but only when a JVM system property switches it on. begin creates a mutable sample and
 * parks it in a thread-local slot. Every static hook then reads that slot and either overwrites or
 * adds to fields of the current thread's sample, and does nothing when no sample is active.
 * Attempt.finish freezes the sample into an immutable Sample, appends it to a shared list and
 * clears the slot, so hooks belong between begin and finish on the same thread. Named counters and
 * maxima live in separate concurrent maps outside any sample. report snapshots all of this into a
 * Report with summaries, and write or writeQuick serialize it with Gson.
 */
package org.lorrevia.sky_archipelago.worldgen.benchmark;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground.UndergroundSearchContext;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class StructureBenchmarkRecorder {

    /**
     * Read once when the class initializes: Boolean.getBoolean is true only when the system
     * property "skyarchipelago.structureBenchmark" equals "true", ignoring case. Setting the
     * property after the class has loaded has no effect, so it must be given at JVM start.
     */
    private static final boolean ENABLED = Boolean.getBoolean("skyarchipelago.structureBenchmark");
    /**
     * The attempt in progress on each thread, so deep call sites can report without being passed a
     * handle. begin sets it and Attempt.finish removes it. A second begin on the same thread
     * before finish replaces the slot, and the first attempt's finish then removes whatever sample
     * is active at that moment.
     */
    private static final ThreadLocal<MutableSample> ACTIVE = new ThreadLocal<>();
    /**
     * Finished samples from all threads. A copy-on-write list lets generation threads append while
     * report takes a consistent snapshot. In this class entries are only appended, so every report
     * includes every sample finished since startup.
     */
    private static final List<Sample> SAMPLES = new CopyOnWriteArrayList<>();
    /**
     * Run-wide named counters that do not belong to any sample. Written by increment and add, and
     * read in key order by report.
     */
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();
    /**
     * Run-wide running maxima by name, kept by cacheMaximum and reported as cacheMaxima.
     */
    private static final Map<String, AtomicLong> MAXIMA = new ConcurrentHashMap<>();

    private StructureBenchmarkRecorder() {}

    public static boolean enabled() {
        return ENABLED;
    }

    /**
     * When disabled, returns the shared inert Attempt and leaves the thread slot empty, so every
     * later hook on this thread stays a no-op. Otherwise it stamps the start time with
     * System.nanoTime, which finish subtracts to get the duration. chunk, structureId and category
     * are dereferenced only on the enabled path, so they must be non-null there.
     */
    public static Attempt begin(long seed, ChunkPos chunk, ResourceLocation structureId,
                                StructurePlacementCategory category) {
        if (!ENABLED) return Attempt.DISABLED;
        // The structure id is stored as its ResourceLocation string and the category as its enum
        // name. These strings are the grouping keys in the summaries, and undergroundAudit matches
        // on the id string.
        MutableSample sample = new MutableSample(seed, chunk.x, chunk.z, structureId.toString(),
                category.name(), System.nanoTime());
        ACTIVE.set(sample);
        return new Attempt(sample);
    }

    /**
     * Accumulates over the whole attempt instead of overwriting. For example, two generation calls
     * of 3 ms and 5 ms leave generationCalls at 2 and generationNanos at 8_000_000.
     */
    public static void generation(long nanos) {
        MutableSample sample = ACTIVE.get();
        if (sample != null) {
            sample.generationCalls++;
            sample.generationNanos += nanos;
        }
    }

    /**
     * All three values add to running totals, so repeated searches within one attempt sum their
     * work.
     */
    public static void hostSearch(int previews, int hosts, int offsets) {
        MutableSample sample = ACTIVE.get();
        if (sample != null) {
            sample.hostPreviews += previews;
            sample.hostsEvaluated += hosts;
            sample.siteOffsets += offsets;
        }
    }

    /**
     * Each call adds one fallback to the active attempt. There is no way to subtract.
     */
    public static void fallback() {
        MutableSample sample = ACTIVE.get();
        if (sample != null) sample.fallbacks++;
    }

    /**
     * Counts budget exhaustions per attempt; the summaries read this total as it stands.
     */
    public static void budgetExhaustion() {
        MutableSample sample = ACTIVE.get();
        if (sample != null) sample.budgetExhaustions++;
    }

    /**
     * Last call wins. The stored value replaces the finish outcome only when the attempt ends
     * rejected, and passing null removes any earlier override.
     */
    public static void outcome(String outcome) {
        MutableSample sample = ACTIVE.get();
        if (sample != null) sample.detailedOutcome = outcome;
    }

    /**
     * Overwrites all three fields and turns null into an empty string. The summaries compare and
     * search the reason with equals and contains, and an empty string makes those comparisons
     * simply fail to match.
     */
    public static void groundVillageRejection(String stage, String reason, String detail) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.groundVillageRejectionStage = stage == null ? "" : stage;
        sample.groundVillageRejectionReason = reason == null ? "" : reason;
        sample.groundVillageRejectionDetail = detail == null ? "" : detail;
    }

    /**
     * Every field is overwritten, not added, so when the ground search reports more than once only
     * the last call survives. String arguments that are null become empty strings. The two
     * candidate ranks stay at their -1 default until this method runs, which tells "never
     * reported" apart from rank 0.
     */
    public static void groundSourceSelection(int biomeProbeChunks,
                                             int preferredSourceChunks,
                                             int allowedSourceChunks,
                                             int rejectedSourceChunks,
                                             int relaxedFamilySourceChunks,
                                             boolean sourceBiomeExhausted,
                                             String selectedSourceChunk,
                                             String selectedSourceBiome,
                                             String selectedSourceRank,
                                             int selectedSourceCandidateRank,
                                             int selectedAnchorVariantRank,
                                             String sourceSelectionMode,
                                             String sourceSelectionStrictness,
                                             String selectedSourceStage,
                                             String exhaustedSourceStage,
                                             boolean relaxedFamilyUsed,
                                             boolean ringExpansionTriggered,
                                             int strictExactProbeChunks,
                                             int allowedExactProbeChunks,
                                             int relaxedFamilyProbeChunks,
                                             int ringExpandedProbeChunks,
                                             int nearRingProbeChunks,
                                             int ringExpansionEligibleHostCount,
                                             int ringExpansionRemainingProbeChunks,
                                             String ringExpansionSkipReason) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.biomeProbeChunks = biomeProbeChunks;
        sample.preferredSourceChunks = preferredSourceChunks;
        sample.allowedSourceChunks = allowedSourceChunks;
        sample.rejectedSourceChunks = rejectedSourceChunks;
        sample.relaxedFamilySourceChunks = relaxedFamilySourceChunks;
        sample.sourceBiomeExhausted = sourceBiomeExhausted;
        sample.selectedSourceChunk = selectedSourceChunk == null ? "" : selectedSourceChunk;
        sample.selectedSourceBiome = selectedSourceBiome == null ? "" : selectedSourceBiome;
        sample.selectedSourceRank = selectedSourceRank == null ? "" : selectedSourceRank;
        sample.selectedSourceCandidateRank = selectedSourceCandidateRank;
        sample.selectedAnchorVariantRank = selectedAnchorVariantRank;
        sample.sourceSelectionMode = sourceSelectionMode == null ? "" : sourceSelectionMode;
        sample.sourceSelectionStrictness = sourceSelectionStrictness == null ? "" : sourceSelectionStrictness;
        sample.selectedSourceStage = selectedSourceStage == null ? "" : selectedSourceStage;
        sample.exhaustedSourceStage = exhaustedSourceStage == null ? "" : exhaustedSourceStage;
        sample.relaxedFamilyUsed = relaxedFamilyUsed;
        sample.ringExpansionTriggered = ringExpansionTriggered;
        sample.strictExactProbeChunks = strictExactProbeChunks;
        sample.allowedExactProbeChunks = allowedExactProbeChunks;
        sample.relaxedFamilyProbeChunks = relaxedFamilyProbeChunks;
        sample.ringExpandedProbeChunks = ringExpandedProbeChunks;
        sample.nearRingProbeChunks = nearRingProbeChunks;
        sample.ringExpansionEligibleHostCount = ringExpansionEligibleHostCount;
        sample.ringExpansionRemainingProbeChunks = ringExpansionRemainingProbeChunks;
        sample.ringExpansionSkipReason = ringExpansionSkipReason == null ? "" : ringExpansionSkipReason;
    }

    /**
     * Overwrites the ground placement state of the active sample. The stage is stored by enum
     * name, and a null stage is recorded as "UNKNOWN". EfficiencySummary counts NO_HOST rejects by
     * comparing against this stored name.
     */
    public static void groundPlacementDiagnostics(GroundRejectStage stage, String reason,
                                                  int candidateHosts, int candidateSourceChunks,
                                                  int sourceChunksBiomeRejected, int sourceChunksNativeRejected,
                                                  int preAnchorAttempts, int requiredRadiusStart,
                                                  int requiredRadiusFinal, int selectedHostRadius,
                                                  int selectedHostStableTopScore,
                                                  int maxCandidateHostRadius,
                                                  int maxCandidateHostStableTopScore, boolean boundsFit,
                                                  boolean supportPlaneAvailable, double groundedSampleRatio,
                                                  int relaxationSteps) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        // Keeping the name rather than the enum lets the frozen Sample hold only strings and
        // primitives for JSON output.
        sample.groundRejectStage = stage == null ? GroundRejectStage.UNKNOWN.name() : stage.name();
        sample.groundRejectReason = reason == null ? "" : reason;
        sample.candidateHosts = candidateHosts;
        sample.candidateSourceChunks = candidateSourceChunks;
        sample.sourceChunksBiomeRejected = sourceChunksBiomeRejected;
        sample.sourceChunksNativeRejected = sourceChunksNativeRejected;
        sample.preAnchorAttempts = preAnchorAttempts;
        sample.requiredRadiusStart = requiredRadiusStart;
        sample.requiredRadiusFinal = requiredRadiusFinal;
        sample.selectedHostRadius = selectedHostRadius;
        sample.selectedHostStableTopScore = selectedHostStableTopScore;
        sample.maxCandidateHostRadius = maxCandidateHostRadius;
        sample.maxCandidateHostStableTopScore = maxCandidateHostStableTopScore;
        sample.boundsFit = boundsFit;
        sample.supportPlaneAvailable = supportPlaneAvailable;
        sample.groundedSampleRatio = groundedSampleRatio;
        sample.relaxationSteps = relaxationSteps;
    }

    /**
     * Unlike the quality and ground methods, every value is added to a running total, so callers
     * may report per site or per batch. For example, calls with 4 and then 6 evaluated offsets
     * leave defaultSiteOffsetsEvaluated at 10.
     */
    public static void defaultSurfaceDiagnostics(int defaultSiteOffsetsEvaluated,
                                                 int defaultNoHost,
                                                 int defaultHostSelected,
                                                 int defaultSiteRejectedOutsideRadius,
                                                 int defaultSiteRejectedMissingColumns,
                                                 int defaultSiteRejectedPoorGrounding,
                                                 int defaultSiteRejectedTopVariation,
                                                 int defaultBiomeRejected,
                                                 int defaultInvalidAnchoredStart,
                                                 int defaultCommitRejected,
                                                 int defaultFcfsRejected,
                                                 int defaultAccepted,
                                                 int defaultZeroAcceptHighCost) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.defaultSiteOffsetsEvaluated += defaultSiteOffsetsEvaluated;
        sample.defaultNoHost += defaultNoHost;
        sample.defaultHostSelected += defaultHostSelected;
        sample.defaultSiteRejectedOutsideRadius += defaultSiteRejectedOutsideRadius;
        sample.defaultSiteRejectedMissingColumns += defaultSiteRejectedMissingColumns;
        sample.defaultSiteRejectedPoorGrounding += defaultSiteRejectedPoorGrounding;
        sample.defaultSiteRejectedTopVariation += defaultSiteRejectedTopVariation;
        sample.defaultBiomeRejected += defaultBiomeRejected;
        sample.defaultInvalidAnchoredStart += defaultInvalidAnchoredStart;
        sample.defaultCommitRejected += defaultCommitRejected;
        sample.defaultFcfsRejected += defaultFcfsRejected;
        sample.defaultAccepted += defaultAccepted;
        sample.defaultZeroAcceptHighCost += defaultZeroAcceptHighCost;
    }

    /**
     * Adds each routing counter to the attempt's running totals. The resolved-village skip total
     * is summed again per group in EfficiencySummary.
     */
    public static void defaultSurfaceRoutingDiagnostics(int defaultAnchorFirstAttempted,
                                                        int defaultAnchorFirstRejectedMissingPolicy,
                                                        int defaultAnchorFirstRejectedNotEligible,
                                                        int defaultFellBackToNativeGeneration,
                                                        int defaultCategoryPromotedAfterSupportPlane,
                                                        int defaultAnchorFirstSkippedResolvedVillage) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.defaultAnchorFirstAttempted += defaultAnchorFirstAttempted;
        sample.defaultAnchorFirstRejectedMissingPolicy += defaultAnchorFirstRejectedMissingPolicy;
        sample.defaultAnchorFirstRejectedNotEligible += defaultAnchorFirstRejectedNotEligible;
        sample.defaultFellBackToNativeGeneration += defaultFellBackToNativeGeneration;
        sample.defaultCategoryPromotedAfterSupportPlane += defaultCategoryPromotedAfterSupportPlane;
        sample.defaultAnchorFirstSkippedResolvedVillage += defaultAnchorFirstSkippedResolvedVillage;
    }

    /**
     * Additive like the other routing counters. EfficiencySummary sums both fields across samples.
     */
    public static void villageRoutingDiagnostics(int villagePreAnchorRouted,
                                                 int villageRoutingMismatch) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.villagePreAnchorRouted += villagePreAnchorRouted;
        sample.villageRoutingMismatch += villageRoutingMismatch;
    }

    /**
     * Overwrites the routing fields. villageStructureType and villageJigsawStructure are also
     * written by villageNativeValidation, so whichever of the two runs later decides the stored
     * values.
     */
    public static void villageStructureRouting(String structureType,
                                               boolean jigsawStructure,
                                               String inferredCategory,
                                               String effectiveCategory,
                                               boolean nonJigsawDemotedToDefault) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.villageStructureType = structureType == null ? "" : structureType;
        sample.villageJigsawStructure = jigsawStructure;
        sample.villageInferredCategory = inferredCategory == null ? "" : inferredCategory;
        sample.villageEffectiveCategory = effectiveCategory == null ? "" : effectiveCategory;
        sample.villageNonJigsawDemotedToDefault = nonJigsawDemotedToDefault;
    }

    /**
     * Family and archetype are replaced only by a non-blank value, so a later call with null or
     * blank keeps the earlier selection. The six host counts always add.
     */
    public static void defaultSurfaceHostFamilyDiagnostics(String defaultSelectedHostFamily,
                                                   String defaultSelectedHostArchetype,
                                                   int defaultAnchorPlateauHostsSelected,
                                                   int defaultSatelliteHostsSelected,
                                                   int defaultClassicHostsSelected,
                                                   int defaultBowlCraterHostsSelected,
                                                   int defaultCrescentHostsSelected,
                                                   int defaultTerraceHostsSelected) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        if (defaultSelectedHostFamily != null && !defaultSelectedHostFamily.isBlank()) {
            sample.defaultSelectedHostFamily = defaultSelectedHostFamily;
        }
        if (defaultSelectedHostArchetype != null && !defaultSelectedHostArchetype.isBlank()) {
            sample.defaultSelectedHostArchetype = defaultSelectedHostArchetype;
        }
        sample.defaultAnchorPlateauHostsSelected += defaultAnchorPlateauHostsSelected;
        sample.defaultSatelliteHostsSelected += defaultSatelliteHostsSelected;
        sample.defaultClassicHostsSelected += defaultClassicHostsSelected;
        sample.defaultBowlCraterHostsSelected += defaultBowlCraterHostsSelected;
        sample.defaultCrescentHostsSelected += defaultCrescentHostsSelected;
        sample.defaultTerraceHostsSelected += defaultTerraceHostsSelected;
    }

    /**
     * Overwrites every quality field, so only the last reported evaluation is kept. The values go
     * into the sample's default-prefixed fields.
     */
    public static void defaultSurfaceQualityDiagnostics(int preScoredCandidates,
                                                int finalEvaluatedCandidates,
                                                double topCandidateScore,
                                                double selectedCandidateScore,
                                                double selectedSupportCoverage,
                                                double selectedGroundedRatio,
                                                int selectedTopVariation,
                                                int selectedEdgeClearance,
                                                int preScoreHardRejectedOutsideRadius,
                                                int preScoreHardRejectedMissingCenter,
                                                int preScoreSoftCandidates,
                                                int finalOverlapRejected,
                                                boolean expansionTriggered,
                                                boolean siteBudgetExhausted,
                                                int rejectedAfterPreScoreOutsideRadius,
                                                int rejectedAfterPreScorePoorGrounding,
                                                int rejectedAfterPreScoreTopVariation) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.defaultPreScoredCandidates = preScoredCandidates;
        sample.defaultFinalEvaluatedCandidates = finalEvaluatedCandidates;
        sample.defaultTopCandidateScore = topCandidateScore;
        sample.defaultSelectedCandidateScore = selectedCandidateScore;
        sample.defaultSelectedSupportCoverage = selectedSupportCoverage;
        sample.defaultSelectedGroundedRatio = selectedGroundedRatio;
        sample.defaultSelectedTopVariation = selectedTopVariation;
        sample.defaultSelectedEdgeClearance = selectedEdgeClearance;
        sample.defaultPreScoreHardRejectedOutsideRadius = preScoreHardRejectedOutsideRadius;
        sample.defaultPreScoreHardRejectedMissingCenter = preScoreHardRejectedMissingCenter;
        sample.defaultPreScoreSoftCandidates = preScoreSoftCandidates;
        sample.defaultFinalOverlapRejected = finalOverlapRejected;
        sample.defaultExpansionTriggered = expansionTriggered;
        sample.defaultSiteBudgetExhausted = siteBudgetExhausted;
        sample.defaultRejectedAfterPreScoreOutsideRadius = rejectedAfterPreScoreOutsideRadius;
        sample.defaultRejectedAfterPreScorePoorGrounding = rejectedAfterPreScorePoorGrounding;
        sample.defaultRejectedAfterPreScoreTopVariation = rejectedAfterPreScoreTopVariation;
    }

    /**
     * Ignored when the snapshot is null as well as when no attempt is active. Strategy and stop
     * reason are stored as given, so null is possible here. The summaries send a null or blank
     * strategy to UNCLASSIFIED.
     */
    public static void undergroundWork(String strategy, String stopReason,
                                       UndergroundSearchContext.Snapshot snapshot) {
        MutableSample sample = ACTIVE.get();
        if (sample == null || snapshot == null) {
            return;
        }
        sample.undergroundStrategy = strategy;
        sample.undergroundStopReason = stopReason;
        sample.undergroundCandidates = snapshot.work().candidates();
        sample.undergroundSlices = snapshot.work().slices();
        sample.undergroundTerrainSamples = snapshot.work().terrainSamples();
        sample.undergroundDescriptorSamples = snapshot.work().descriptorSamples();
        sample.undergroundSupportChecks = snapshot.work().supportChecks();
        // The exhausted limits are kept as one comma-joined string; when nothing was exhausted the
        // string is empty.
        sample.undergroundExhaustedLimits = String.join(",", snapshot.work().exhaustedLimits());
        sample.undergroundColumnCacheHits = snapshot.columnHits();
        sample.undergroundColumnCacheMisses = snapshot.columnMisses();
        sample.undergroundDescriptorCacheHits = snapshot.descriptorHits();
        sample.undergroundDescriptorCacheMisses = snapshot.descriptorMisses();
        sample.undergroundCacheMaximum = snapshot.maximumSize();
    }

    /**
     * Overwrites the island search figures with the latest call's values; nothing accumulates.
     */
    public static void undergroundIslandDiagnostics(int hostsAttempted,
                                                    int sitesTried,
                                                    int biomeProbes,
                                                    int nativeAttempts,
                                                    double bestCoverage) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.undergroundIslandHostsAttempted = hostsAttempted;
        sample.undergroundIslandSitesTried = sitesTried;
        sample.undergroundIslandBiomeProbes = biomeProbes;
        sample.undergroundIslandNativeAttempts = nativeAttempts;
        sample.undergroundIslandBestCoverage = bestCoverage;
    }

    /**
     * Sums time per phase name, so a phase entered twice for 2 ms and 3 ms reports 5 ms. The map
     * is a TreeMap, so a null phase name throws NullPointerException.
     */
    public static void phase(String phase, long nanos) {
        MutableSample sample = ACTIVE.get();
        if (sample != null) {
            sample.phaseNanos.merge(phase, nanos, Long::sum);
        }
    }

    /**
     * Overwrites the jigsaw limits of the active sample with the latest values.
     */
    public static void jigsawMetadata(int maxDistanceFromCenter, int maxDepth) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.jigsawMaxDistanceFromCenter = maxDistanceFromCenter;
        sample.jigsawMaxDepth = maxDepth;
    }

    /**
     * Stores the chunk coordinates separately from the block position of the starter.
     * generationChunk must be non-null whenever an attempt is active.
     */
    public static void jigsawStarter(ChunkPos generationChunk, int x, int y, int z) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.jigsawGenerationChunkX = generationChunk.x;
        sample.jigsawGenerationChunkZ = generationChunk.z;
        sample.jigsawStarterX = x;
        sample.jigsawStarterY = y;
        sample.jigsawStarterZ = z;
    }

    /**
     * Overwrites the native validity fields. The strings are stored as given, without the
     * null-to-empty replacement the village methods use, so null can reach the frozen Sample.
     */
    public static void jigsawNativeValidity(boolean originalStartValid,
                                            String selectedOutcome,
                                            String sourceBiome,
                                            boolean sourceBiomeValid,
                                            String selectedBiome,
                                            boolean selectedBiomeValid,
                                            String invalidCause,
                                            int nativeBiomeChecks,
                                            int nativeBiomeRejections) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.jigsawOriginalStartValid = originalStartValid;
        sample.jigsawSelectedNativeOutcome = selectedOutcome;
        sample.jigsawSourceBiome = sourceBiome;
        sample.jigsawSourceBiomeValid = sourceBiomeValid;
        sample.jigsawSelectedBiome = selectedBiome;
        sample.jigsawSelectedBiomeValid = selectedBiomeValid;
        sample.jigsawNativeInvalidCause = invalidCause;
        sample.jigsawNativeBiomeChecks = nativeBiomeChecks;
        sample.jigsawNativeBiomeRejections = nativeBiomeRejections;
    }

    /**
     * Overwrites the native source record. The chunk is stored as ChunkPos.toString and null
     * strings become empty. The type and jigsaw flag are shared with villageStructureRouting.
     */
    public static void villageNativeValidation(String structureType,
                                               boolean jigsawStructure,
                                               ChunkPos nativeSourceChunk,
                                               String initialNativeOutcome,
                                               boolean initialNativeStartValid,
                                               String initialNativeInvalidCause,
                                               int initialNativeBiomeChecks,
                                               int initialNativeBiomeRejections,
                                               int nativeSourceBlockX,
                                               int nativeSourceBlockZ,
                                               int nativeSourceSampleY,
                                               String nativeSourceBiome,
                                               String nativeSourceValidationResult,
                                               boolean structureBiomePredicateMatched) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.villageStructureType = structureType == null ? "" : structureType;
        sample.villageJigsawStructure = jigsawStructure;
        sample.villageNativeSourceChunk = nativeSourceChunk == null ? "" : nativeSourceChunk.toString();
        sample.villageInitialNativeOutcome = initialNativeOutcome == null ? "" : initialNativeOutcome;
        sample.villageInitialNativeStartValid = initialNativeStartValid;
        sample.villageInitialNativeInvalidCause = initialNativeInvalidCause == null ? "" : initialNativeInvalidCause;
        sample.villageInitialNativeBiomeChecks = initialNativeBiomeChecks;
        sample.villageInitialNativeBiomeRejections = initialNativeBiomeRejections;
        sample.villageNativeSourceBlockX = nativeSourceBlockX;
        sample.villageNativeSourceBlockZ = nativeSourceBlockZ;
        sample.villageNativeSourceSampleY = nativeSourceSampleY;
        sample.villageNativeSourceBiome = nativeSourceBiome == null ? "" : nativeSourceBiome;
        sample.villageNativeSourceValidationResult = nativeSourceValidationResult == null ? ""
                : nativeSourceValidationResult;
        sample.villageStructureBiomePredicateMatched = structureBiomePredicateMatched;
    }

    /**
     * Appends one entry per call, so the list keeps attempt order and can hold several entries for
     * the same target chunk. The target chunk is kept as its toString form, which is the key
     * villageCandidateFinalization matches on.
     */
    public static void villageCandidateAttempt(int attemptIndex,
                                               int hostRank,
                                               int targetRank,
                                               String targetStage,
                                               ChunkPos targetChunk,
                                               int hostX,
                                               int hostY,
                                               int hostZ,
                                               int hostUsableRadius,
                                               String generationOutcome,
                                               String generationInvalidCause,
                                               int generationBiomeChecks,
                                               int generationBiomeRejections,
                                               boolean startValid,
                                               int generatedPieces,
                                               int centerPieces,
                                               int buildingPieces,
                                               boolean nucleusFitsHost,
                                               String rejectionReason) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.villageCandidates.add(new MutableVillageCandidateDiagnostic(
                attemptIndex,
                hostRank,
                targetRank,
                targetStage == null ? "" : targetStage,
                targetChunk == null ? "" : targetChunk.toString(),
                hostX,
                hostY,
                hostZ,
                hostUsableRadius,
                generationOutcome == null ? "" : generationOutcome,
                generationInvalidCause == null ? "" : generationInvalidCause,
                generationBiomeChecks,
                generationBiomeRejections,
                startValid,
                generatedPieces,
                centerPieces,
                buildingPieces,
                nucleusFitsHost,
                rejectionReason == null ? "" : rejectionReason));
    }

    /**
     * Attaches finalization results to an earlier candidate that has the same target chunk string.
     * If no candidate matches, or targetChunk is null, nothing is recorded.
     */
    public static void villageCandidateFinalization(ChunkPos targetChunk,
                                                    String phase,
                                                    String terrainResult,
                                                    String trimResult,
                                                    int originalPieces,
                                                    int retainedPieces,
                                                    int removedPieces,
                                                    String finalRejectionReason) {
        MutableSample sample = ACTIVE.get();
        if (sample == null || targetChunk == null) {
            return;
        }
        String target = targetChunk.toString();
        // Scanning from the newest entry backwards and returning on the first match updates only
        // the most recent attempt for that chunk. Older retries of the same chunk keep their empty
        // finalization fields.
        for (int i = sample.villageCandidates.size() - 1; i >= 0; i--) {
            MutableVillageCandidateDiagnostic candidate = sample.villageCandidates.get(i);
            if (!candidate.targetChunk.equals(target)) {
                continue;
            }
            candidate.finalizationPhase = phase == null ? "" : phase;
            candidate.terrainResult = terrainResult == null ? "" : terrainResult;
            candidate.trimResult = trimResult == null ? "" : trimResult;
            candidate.originalPieces = originalPieces;
            candidate.retainedPieces = retainedPieces;
            candidate.removedPieces = removedPieces;
            candidate.finalRejectionReason = finalRejectionReason == null ? "" : finalRejectionReason;
            return;
        }
    }

    /**
     * Overwrites the coverage figures. The bounds are kept as BoundingBox.toString, and null
     * becomes an empty string.
     */
    public static void jigsawCoverage(int samples, int covered, double ratio, boolean entryContained,
                                      boolean budgetExhausted, int pieces, BoundingBox bounds) {
        MutableSample sample = ACTIVE.get();
        if (sample == null) {
            return;
        }
        sample.jigsawCoverageSamples = samples;
        sample.jigsawCoveredSamples = covered;
        sample.jigsawCoverageRatio = ratio;
        sample.jigsawEntryContained = entryContained;
        sample.jigsawCoverageBudgetExhausted = budgetExhausted;
        sample.jigsawPieceCount = pieces;
        sample.jigsawBounds = bounds == null ? "" : bounds.toString();
    }

    /**
     * The sample is updated only when the active attempt has the same structure id string and
     * chunk coordinates, so audits of other structures cannot change it. The two global counters
     * are bumped whether or not a sample matched, as long as recording is enabled.
     */
    public static void undergroundAudit(ResourceLocation id, ChunkPos chunk, double exposedRatio,
                                        boolean fullyDetached) {
        MutableSample sample = ACTIVE.get();
        if (sample != null && sample.structureId.equals(id.toString())
                && sample.chunkX == chunk.x && sample.chunkZ == chunk.z) {
            sample.exposedRatio = exposedRatio;
            sample.fullyDetached = fullyDetached;
        }
        if (fullyDetached) {
            increment("fullyDetachedAccepted");
        }
        // The threshold is inclusive, so an exposed ratio of exactly 0.5 counts and 0.49 does not.
        if (exposedRatio >= 0.5) {
            increment("highExposureAccepted");
        }
    }

    /**
     * Feeds only global counters: one readiness event plus running totals of applied starts and
     * references.
     */
    public static void nativeReferenceReady(int starts, int references) {
        if (!ENABLED) return;
        increment("nativeReferenceReady");
        add("nativeReferenceStartsApplied", starts);
        add("nativeReferenceReferencesApplied", references);
    }

    /**
     * accumulateAndGet with Math::max keeps the largest size ever seen for the name. For example,
     * reports of 10 and then 7 leave 10.
     */
    public static void cacheMaximum(String name, long size) {
        if (!ENABLED) {
            return;
        }
        MAXIMA.computeIfAbsent(name, ignored -> new AtomicLong())
                .accumulateAndGet(size, Math::max);
    }

    /**
     * computeIfAbsent creates the counter at zero on first use, so no name has to be registered
     * beforehand.
     */
    public static void increment(String name) {
        if (ENABLED) COUNTERS.computeIfAbsent(name, ignored -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Adds a value to a named counter. Negative values subtract, and a new name starts at zero.
     */
    public static void add(String name, long value) {
        if (ENABLED) COUNTERS.computeIfAbsent(name, ignored -> new AtomicLong()).addAndGet(value);
    }

    /**
     * Nothing is cleared, so calling this twice returns the same samples again plus any finished
     * in between. Counters and maxima are read entry by entry, so updates racing with the read may
     * or may not be included. The schema version is fixed at "10", and generatedAt is the current
     * Instant in ISO-8601 form.
     */
    public static Report report(String profile, long seed, List<Target> targets,
                                Map<String, String> runtime) {
        // List.copyOf gives an immutable snapshot, so samples finished after this point do not
        // change the report being built.
        List<Sample> samples = List.copyOf(SAMPLES);
        Map<String, Long> counters = new LinkedHashMap<>();
        // Copying into a LinkedHashMap in sorted key order makes the counters appear
        // alphabetically in the JSON.
        COUNTERS.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> counters.put(entry.getKey(), entry.getValue().get()));
        Map<String, Long> maxima = new LinkedHashMap<>();
        MAXIMA.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> maxima.put(entry.getKey(), entry.getValue().get()));
        return new Report("10", profile, seed, Instant.now().toString(), runtime, targets,
                samples, Summary.from(samples, counters, maxima));
    }

    /**
     * Creates any missing parent directories, then writes pretty-printed JSON. Files.writeString
     * with no options creates the file or truncates an existing one.
     */
    public static void write(Path output, Report report) throws IOException {
        Files.createDirectories(output.toAbsolutePath().getParent());
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Files.writeString(output, gson.toJson(report));
    }

    /**
     * Same file handling as write, but serializes the condensed QuickReport, which leaves out the
     * full sample list.
     */
    public static void writeQuick(Path output, Report report) throws IOException {
        Files.createDirectories(output.toAbsolutePath().getParent());
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Files.writeString(output, gson.toJson(QuickReport.from(report)));
    }

    /**
     * Handle returned by begin. Because it is AutoCloseable, a try-with-resources block that exits
     * without an explicit finish records the attempt as rejected with outcome "exception". After
     * an explicit finish, close does nothing because of the finished flag.
     */
    public record Attempt(MutableSample sample) implements AutoCloseable {
        /**
         * Shared inert handle: with a null sample, finish and close return at once and record
         * nothing.
         */
        private static final Attempt DISABLED = new Attempt(null);
        public void finish(boolean accepted, String outcome) {
            // Makes finish idempotent. Only the first call records, so finishing explicitly and
            // then closing yields one sample, not two.
            if (sample == null || sample.finished) return;
            sample.finished = true;
            // Duration is measured from begin to this moment, including any time spent between
            // hooks.
            SAMPLES.add(sample.freeze(accepted, outcome, System.nanoTime() - sample.startedNanos));
            // Clears the thread slot so later hooks on this thread stop writing to a sample that
            // has already been frozen.
            ACTIVE.remove();
        }
        /**
         * The outcome passed is "exception", but freeze shows any outcome set earlier through
         * outcome(), because this finish always counts as rejected.
         */
        @Override public void close() { finish(false, "exception"); }
    }

    /**
     * Passed through to the report unchanged. This class never reads its fields.
     */
    public record Target(long seed, String structureSet, String category, int chunkX, int chunkZ) {}
     /**
      * Immutable snapshot of one attempt, built by MutableSample.freeze and serialized as one
      * entry of Report.samples. The canonical constructor takes every field in the order declared
      * here; the two shorter constructors below fill the rest with neutral values.
      */
     public record Sample(
         long seed, int chunkX, int chunkZ, String structureId, String category,
         boolean accepted, String outcome, long durationNanos, long generationNanos,
         int generationCalls, int hostPreviews, int hostsEvaluated, int siteOffsets,
         int fallbacks, int budgetExhaustions, double exposedRatio, boolean fullyDetached,
         String undergroundStrategy, String undergroundStopReason,
         int undergroundCandidates, int undergroundSlices, int undergroundTerrainSamples,
         int undergroundDescriptorSamples, int undergroundSupportChecks,
         String undergroundExhaustedLimits, int undergroundColumnCacheHits,
         int undergroundColumnCacheMisses, int undergroundDescriptorCacheHits,
         int undergroundDescriptorCacheMisses, int undergroundCacheMaximum,
         int undergroundIslandHostsAttempted, int undergroundIslandSitesTried,
         int undergroundIslandBiomeProbes, int undergroundIslandNativeAttempts,
         double undergroundIslandBestCoverage,
         Map<String, Long> phaseNanos,
         int jigsawMaxDistanceFromCenter, int jigsawMaxDepth,
         int jigsawGenerationChunkX, int jigsawGenerationChunkZ,
         int jigsawStarterX, int jigsawStarterY, int jigsawStarterZ,
         int jigsawCoverageSamples, int jigsawCoveredSamples, double jigsawCoverageRatio,
         boolean jigsawEntryContained,
         boolean jigsawCoverageBudgetExhausted, int jigsawPieceCount, String jigsawBounds,
         boolean jigsawOriginalStartValid, String jigsawSelectedNativeOutcome,
         String jigsawSourceBiome, boolean jigsawSourceBiomeValid,
         String jigsawSelectedBiome, boolean jigsawSelectedBiomeValid,
         String jigsawNativeInvalidCause, int jigsawNativeBiomeChecks,
         int jigsawNativeBiomeRejections,
         String villageStructureType, boolean villageJigsawStructure,
         String villageNativeSourceChunk, String villageInitialNativeOutcome,
         boolean villageInitialNativeStartValid, String villageInitialNativeInvalidCause,
         int villageInitialNativeBiomeChecks, int villageInitialNativeBiomeRejections,
         int villageNativeSourceBlockX, int villageNativeSourceBlockZ,
         int villageNativeSourceSampleY, String villageNativeSourceBiome,
         String villageNativeSourceValidationResult, boolean villageStructureBiomePredicateMatched,
         String villageInferredCategory, String villageEffectiveCategory,
         boolean villageNonJigsawDemotedToDefault,
         List<VillageCandidateDiagnostic> villageCandidates,
         String groundVillageRejectionStage, String groundVillageRejectionReason,
         String groundVillageRejectionDetail,
         String groundRejectStage, String groundRejectReason,
         int biomeProbeChunks, int preferredSourceChunks,
         int allowedSourceChunks, int rejectedSourceChunks,
         int relaxedFamilySourceChunks, boolean sourceBiomeExhausted,
         String selectedSourceChunk, String selectedSourceBiome,
         String selectedSourceRank, int selectedSourceCandidateRank,
         int selectedAnchorVariantRank,
         String sourceSelectionMode, String sourceSelectionStrictness,
         String selectedSourceStage, String exhaustedSourceStage,
         boolean relaxedFamilyUsed,
         boolean ringExpansionTriggered,
         int strictExactProbeChunks, int allowedExactProbeChunks,
         int relaxedFamilyProbeChunks, int ringExpandedProbeChunks,
         int nearRingProbeChunks,
         int ringExpansionEligibleHostCount,
         int ringExpansionRemainingProbeChunks,
         String ringExpansionSkipReason,
         int candidateHosts, int candidateSourceChunks,
         int sourceChunksBiomeRejected, int sourceChunksNativeRejected,
         int preAnchorAttempts,
         int requiredRadiusStart, int requiredRadiusFinal,
         int selectedHostRadius, int selectedHostStableTopScore,
         int maxCandidateHostRadius, int maxCandidateHostStableTopScore,
         boolean boundsFit, boolean supportPlaneAvailable,
         double groundedSampleRatio, int relaxationSteps,
         int defaultSiteOffsetsEvaluated,
         int defaultNoHost,
         int defaultHostSelected,
         int defaultSiteRejectedOutsideRadius,
         int defaultSiteRejectedMissingColumns,
         int defaultSiteRejectedPoorGrounding,
         int defaultSiteRejectedTopVariation,
         int defaultBiomeRejected,
         int defaultInvalidAnchoredStart,
         int defaultCommitRejected,
         int defaultFcfsRejected,
         int defaultAccepted,
         int defaultZeroAcceptHighCost,
         int defaultAnchorFirstAttempted,
         int defaultAnchorFirstRejectedMissingPolicy,
         int defaultAnchorFirstRejectedNotEligible,
         int defaultFellBackToNativeGeneration,
         int defaultCategoryPromotedAfterSupportPlane,
         int defaultAnchorFirstSkippedResolvedVillage,
         int villagePreAnchorRouted,
         int villageRoutingMismatch,
         String defaultSelectedHostFamily,
         String defaultSelectedHostArchetype,
         int defaultAnchorPlateauHostsSelected,
         int defaultSatelliteHostsSelected,
         int defaultClassicHostsSelected,
         int defaultBowlCraterHostsSelected,
         int defaultCrescentHostsSelected,
         int defaultTerraceHostsSelected,
         int defaultPreScoredCandidates,
         int defaultFinalEvaluatedCandidates,
         double defaultTopCandidateScore,
         double defaultSelectedCandidateScore,
         double defaultSelectedSupportCoverage,
         double defaultSelectedGroundedRatio,
         int defaultSelectedTopVariation,
         int defaultSelectedEdgeClearance,
         int defaultPreScoreHardRejectedOutsideRadius,
         int defaultPreScoreHardRejectedMissingCenter,
         int defaultPreScoreSoftCandidates,
         int defaultFinalOverlapRejected,
         boolean defaultExpansionTriggered,
         boolean defaultSiteBudgetExhausted,
         int defaultRejectedAfterPreScoreOutsideRadius,
         int defaultRejectedAfterPreScorePoorGrounding,
         int defaultRejectedAfterPreScoreTopVariation
     ) {
        // Short form for callers that only have the basic timing and search figures. It delegates
        // to the next constructor with empty strings, zeros, false and an empty phase map, and
        // that constructor supplies the remaining defaults.
        public Sample(long seed, int chunkX, int chunkZ, String structureId, String category,
                      boolean accepted, String outcome, long durationNanos, long generationNanos,
                      int generationCalls, int hostPreviews, int hostsEvaluated, int siteOffsets,
                      int fallbacks, int budgetExhaustions, double exposedRatio,
                      boolean fullyDetached) {
            this(seed, chunkX, chunkZ, structureId, category, accepted, outcome, durationNanos,
                    generationNanos, generationCalls, hostPreviews, hostsEvaluated, siteOffsets,
                    fallbacks, budgetExhaustions, exposedRatio, fullyDetached,
                    "", "", 0, 0, 0, 0, 0, "", 0, 0, 0, 0, 0, Map.of(), 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0.0, false, false, 0, "");
        }
        // Fills every field after the jigsaw coverage block with neutral values: false, empty
        // strings, zeros, an empty candidate list, and -1 for the two source candidate ranks. The
        // -1 values match MutableSample's defaults, so samples built here read the same as live
        // samples that never reported a source selection.
        public Sample(long seed, int chunkX, int chunkZ, String structureId, String category,
                      boolean accepted, String outcome, long durationNanos, long generationNanos,
                      int generationCalls, int hostPreviews, int hostsEvaluated, int siteOffsets,
                      int fallbacks, int budgetExhaustions, double exposedRatio,
                      boolean fullyDetached,
                      String undergroundStrategy, String undergroundStopReason,
                      int undergroundCandidates, int undergroundSlices,
                      int undergroundTerrainSamples, int undergroundDescriptorSamples,
                      int undergroundSupportChecks, String undergroundExhaustedLimits,
                      int undergroundColumnCacheHits, int undergroundColumnCacheMisses,
                      int undergroundDescriptorCacheHits, int undergroundDescriptorCacheMisses,
                      int undergroundCacheMaximum, Map<String, Long> phaseNanos,
                      int jigsawMaxDistanceFromCenter, int jigsawMaxDepth,
                      int jigsawGenerationChunkX, int jigsawGenerationChunkZ,
                      int jigsawStarterX, int jigsawStarterY, int jigsawStarterZ,
                      int jigsawCoverageSamples, int jigsawCoveredSamples,
                      double jigsawCoverageRatio,
                      boolean jigsawEntryContained, boolean jigsawCoverageBudgetExhausted,
                      int jigsawPieceCount, String jigsawBounds) {
            this(seed, chunkX, chunkZ, structureId, category, accepted, outcome, durationNanos,
                    generationNanos, generationCalls, hostPreviews, hostsEvaluated, siteOffsets,
                    fallbacks, budgetExhaustions, exposedRatio, fullyDetached,
                    undergroundStrategy, undergroundStopReason, undergroundCandidates,
                    undergroundSlices, undergroundTerrainSamples, undergroundDescriptorSamples,
                    undergroundSupportChecks, undergroundExhaustedLimits,
                    undergroundColumnCacheHits, undergroundColumnCacheMisses,
                    undergroundDescriptorCacheHits, undergroundDescriptorCacheMisses,
                    undergroundCacheMaximum, 0, 0, 0, 0, 0.0, phaseNanos,
                    jigsawMaxDistanceFromCenter, jigsawMaxDepth,
                    jigsawGenerationChunkX, jigsawGenerationChunkZ, jigsawStarterX,
                    jigsawStarterY, jigsawStarterZ,
                    jigsawCoverageSamples, jigsawCoveredSamples, jigsawCoverageRatio,
                    jigsawEntryContained, jigsawCoverageBudgetExhausted, jigsawPieceCount,
                    jigsawBounds, false, "", "", false, "", false, "", 0, 0, "", false, "",
                    "", false, "", 0, 0, 0, 0, 0, "", "", false, "", "", false, List.of(),
                    "", "", "", "", "", 0, 0, 0, 0, 0, false,
                    "", "", "", -1, -1, "", "", "", "",
                    false, false, 0, 0, 0, 0, 0, 0, 0, "",
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, 0.0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "",
                    0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0, 0, 0, 0, 0, 0, 0, false,
                    false, 0, 0, 0);
        }
    }

    /**
     * Ground rejection stages. Samples store them only by name, UNKNOWN stands in for a null
     * stage, and EfficiencySummary compares against NO_HOST's name.
     */
    public enum GroundRejectStage {
        NATIVE_START,
        SOURCE_BIOME,
        NO_HOST,
        PRE_ANCHOR_FAILURE,
        HOST_RADIUS,
        HOST_STABLE_TOP,
        NO_SOURCE_CHUNK,
        BOUNDS_FIT,
        SUPPORT_PLANE,
        COLLISION,
        EMPTY_AFTER_TRIM,
        RESERVATION_CONFLICT,
        COMMIT,
        UNKNOWN
    }

        /**
         * Frozen form of one village candidate attempt, built by
         * MutableVillageCandidateDiagnostic.freeze. The finalization fields stay empty or zero for
         * candidates that villageCandidateFinalization never matched.
         */
        public record VillageCandidateDiagnostic(
            int attemptIndex,
            int hostRank,
            int targetRank,
            String targetStage,
            String targetChunk,
            int hostX,
            int hostY,
            int hostZ,
            int hostUsableRadius,
            String generationOutcome,
            String generationInvalidCause,
            int generationBiomeChecks,
            int generationBiomeRejections,
            boolean startValid,
            int generatedPieces,
            int centerPieces,
            int buildingPieces,
            boolean nucleusFitsHost,
            String rejectionReason,
            String finalizationPhase,
            String terrainResult,
            String trimResult,
            int originalPieces,
            int retainedPieces,
            int removedPieces,
            String finalRejectionReason
        ) {}

    /**
     * Duration statistics in milliseconds, computed from raw nanosecond durations with the
     * nearest-rank percentile method.
     */
    public record Distribution(int count, double p50Ms, double p95Ms, double p99Ms, double maxMs) {
        /**
         * An empty list gives all zeros instead of throwing. Otherwise the list is sorted
         * ascending once and reused for every percentile, and the maximum is the last element.
         */
        static Distribution of(List<Long> nanos) {
            if (nanos.isEmpty()) return new Distribution(0, 0, 0, 0, 0);
            List<Long> sorted = nanos.stream().sorted().toList();
            return new Distribution(sorted.size(), ms(percentile(sorted, 0.50)),
                    ms(percentile(sorted, 0.95)), ms(percentile(sorted, 0.99)), ms(sorted.getLast()));
        }

        private static long percentile(List<Long> sorted, double percentile) {
            // Nearest rank: with n values and fraction p, the index is ceil(n*p)-1. For n=10,
            // p=0.95 gives index 9 (the maximum) and p=0.50 gives index 4. For n=1 every
            // percentile is index 0.
            int index = Math.max(0, (int) Math.ceil(sorted.size() * percentile) - 1);
            // The upper clamp keeps the index inside the list even if the product rounds up past
            // n.
            return sorted.get(Math.min(index, sorted.size() - 1));
        }

        private static double ms(long nanos) {
            // Divides by a double, so fractions survive: 2_500_000 ns becomes 2.5 ms.
            return nanos / 1_000_000.0;
        }
    }

    /**
     * Run-wide aggregate computed from all samples. The underground maps include only samples
     * whose category string is "UNDERGROUND".
     */
    public record Summary(
            int opportunities,
            int accepted,
            int rejected,
            Distribution allDurations,
            Distribution acceptedDurations,
            Distribution rejectedDurations,
            Map<String, Integer> acceptedByCategory,
            Map<String, Long> counters,
            Map<String, Long> cacheMaxima,
            Map<String, EfficiencySummary> efficiencyByCategory,
            Map<String, EfficiencySummary> efficiencyByStructure,
            Map<String, List<String>> badActorGroups,
            Map<String, Distribution> undergroundDurationsByStructure,
            Map<String, Integer> undergroundAcceptedByStructure,
            Map<String, Distribution> undergroundDurationsByOutcome,
            Map<String, Distribution> undergroundDurationsByStrategy,
            Map<String, Integer> undergroundAcceptedByStrategy
    ) {
        /**
         * Compact form that leaves the efficiency, bad-actor and underground groupings as empty
         * maps.
         */
        public Summary(
                int opportunities,
                int accepted,
                int rejected,
                Distribution allDurations,
                Distribution acceptedDurations,
                Distribution rejectedDurations,
                Map<String, Integer> acceptedByCategory,
                Map<String, Long> counters,
                Map<String, Long> cacheMaxima
        ) {
            this(opportunities, accepted, rejected, allDurations, acceptedDurations, rejectedDurations,
                    acceptedByCategory, counters, cacheMaxima, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(),
                    Map.of(), Map.of(), Map.of());
        }

        /**
         * Builds every part of the summary from the same snapshot, so totals, distributions and
         * groupings agree with one another.
         */
        static Summary from(List<Sample> samples, Map<String, Long> counters, Map<String, Long> maxima) {
            Map<String, Integer> acceptedByCategory = new LinkedHashMap<>();
            // Sorting the categories before merging makes the LinkedHashMap iterate
            // alphabetically. For example, accepted categories B, A, B produce {A=1, B=2}.
            samples.stream().filter(Sample::accepted).map(Sample::category).sorted()
                    .forEach(category -> acceptedByCategory.merge(category, 1, Integer::sum));
            int accepted = (int) samples.stream().filter(Sample::accepted).count();
            // Each sample is one opportunity, and rejected is the remainder, so accepted plus
            // rejected always equals the sample count.
            return new Summary(samples.size(), accepted, samples.size() - accepted,
                    Distribution.of(samples.stream().map(Sample::durationNanos).toList()),
                    Distribution.of(samples.stream().filter(Sample::accepted)
                            .map(Sample::durationNanos).toList()),
                    Distribution.of(samples.stream().filter(sample -> !sample.accepted())
                            .map(Sample::durationNanos).toList()),
                    acceptedByCategory, counters, maxima,
                    efficiencySummaries(samples, Sample::category),
                    efficiencySummaries(samples, Sample::structureId),
                    badActorGroups(samples),
                    groupedUndergroundDurations(samples, Sample::structureId),
                    acceptedUndergroundByStructure(samples),
                    groupedUndergroundDurations(samples, Sample::outcome),
                    groupedUndergroundDurations(samples, Sample::undergroundStrategy),
                    acceptedUndergroundByStrategy(samples));
        }

        /**
         * Groups the samples by the classifier's key and summarizes each group. A null or blank
         * key becomes UNCLASSIFIED. The TreeMap sorts the keys, and the LinkedHashMap keeps that
         * order in the result.
         */
        private static Map<String, EfficiencySummary> efficiencySummaries(List<Sample> samples,
                                                                          Function<Sample, String> classifier) {
            Map<String, List<Sample>> grouped = new TreeMap<>();
            for (Sample sample : samples) {
                String key = classifier.apply(sample);
                if (key == null || key.isBlank()) {
                    key = "UNCLASSIFIED";
                }
                grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(sample);
            }
            Map<String, EfficiencySummary> result = new LinkedHashMap<>();
            grouped.forEach((key, groupedSamples) -> result.put(key, EfficiencySummary.of(groupedSamples)));
            return result;
        }

        /**
         * Sorts each structure id into at most one of four groups, using 25 ms average duration
         * and 10% acceptance as the cut-offs. For example, 20 attempts with 1 accepted (5%)
         * averaging 30 ms land in low_accept_high_cost. A structure under 10% acceptance averaging
         * below 25 ms lands in no group.
         */
        private static Map<String, List<String>> badActorGroups(List<Sample> samples) {
            Map<String, EfficiencySummary> byStructure = efficiencySummaries(samples, Sample::structureId);
            Map<String, List<String>> groups = new LinkedHashMap<>();
            groups.put("zero_accept_high_cost", new ArrayList<>());
            groups.put("low_accept_high_cost", new ArrayList<>());
            groups.put("high_accept_high_cost", new ArrayList<>());
            groups.put("high_accept_low_cost", new ArrayList<>());
            byStructure.forEach((structureId, summary) -> {
                if (summary.attempts() <= 0) {
                    return;
                }
                // Checked first so that structures with no acceptances and a high cost go here and
                // not into the low-acceptance group.
                if (summary.accepted() == 0 && summary.avgDurationMs() >= 25.0) {
                    groups.get("zero_accept_high_cost").add(structureId);
                } else if (summary.acceptanceRate() < 0.10 && summary.avgDurationMs() >= 25.0) {
                    groups.get("low_accept_high_cost").add(structureId);
                } else if (summary.acceptanceRate() >= 0.10 && summary.avgDurationMs() >= 25.0) {
                    groups.get("high_accept_high_cost").add(structureId);
                } else if (summary.acceptanceRate() >= 0.10) {
                    groups.get("high_accept_low_cost").add(structureId);
                }
            });
            // The lists become immutable copies. Map.copyOf then returns an unmodifiable map whose
            // iteration order is unspecified, so the four groups may not appear in insertion order
            // in the JSON.
            groups.replaceAll((ignored, values) -> List.copyOf(values));
            return Map.copyOf(groups);
        }

        /**
         * Counts accepted underground attempts per structure id, with the ids in sorted order.
         */
        private static Map<String, Integer> acceptedUndergroundByStructure(List<Sample> samples) {
            Map<String, Integer> result = new TreeMap<>();
            samples.stream()
                    .filter(Sample::accepted)
                    .filter(sample -> "UNDERGROUND".equals(sample.category()))
                    .forEach(sample -> result.merge(sample.structureId(), 1, Integer::sum));
            return result;
        }

        /**
         * A null or blank strategy passed to undergroundWork is counted under UNCLASSIFIED, as in
         * the grouped durations.
         */
        private static Map<String, Integer> acceptedUndergroundByStrategy(List<Sample> samples) {
            Map<String, Integer> result = new TreeMap<>();
            // Only accepted samples whose category is exactly "UNDERGROUND" are counted, and the
            // counts are keyed by the strategy stored by undergroundWork.
            samples.stream()
                    .filter(Sample::accepted)
                    .filter(sample -> "UNDERGROUND".equals(sample.category()))
                    .map(Sample::undergroundStrategy)
                    .forEach(strategy -> result.merge(strategy == null || strategy.isBlank()
                            ? "UNCLASSIFIED" : strategy, 1, Integer::sum));
            return result;
        }

        /**
         * Percentile distributions over underground samples only, keyed by the classifier. Blank
         * keys fall under UNCLASSIFIED and the keys come out sorted.
         */
        private static Map<String, Distribution> groupedUndergroundDurations(
                List<Sample> samples,
                Function<Sample, String> classifier) {
            Map<String, List<Long>> grouped = new TreeMap<>();
            samples.stream()
                    .filter(sample -> "UNDERGROUND".equals(sample.category()))
                    .forEach(sample -> {
                        String key = classifier.apply(sample);
                        if (key == null || key.isBlank()) {
                            key = "UNCLASSIFIED";
                        }
                        grouped.computeIfAbsent(key, ignored -> new ArrayList<>())
                                .add(sample.durationNanos());
                    });
            Map<String, Distribution> result = new LinkedHashMap<>();
            grouped.forEach((key, values) -> result.put(key, Distribution.of(values)));
            return result;
        }
    }

    /**
     * Totals and rates for one group of samples. Count fields either sum per-sample values or
     * count samples that meet a condition. Every ratio field is 0 when its denominator is 0.
     */
    public record EfficiencySummary(
            int attempts,
            int accepted,
            int rejected,
            double acceptanceRate,
            double totalDurationMs,
            double avgDurationMs,
            double maxDurationMs,
            int generationCalls,
            int hostPreviews,
            int hostsEvaluated,
            int siteOffsets,
            int fallbackCount,
            int candidateSourceChunks,
            int biomeProbeChunks,
            int preferredSourceChunks,
            int allowedSourceChunks,
            int rejectedSourceChunks,
            int relaxedFamilySourceChunks,
            int sourceBiomeExhaustedCount,
            int relaxedFamilyUsedCount,
            int ringExpansionTriggeredCount,
            int strictExactSelectedCount,
            int allowedExactSelectedCount,
            int relaxedFamilySelectedCount,
            int ringExpandedSelectedCount,
            int villagePreAnchorAllAttemptsFailedCount,
            int villageEmptyAfterTrimCount,
            int villageReservationConflictCount,
            int defaultAnchorFirstSkippedResolvedVillageCount,
            int villagePreAnchorRoutedCount,
            int villageRoutingMismatchCount,
            int sourceBiomeRejects,
            int nativeRejects,
            int noHostRejects,
            int nativeInvalidStartCount,
            int commitRejectedCount,
            int zeroAcceptHighCostCount,
            double acceptedPerSecond,
            double acceptedPerGenerationCall,
            double acceptedPerHostPreview,
            double acceptedPerSiteOffset
    ) {
        // Each metric is a separate pass over the group. Integer sums are plain int addition, so
        // very large totals would wrap around.
        static EfficiencySummary of(List<Sample> samples) {
            int attempts = samples.size();
            int accepted = (int) samples.stream().filter(Sample::accepted).count();
            int rejected = attempts - accepted;
            long totalDurationNanos = samples.stream().mapToLong(Sample::durationNanos).sum();
            long maxDurationNanos = samples.stream().mapToLong(Sample::durationNanos).max().orElse(0L);
            int generationCalls = samples.stream().mapToInt(Sample::generationCalls).sum();
            int hostPreviews = samples.stream().mapToInt(Sample::hostPreviews).sum();
            int hostsEvaluated = samples.stream().mapToInt(Sample::hostsEvaluated).sum();
            // Per sample, the larger of the host-search offsets and the default-surface offsets is
            // used, not their sum. For example, 5 and 8 contribute 8.
            int siteOffsets = samples.stream().mapToInt(sample -> Math.max(sample.siteOffsets(), sample.defaultSiteOffsetsEvaluated())).sum();
            int fallbacks = samples.stream().mapToInt(Sample::fallbacks).sum();
            int candidateSourceChunks = samples.stream().mapToInt(Sample::candidateSourceChunks).sum();
            int biomeProbeChunks = samples.stream().mapToInt(Sample::biomeProbeChunks).sum();
            int preferredSourceChunks = samples.stream().mapToInt(Sample::preferredSourceChunks).sum();
            int allowedSourceChunks = samples.stream().mapToInt(Sample::allowedSourceChunks).sum();
            int rejectedSourceChunks = samples.stream().mapToInt(Sample::rejectedSourceChunks).sum();
            int relaxedFamilySourceChunks = samples.stream().mapToInt(Sample::relaxedFamilySourceChunks).sum();
            int sourceBiomeExhaustedCount = (int) samples.stream().filter(Sample::sourceBiomeExhausted).count();
            int relaxedFamilyUsedCount = (int) samples.stream().filter(Sample::relaxedFamilyUsed).count();
            int ringExpansionTriggeredCount = (int) samples.stream().filter(Sample::ringExpansionTriggered).count();
            // The four selected-stage counts match the stored stage string exactly, so any other
            // stage value is left out of all four.
            int strictExactSelectedCount = (int) samples.stream().filter(sample -> "STRICT_EXACT".equals(sample.selectedSourceStage())).count();
            int allowedExactSelectedCount = (int) samples.stream().filter(sample -> "ALLOWED_EXACT".equals(sample.selectedSourceStage())).count();
            int relaxedFamilySelectedCount = (int) samples.stream().filter(sample -> "RELAXED_FAMILY".equals(sample.selectedSourceStage())).count();
            int ringExpandedSelectedCount = (int) samples.stream().filter(sample -> "RING_EXPANDED".equals(sample.selectedSourceStage())).count();
            // One count covers both pre-anchor failure reasons, matched exactly.
            int villagePreAnchorAllAttemptsFailedCount = (int) samples.stream()
                    .filter(sample -> "pre_anchor_all_attempts_failed".equals(sample.groundVillageRejectionReason())
                            || "pre_anchor_target_exhausted".equals(sample.groundVillageRejectionReason()))
                    .count();
                // Substring match: any reason that contains "empty_after_trim" counts, including
                // longer composite reasons.
                int villageEmptyAfterTrimCount = (int) samples.stream()
                    .filter(sample -> sample.groundVillageRejectionReason() != null
                        && sample.groundVillageRejectionReason().contains("empty_after_trim"))
                    .count();
                // Counts samples whose reason is exactly reservation_conflict; no substring match
                // is done here.
                int villageReservationConflictCount = (int) samples.stream()
                .filter(sample -> "reservation_conflict".equals(sample.groundVillageRejectionReason()))
                .count();
                int defaultAnchorFirstSkippedResolvedVillageCount = samples.stream()
                    .mapToInt(Sample::defaultAnchorFirstSkippedResolvedVillage)
                    .sum();
                    int villagePreAnchorRoutedCount = samples.stream()
                    .mapToInt(Sample::villagePreAnchorRouted)
                    .sum();
                    int villageRoutingMismatchCount = samples.stream()
                    .mapToInt(Sample::villageRoutingMismatch)
                    .sum();
            int sourceBiomeRejects = samples.stream().mapToInt(Sample::sourceChunksBiomeRejected).sum();
            int nativeRejects = samples.stream().mapToInt(Sample::sourceChunksNativeRejected).sum();
            // Counts samples, not events, whose stored ground stage name is NO_HOST.
            int noHostRejects = (int) samples.stream().filter(sample -> GroundRejectStage.NO_HOST.name().equals(sample.groundRejectStage())).count();
            int nativeInvalidStartCount = samples.stream().mapToInt(Sample::defaultInvalidAnchoredStart).sum();
            int commitRejectedCount = samples.stream().mapToInt(Sample::defaultCommitRejected).sum();
            int zeroAcceptHighCostCount = samples.stream().mapToInt(Sample::defaultZeroAcceptHighCost).sum();
            double totalDurationMs = totalDurationNanos / 1_000_000.0D;
            // Guarded for zero attempts, although groups produced by efficiencySummaries always
            // hold at least one sample.
            double avgDurationMs = attempts <= 0 ? 0.0D : totalDurationMs / attempts;
            // acceptedPerSecond divides accepted by the total duration in seconds, so 3
            // acceptances over 1500 ms give 2.0. The per-call, per-preview and per-offset rates
            // divide accepted by those summed totals.
            return new EfficiencySummary(
                    attempts,
                    accepted,
                    rejected,
                    attempts <= 0 ? 0.0D : (double) accepted / attempts,
                    totalDurationMs,
                    avgDurationMs,
                    maxDurationNanos / 1_000_000.0D,
                    generationCalls,
                    hostPreviews,
                    hostsEvaluated,
                    siteOffsets,
                    fallbacks,
                    candidateSourceChunks,
                    biomeProbeChunks,
                    preferredSourceChunks,
                    allowedSourceChunks,
                    rejectedSourceChunks,
                    relaxedFamilySourceChunks,
                    sourceBiomeExhaustedCount,
                    relaxedFamilyUsedCount,
                    ringExpansionTriggeredCount,
                    strictExactSelectedCount,
                    allowedExactSelectedCount,
                    relaxedFamilySelectedCount,
                    ringExpandedSelectedCount,
                    villagePreAnchorAllAttemptsFailedCount,
                    villageEmptyAfterTrimCount,
                    villageReservationConflictCount,
                    defaultAnchorFirstSkippedResolvedVillageCount,
                    villagePreAnchorRoutedCount,
                    villageRoutingMismatchCount,
                    sourceBiomeRejects,
                    nativeRejects,
                    noHostRejects,
                    nativeInvalidStartCount,
                    commitRejectedCount,
                    zeroAcceptHighCostCount,
                    totalDurationMs <= 0.0D ? 0.0D : accepted / (totalDurationMs / 1000.0D),
                    generationCalls <= 0 ? 0.0D : (double) accepted / generationCalls,
                    hostPreviews <= 0 ? 0.0D : (double) accepted / hostPreviews,
                    siteOffsets <= 0 ? 0.0D : (double) accepted / siteOffsets
            );
        }
    }

    /**
     * Full report as serialized by write: run metadata, targets, every sample and the summary.
     */
    public record Report(String schemaVersion, String profile, long seed, String generatedAt,
                         Map<String, String> runtime, List<Target> targets, List<Sample> samples,
                         Summary summary) {}

    /**
     * Condensed report for writeQuick. It keeps the summary and the run metadata, leaves out the
     * full sample list, and adds percentiles for every sample by category and by structure plus
     * the slowest samples in each category.
     */
    public record QuickReport(
        String schemaVersion,
        String profile,
        long seed,
        String generatedAt,
        Map<String, String> runtime,
        List<Target> targets,
        Summary summary,
        Map<String, Distribution> durationPercentilesByCategory,
        Map<String, Distribution> durationPercentilesByStructure,
        Map<String, List<Sample>> slowSamplesByCategory
    ) {
        /**
         * Per category, at most this many samples are kept in slowSamplesByCategory.
         */
        private static final int SLOW_SAMPLES_PER_CATEGORY = 10;
        /**
         * Slowest first. Equal durations are ordered by structure id, seed, chunk coordinates and
         * outcome, all ascending, so the selected and printed samples do not depend on the order
         * threads finished in. Null ids and outcomes sort first.
         */
        private static final Comparator<Sample> SLOWEST_FIRST = Comparator
            .comparingLong(Sample::durationNanos).reversed()
            .thenComparing(Sample::structureId, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparingLong(Sample::seed)
            .thenComparingInt(Sample::chunkX)
            .thenComparingInt(Sample::chunkZ)
            .thenComparing(Sample::outcome, Comparator.nullsFirst(Comparator.naturalOrder()));

        /**
         * This report has its own schema version, "1", independent of the full report's "10". The
         * metadata and summary are taken from the given report unchanged.
         */
        static QuickReport from(Report report) {
            return new QuickReport(
                "1",
                report.profile(),
                report.seed(),
                report.generatedAt(),
                report.runtime(),
                report.targets(),
                report.summary(),
                groupedDurations(report.samples(), Sample::category),
                groupedDurations(report.samples(), Sample::structureId),
                slowSamples(report.samples()));
        }

        /**
         * Same grouping as the Summary underground durations, but over samples of every category.
         * The result is an unmodifiable view.
         */
        private static Map<String, Distribution> groupedDurations(
            List<Sample> samples,
            Function<Sample, String> classifier) {
            Map<String, List<Long>> grouped = new TreeMap<>();
            for (Sample sample : samples) {
            String key = classifier.apply(sample);
            if (key == null || key.isBlank()) {
                key = "UNCLASSIFIED";
            }
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(sample.durationNanos());
            }
            Map<String, Distribution> result = new LinkedHashMap<>();
            grouped.forEach((key, durations) -> result.put(key, Distribution.of(durations)));
            return Collections.unmodifiableMap(result);
        }

        /**
         * Buckets the samples by category, with blank ones under UNCLASSIFIED, then sorts each
         * bucket slowest first and keeps the first ten. Categories come out in sorted order.
         */
        private static Map<String, List<Sample>> slowSamples(List<Sample> samples) {
            Map<String, List<Sample>> grouped = new TreeMap<>();
            for (Sample sample : samples) {
            String category = sample.category();
            if (category == null || category.isBlank()) {
                category = "UNCLASSIFIED";
            }
            grouped.computeIfAbsent(category, ignored -> new ArrayList<>()).add(sample);
            }
            Map<String, List<Sample>> result = new LinkedHashMap<>();
            grouped.forEach((category, categorySamples) -> result.put(
                category,
                categorySamples.stream()
                    .sorted(SLOWEST_FIRST)
                    .limit(SLOW_SAMPLES_PER_CATEGORY)
                    .toList()));
            return Collections.unmodifiableMap(result);
        }
    }

    /**
     * Per-attempt accumulator, written without synchronization. The hooks in this class reach it
     * only through the calling thread's ACTIVE slot. Unreported numbers stay 0 or false and
     * unreported strings stay empty, except detailedOutcome, which is null, and the two source
     * ranks, which are -1.
     */
    private static final class MutableSample {
        private final long seed;
        private final int chunkX;
        private final int chunkZ;
        private final String structureId;
        private final String category;
        private final long startedNanos;
        private long generationNanos;
        private int generationCalls;
        private int hostPreviews;
        private int hostsEvaluated;
        private int siteOffsets;
        private int fallbacks;
        private int budgetExhaustions;
        private double exposedRatio;
        private boolean fullyDetached;
        /**
         * Null means no override. freeze then keeps the outcome passed to finish.
         */
        private String detailedOutcome;
        private String undergroundStrategy = "";
        private String undergroundStopReason = "";
        private String undergroundExhaustedLimits = "";
        private int undergroundCandidates;
        private int undergroundSlices;
        private int undergroundTerrainSamples;
        private int undergroundDescriptorSamples;
        private int undergroundSupportChecks;
        private int undergroundColumnCacheHits;
        private int undergroundColumnCacheMisses;
        private int undergroundDescriptorCacheHits;
        private int undergroundDescriptorCacheMisses;
        private int undergroundCacheMaximum;
        private int undergroundIslandHostsAttempted;
        private int undergroundIslandSitesTried;
        private int undergroundIslandBiomeProbes;
        private int undergroundIslandNativeAttempts;
        private double undergroundIslandBestCoverage;
        /**
         * A TreeMap keeps phases in name order. freeze copies it with Map.copyOf, so later changes
         * cannot reach the frozen Sample.
         */
        private final Map<String, Long> phaseNanos = new TreeMap<>();
        private int jigsawMaxDistanceFromCenter;
        private int jigsawMaxDepth;
        private int jigsawGenerationChunkX;
        private int jigsawGenerationChunkZ;
        private int jigsawStarterX;
        private int jigsawStarterY;
        private int jigsawStarterZ;
        private int jigsawCoverageSamples;
        private int jigsawCoveredSamples;
        private double jigsawCoverageRatio;
        private boolean jigsawEntryContained;
        private boolean jigsawCoverageBudgetExhausted;
        private int jigsawPieceCount;
        private String jigsawBounds = "";
        private boolean jigsawOriginalStartValid;
        private String jigsawSelectedNativeOutcome = "";
        private String jigsawSourceBiome = "";
        private boolean jigsawSourceBiomeValid;
        private String jigsawSelectedBiome = "";
        private boolean jigsawSelectedBiomeValid;
        private String jigsawNativeInvalidCause = "";
        private int jigsawNativeBiomeChecks;
        private int jigsawNativeBiomeRejections;
        private String villageStructureType = "";
        private boolean villageJigsawStructure;
        private String villageNativeSourceChunk = "";
        private String villageInitialNativeOutcome = "";
        private boolean villageInitialNativeStartValid;
        private String villageInitialNativeInvalidCause = "";
        private int villageInitialNativeBiomeChecks;
        private int villageInitialNativeBiomeRejections;
        private int villageNativeSourceBlockX;
        private int villageNativeSourceBlockZ;
        private int villageNativeSourceSampleY;
        private String villageNativeSourceBiome = "";
        private String villageNativeSourceValidationResult = "";
        private boolean villageStructureBiomePredicateMatched;
        private String villageInferredCategory = "";
        private String villageEffectiveCategory = "";
        private boolean villageNonJigsawDemotedToDefault;
        /**
         * Insertion order is attempt order, which the backward scan in
         * villageCandidateFinalization relies on to find the newest entry.
         */
        private final List<MutableVillageCandidateDiagnostic> villageCandidates = new ArrayList<>();
        private String groundVillageRejectionStage = "";
        private String groundVillageRejectionReason = "";
        private String groundVillageRejectionDetail = "";
        private String groundRejectStage = "";
        private String groundRejectReason = "";
        private int biomeProbeChunks;
        private int preferredSourceChunks;
        private int allowedSourceChunks;
        private int rejectedSourceChunks;
        private int relaxedFamilySourceChunks;
        private boolean sourceBiomeExhausted;
        private String selectedSourceChunk = "";
        private String selectedSourceBiome = "";
        private String selectedSourceRank = "";
        /**
         * -1 marks a rank that was never reported, as opposed to rank 0.
         */
        private int selectedSourceCandidateRank = -1;
        private int selectedAnchorVariantRank = -1;
        private String sourceSelectionMode = "";
        private String sourceSelectionStrictness = "";
        private String selectedSourceStage = "";
        private String exhaustedSourceStage = "";
        private boolean relaxedFamilyUsed;
        private boolean ringExpansionTriggered;
        private int strictExactProbeChunks;
        private int allowedExactProbeChunks;
        private int relaxedFamilyProbeChunks;
        private int ringExpandedProbeChunks;
        private int nearRingProbeChunks;
        private int ringExpansionEligibleHostCount;
        private int ringExpansionRemainingProbeChunks;
        private String ringExpansionSkipReason = "";
        private int candidateHosts;
        private int candidateSourceChunks;
        private int sourceChunksBiomeRejected;
        private int sourceChunksNativeRejected;
        private int preAnchorAttempts;
        private int requiredRadiusStart;
        private int requiredRadiusFinal;
        private int selectedHostRadius;
        private int selectedHostStableTopScore;
        private int maxCandidateHostRadius;
        private int maxCandidateHostStableTopScore;
        private boolean boundsFit;
        private boolean supportPlaneAvailable;
        private double groundedSampleRatio;
        private int relaxationSteps;
        private int defaultSiteOffsetsEvaluated;
        private int defaultNoHost;
        private int defaultHostSelected;
        private int defaultSiteRejectedOutsideRadius;
        private int defaultSiteRejectedMissingColumns;
        private int defaultSiteRejectedPoorGrounding;
        private int defaultSiteRejectedTopVariation;
        private int defaultBiomeRejected;
        private int defaultInvalidAnchoredStart;
        private int defaultCommitRejected;
        private int defaultFcfsRejected;
        private int defaultAccepted;
        private int defaultZeroAcceptHighCost;
        private int defaultAnchorFirstAttempted;
        private int defaultAnchorFirstRejectedMissingPolicy;
        private int defaultAnchorFirstRejectedNotEligible;
        private int defaultFellBackToNativeGeneration;
        private int defaultCategoryPromotedAfterSupportPlane;
        private int defaultAnchorFirstSkippedResolvedVillage;
        private int villagePreAnchorRouted;
        private int villageRoutingMismatch;
        private String defaultSelectedHostFamily = "";
        private String defaultSelectedHostArchetype = "";
        private int defaultAnchorPlateauHostsSelected;
        private int defaultSatelliteHostsSelected;
        private int defaultClassicHostsSelected;
        private int defaultBowlCraterHostsSelected;
        private int defaultCrescentHostsSelected;
        private int defaultTerraceHostsSelected;
        private int defaultPreScoredCandidates;
        private int defaultFinalEvaluatedCandidates;
        private double defaultTopCandidateScore;
        private double defaultSelectedCandidateScore;
        private double defaultSelectedSupportCoverage;
        private double defaultSelectedGroundedRatio;
        private int defaultSelectedTopVariation;
        private int defaultSelectedEdgeClearance;
        private int defaultPreScoreHardRejectedOutsideRadius;
        private int defaultPreScoreHardRejectedMissingCenter;
        private int defaultPreScoreSoftCandidates;
        private int defaultFinalOverlapRejected;
        private boolean defaultExpansionTriggered;
        private boolean defaultSiteBudgetExhausted;
        private int defaultRejectedAfterPreScoreOutsideRadius;
        private int defaultRejectedAfterPreScorePoorGrounding;
        private int defaultRejectedAfterPreScoreTopVariation;
        /**
         * Set by the first finish so that any later finish or close does nothing.
         */
        private boolean finished;

        private MutableSample(long seed, int chunkX, int chunkZ, String structureId, String category, long startedNanos) {
            this.seed = seed;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.structureId = structureId;
            this.category = category;
            this.startedNanos = startedNanos;
        }

        /**
         * Outcome choice: a rejected attempt with a detailed outcome reports that detail. For
         * example, outcome("no_host") followed by finish(false, "rejected") stores "no_host",
         * while finish(true, "accepted") always stores "accepted". The arguments must follow
         * Sample's component order exactly; many neighbours share the type int, so a swap would
         * still compile.
         */
        private Sample freeze(boolean accepted, String outcome, long durationNanos) {
            return new Sample(seed, chunkX, chunkZ, structureId, category, accepted,
            !accepted && detailedOutcome != null ? detailedOutcome : outcome,
                durationNanos, generationNanos, generationCalls, hostPreviews, hostsEvaluated,
                    siteOffsets, fallbacks, budgetExhaustions, exposedRatio, fullyDetached,
                    undergroundStrategy, undergroundStopReason, undergroundCandidates,
                    undergroundSlices, undergroundTerrainSamples, undergroundDescriptorSamples,
                    undergroundSupportChecks, undergroundExhaustedLimits,
                    undergroundColumnCacheHits, undergroundColumnCacheMisses,
                    undergroundDescriptorCacheHits, undergroundDescriptorCacheMisses,
                    undergroundCacheMaximum, undergroundIslandHostsAttempted,
                    undergroundIslandSitesTried, undergroundIslandBiomeProbes,
                    undergroundIslandNativeAttempts, undergroundIslandBestCoverage,
                     Map.copyOf(phaseNanos), jigsawMaxDistanceFromCenter, jigsawMaxDepth,
                     jigsawGenerationChunkX, jigsawGenerationChunkZ, jigsawStarterX,
                     jigsawStarterY, jigsawStarterZ,
                     jigsawCoverageSamples, jigsawCoveredSamples, jigsawCoverageRatio,
                     jigsawEntryContained, jigsawCoverageBudgetExhausted,
                 jigsawPieceCount, jigsawBounds,
                 jigsawOriginalStartValid, jigsawSelectedNativeOutcome,
                 jigsawSourceBiome, jigsawSourceBiomeValid,
                 jigsawSelectedBiome, jigsawSelectedBiomeValid,
                 jigsawNativeInvalidCause, jigsawNativeBiomeChecks,
                 jigsawNativeBiomeRejections,
                 villageStructureType, villageJigsawStructure,
                 villageNativeSourceChunk,
                 villageInitialNativeOutcome, villageInitialNativeStartValid,
                 villageInitialNativeInvalidCause, villageInitialNativeBiomeChecks,
                 villageInitialNativeBiomeRejections,
                 villageNativeSourceBlockX, villageNativeSourceBlockZ, villageNativeSourceSampleY,
                 villageNativeSourceBiome, villageNativeSourceValidationResult, villageStructureBiomePredicateMatched,
                 villageInferredCategory, villageEffectiveCategory, villageNonJigsawDemotedToDefault,
                 villageCandidates.stream()
                     .map(MutableVillageCandidateDiagnostic::freeze)
                     .toList(),
                groundVillageRejectionStage, groundVillageRejectionReason, groundVillageRejectionDetail,
                 groundRejectStage, groundRejectReason,
                 biomeProbeChunks, preferredSourceChunks, allowedSourceChunks, rejectedSourceChunks,
             relaxedFamilySourceChunks, sourceBiomeExhausted, selectedSourceChunk, selectedSourceBiome, selectedSourceRank, selectedSourceCandidateRank, selectedAnchorVariantRank,
             sourceSelectionMode, sourceSelectionStrictness,
             selectedSourceStage, exhaustedSourceStage,
             relaxedFamilyUsed, ringExpansionTriggered,
             strictExactProbeChunks, allowedExactProbeChunks, relaxedFamilyProbeChunks, ringExpandedProbeChunks, nearRingProbeChunks,
             ringExpansionEligibleHostCount, ringExpansionRemainingProbeChunks, ringExpansionSkipReason,
             candidateHosts, candidateSourceChunks, sourceChunksBiomeRejected, sourceChunksNativeRejected,
             preAnchorAttempts,
             requiredRadiusStart, requiredRadiusFinal,
             selectedHostRadius, selectedHostStableTopScore,
             maxCandidateHostRadius, maxCandidateHostStableTopScore,
             boundsFit, supportPlaneAvailable, groundedSampleRatio, relaxationSteps,
             defaultSiteOffsetsEvaluated,
             defaultNoHost,
             defaultHostSelected,
             defaultSiteRejectedOutsideRadius,
             defaultSiteRejectedMissingColumns,
             defaultSiteRejectedPoorGrounding,
             defaultSiteRejectedTopVariation,
             defaultBiomeRejected,
             defaultInvalidAnchoredStart,
             defaultCommitRejected,
             defaultFcfsRejected,
             defaultAccepted,
             defaultZeroAcceptHighCost,
             defaultAnchorFirstAttempted,
             defaultAnchorFirstRejectedMissingPolicy,
             defaultAnchorFirstRejectedNotEligible,
             defaultFellBackToNativeGeneration,
             defaultCategoryPromotedAfterSupportPlane,
             defaultAnchorFirstSkippedResolvedVillage,
             villagePreAnchorRouted,
             villageRoutingMismatch,
             defaultSelectedHostFamily,
             defaultSelectedHostArchetype,
             defaultAnchorPlateauHostsSelected,
             defaultSatelliteHostsSelected,
             defaultClassicHostsSelected,
             defaultBowlCraterHostsSelected,
             defaultCrescentHostsSelected,
             defaultTerraceHostsSelected,
             defaultPreScoredCandidates,
                defaultFinalEvaluatedCandidates,
             defaultTopCandidateScore,
             defaultSelectedCandidateScore,
             defaultSelectedSupportCoverage,
             defaultSelectedGroundedRatio,
             defaultSelectedTopVariation,
             defaultSelectedEdgeClearance,
             defaultPreScoreHardRejectedOutsideRadius,
             defaultPreScoreHardRejectedMissingCenter,
             defaultPreScoreSoftCandidates,
             defaultFinalOverlapRejected,
             defaultExpansionTriggered,
                defaultSiteBudgetExhausted,
             defaultRejectedAfterPreScoreOutsideRadius,
             defaultRejectedAfterPreScorePoorGrounding,
             defaultRejectedAfterPreScoreTopVariation);
        }
    }

        /**
         * Mutable record of one village candidate. Fields set at the attempt are final. The
         * finalization fields start empty or zero and are filled later by
         * villageCandidateFinalization.
         */
        private static final class MutableVillageCandidateDiagnostic {
            private final int attemptIndex;
            private final int hostRank;
            private final int targetRank;
            private final String targetStage;
            private final String targetChunk;
            private final int hostX;
            private final int hostY;
            private final int hostZ;
            private final int hostUsableRadius;
            private final String generationOutcome;
            private final String generationInvalidCause;
            private final int generationBiomeChecks;
            private final int generationBiomeRejections;
            private final boolean startValid;
            private final int generatedPieces;
            private final int centerPieces;
            private final int buildingPieces;
            private final boolean nucleusFitsHost;
            private final String rejectionReason;
            private String finalizationPhase = "";
            private String terrainResult = "";
            private String trimResult = "";
            private int originalPieces;
            private int retainedPieces;
            private int removedPieces;
            private String finalRejectionReason = "";

            private MutableVillageCandidateDiagnostic(int attemptIndex,
                                  int hostRank,
                                  int targetRank,
                                  String targetStage,
                                  String targetChunk,
                                  int hostX,
                                  int hostY,
                                  int hostZ,
                                  int hostUsableRadius,
                                  String generationOutcome,
                                  String generationInvalidCause,
                                  int generationBiomeChecks,
                                  int generationBiomeRejections,
                                  boolean startValid,
                                  int generatedPieces,
                                  int centerPieces,
                                  int buildingPieces,
                                  boolean nucleusFitsHost,
                                  String rejectionReason) {
            this.attemptIndex = attemptIndex;
            this.hostRank = hostRank;
            this.targetRank = targetRank;
            this.targetStage = targetStage;
            this.targetChunk = targetChunk;
            this.hostX = hostX;
            this.hostY = hostY;
            this.hostZ = hostZ;
            this.hostUsableRadius = hostUsableRadius;
            this.generationOutcome = generationOutcome;
            this.generationInvalidCause = generationInvalidCause;
            this.generationBiomeChecks = generationBiomeChecks;
            this.generationBiomeRejections = generationBiomeRejections;
            this.startValid = startValid;
            this.generatedPieces = generatedPieces;
            this.centerPieces = centerPieces;
            this.buildingPieces = buildingPieces;
            this.nucleusFitsHost = nucleusFitsHost;
            this.rejectionReason = rejectionReason;
            }

            /**
             * Copies the fields in VillageCandidateDiagnostic's component order. The finalization
             * fields are included as they stand at freeze time.
             */
            private VillageCandidateDiagnostic freeze() {
            return new VillageCandidateDiagnostic(attemptIndex, hostRank, targetRank, targetStage, targetChunk,
                hostX, hostY, hostZ, hostUsableRadius, generationOutcome, generationInvalidCause,
                generationBiomeChecks, generationBiomeRejections, startValid, generatedPieces,
                centerPieces, buildingPieces, nucleusFitsHost, rejectionReason,
                finalizationPhase, terrainResult, trimResult, originalPieces, retainedPieces,
                removedPieces, finalRejectionReason);
            }
        }
}
