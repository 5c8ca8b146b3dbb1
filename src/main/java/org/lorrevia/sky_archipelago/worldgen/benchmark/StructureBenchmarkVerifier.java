/*
 * Compares a candidate benchmark report against a baseline report, both read from JSON files with
 * Gson, and fails when the candidate regresses. main reads the two paths and passes them to
 * verify, which collects every failure message instead of stopping at the first; main prints each
 * message and throws if any exist. The checks cover matching seeds and targets, target counts for
 * full runs, how many valid accepted placements are kept overall and per category, rules for
 * underground jigsaw samples, counters that must be zero, cache size limits, and timing targets
 * that apply only when both runs report the same runtime.
 */
package org.lorrevia.sky_archipelago.worldgen.benchmark;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class StructureBenchmarkVerifier {
    /**
     * Caps on the cache maxima in the report; requireMax reads them under the keys anchor,
     * hostPreview and reservation.
     */
    private static final long ANCHOR_CACHE_LIMIT = 32_768L;
    private static final long HOST_PREVIEW_CACHE_LIMIT = 16_384L;
    private static final long RESERVATION_CACHE_LIMIT = 20_000L;
    /**
     * Categories that a full-profile candidate must cover with at least 32 targets;
     * DEEP_DARK_SURFACE is not among them.
     */
    private static final Set<String> REQUIRED_FULL_CATEGORIES = Set.of(
            "SMALL_SKY", "SURFACE_SKY", "GROUND_VILLAGE", "UNDERGROUND", "WATER", "STRONGHOLD");

    private StructureBenchmarkVerifier() {
    }

    public static void main(String[] args) throws IOException {
        // The candidate report comes first and the baseline second.
        if (args.length != 2) {
            throw new IllegalArgumentException("Usage: StructureBenchmarkVerifier <candidate.json> <baseline.json>");
        }
        List<String> failures = verify(read(Path.of(args[0])), read(Path.of(args[1])));
        if (!failures.isEmpty()) {
            failures.forEach(failure -> System.err.println("BENCHMARK FAILURE: " + failure));
            // The uncaught exception ends the JVM with a non-zero exit status, so a calling build
            // step sees the failure.
            throw new IllegalStateException("Structure benchmark failed with " + failures.size() + " failure(s)");
        }
        System.out.println("Structure benchmark verification passed");
    }

    /**
     * Returns the list of failure messages, which is empty when every check passes.
     */
    static List<String> verify(StructureBenchmarkRecorder.Report candidate,
                               StructureBenchmarkRecorder.Report baseline) {
        List<String> failures = new ArrayList<>();
        if (candidate.samples().isEmpty()) {
            failures.add("candidate contains no opportunity samples");
        }
        if (baseline.samples().isEmpty()) {
            failures.add("baseline contains no opportunity samples");
        }
        if (candidate.seed() != baseline.seed()) {
            failures.add("candidate and baseline seeds differ");
        }
        // Both key lists are sorted, so target order does not matter, but a duplicated target
        // still makes the lists unequal.
        if (!targetKeys(candidate).equals(targetKeys(baseline))) {
            failures.add("candidate and baseline opportunity coordinates differ");
        }

        // The required 32 per category matches the runner's full-profile default for perCategory.
        if ("full".equals(candidate.profile())) {
            Map<String, Long> targetsByCategory = candidate.targets().stream()
                    .collect(Collectors.groupingBy(StructureBenchmarkRecorder.Target::category, Collectors.counting()));
            for (String category : REQUIRED_FULL_CATEGORIES) {
                long count = targetsByCategory.getOrDefault(category, 0L);
                if (count < 32L) {
                    failures.add("insufficient targets for " + category + ": " + count + " < 32");
                }
            }
        }

        // A sample counts as valid accepted only when it was accepted and is not fully detached.
        int baselineValidAccepted = validAccepted(baseline.samples());
        int candidateValidAccepted = validAccepted(candidate.samples());
        // The candidate may lose at most 5%, rounded in the candidate's favour; a baseline of 41
        // gives ceil(38.95) = 39 required.
        int minimumOverall = (int) Math.ceil(baselineValidAccepted * 0.95D);
        if (candidateValidAccepted < minimumOverall) {
            failures.add("valid accepted placements " + candidateValidAccepted
                    + " below required " + minimumOverall);
        }

        // Categories with fewer than 20 valid accepted baseline samples are skipped; the rest need
        // 90% rounded up, for example 25 in the baseline requires ceil(22.5) = 23.
        for (Map.Entry<String, Integer> entry : validAcceptedByCategory(baseline.samples()).entrySet()) {
            if (entry.getValue() < 20) {
                continue;
            }
            int required = (int) Math.ceil(entry.getValue() * 0.90D);
            int actual = validAcceptedByCategory(candidate.samples()).getOrDefault(entry.getKey(), 0);
            if (actual < required) {
                failures.add("category " + entry.getKey() + " accepted " + actual + " below " + required);
            }
        }

        // There is no tolerance here: for each structure the baseline accepted, the candidate must
        // accept at least as many underground jigsaw placements.
        Map<String, Integer> baselineJigsawAccepted = validAcceptedUndergroundJigsawsByStructure(baseline.samples());
        Map<String, Integer> candidateJigsawAccepted = validAcceptedUndergroundJigsawsByStructure(candidate.samples());
        baselineJigsawAccepted.forEach((structureId, baselineCount) -> {
            int candidateCount = candidateJigsawAccepted.getOrDefault(structureId, 0);
            if (candidateCount < baselineCount) {
                failures.add("underground jigsaw " + structureId + " accepted " + candidateCount
                        + " below baseline " + baselineCount);
            }
        });
        // Every candidate underground jigsaw sample may use at most one generation call, and an
        // accepted one also needs at least 90% coverage with its entry contained.
        candidate.samples().stream()
                .filter(StructureBenchmarkVerifier::isUndergroundJigsaw)
                .forEach(sample -> {
                    if (sample.generationCalls() > 1) {
                        failures.add("underground jigsaw " + sample.structureId()
                                + " used " + sample.generationCalls() + " native generation calls");
                    }
                    if (sample.accepted() && (sample.jigsawCoverageRatio() < 0.90D || !sample.jigsawEntryContained())) {
                        failures.add("accepted underground jigsaw " + sample.structureId()
                                + " failed 90% piece-aware coverage");
                    }
                });

        // A counter missing from the report is read as 0 and passes, both here and in requireZero.
        long detached = candidate.summary().counters().getOrDefault("fullyDetachedAccepted", 0L);
        if (detached > 0L) {
            failures.add(detached + " fully detached structures were accepted");
        }
        requireZero(candidate, failures, "duplicateStarts");
        requireZero(candidate, failures, "invalidStarts");
        requireZero(candidate, failures, "brokenReferences");
        requireZero(candidate, failures, "locateFailures");
        requireZero(candidate, failures, "nativeReferenceFailures");
        requireMax(candidate, failures, "anchor", ANCHOR_CACHE_LIMIT);
        requireMax(candidate, failures, "hostPreview", HOST_PREVIEW_CACHE_LIMIT);
        requireMax(candidate, failures, "reservation", RESERVATION_CACHE_LIMIT);

        // Timings are compared only when the runtime fields match; otherwise every timing check
        // below is skipped.
        if (sameRuntime(candidate.runtime(), baseline.runtime())) {
            // The candidate p95 must be at most 80% of the baseline's; a 50 ms baseline p95 allows
            // 40 ms.
            double requiredP95 = baseline.summary().allDurations().p95Ms() * 0.80D;
            if (candidate.summary().allDurations().p95Ms() > requiredP95) {
                failures.add("p95 " + candidate.summary().allDurations().p95Ms()
                        + "ms does not meet optimization target " + requiredP95 + "ms");
            }
            // The slowest rejected sample must take at most half the baseline's slowest rejected
            // time.
            double requiredRejectedMax = baseline.summary().rejectedDurations().maxMs() * 0.50D;
            if (candidate.summary().rejectedDurations().maxMs() > requiredRejectedMax) {
                failures.add("rejected maximum " + candidate.summary().rejectedDurations().maxMs()
                        + "ms does not meet optimization target " + requiredRejectedMax + "ms");
            }
            // These distributions contain accepted and rejected underground samples alike, and the
            // candidate p99 must be at most 60% of the baseline p99.
            StructureBenchmarkRecorder.Distribution baselineUnderground = distribution(baseline.samples(), true, false);
            StructureBenchmarkRecorder.Distribution candidateUnderground = distribution(candidate.samples(), true, false);
            double requiredUndergroundP99 = baselineUnderground.p99Ms() * 0.60D;
            if (candidateUnderground.p99Ms() > requiredUndergroundP99) {
                failures.add("underground p99 " + candidateUnderground.p99Ms()
                        + "ms does not meet optimization target " + requiredUndergroundP99 + "ms");
            }
            StructureBenchmarkRecorder.Distribution baselineRejectedUnderground = distribution(baseline.samples(), true, true);
            StructureBenchmarkRecorder.Distribution candidateRejectedUnderground = distribution(candidate.samples(), true, true);
            double requiredUndergroundRejectedMax = baselineRejectedUnderground.maxMs() * 0.50D;
            if (candidateRejectedUnderground.maxMs() > requiredUndergroundRejectedMax) {
                failures.add("rejected underground maximum " + candidateRejectedUnderground.maxMs()
                        + "ms does not meet optimization target " + requiredUndergroundRejectedMax + "ms");
            }
            StructureBenchmarkRecorder.Distribution baselineJigsaw = distributionUndergroundJigsaws(baseline.samples(), false);
            StructureBenchmarkRecorder.Distribution candidateJigsaw = distributionUndergroundJigsaws(candidate.samples(), false);
            // Both jigsaw timing checks apply only when the baseline has at least one matching
            // sample.
            if (baselineJigsaw.count() > 0 && candidateJigsaw.p99Ms() > baselineJigsaw.p99Ms() * 0.60D) {
                failures.add("underground jigsaw p99 " + candidateJigsaw.p99Ms()
                        + "ms does not meet optimization target " + baselineJigsaw.p99Ms() * 0.60D + "ms");
            }
            // With the flag set, only samples that were not accepted count as failed jigsaws here.
            StructureBenchmarkRecorder.Distribution baselineFailedJigsaw = distributionUndergroundJigsaws(baseline.samples(), true);
            StructureBenchmarkRecorder.Distribution candidateFailedJigsaw = distributionUndergroundJigsaws(candidate.samples(), true);
            if (baselineFailedJigsaw.count() > 0 && candidateFailedJigsaw.maxMs() > baselineFailedJigsaw.maxMs() * 0.50D) {
                failures.add("failed underground jigsaw maximum " + candidateFailedJigsaw.maxMs()
                        + "ms does not meet optimization target " + baselineFailedJigsaw.maxMs() * 0.50D + "ms");
            }
        }
        return failures;
    }

    private static int validAccepted(List<StructureBenchmarkRecorder.Sample> samples) {
        return (int) samples.stream().filter(sample -> sample.accepted() && !sample.fullyDetached()).count();
    }

    private static Map<String, Integer> validAcceptedByCategory(List<StructureBenchmarkRecorder.Sample> samples) {
        Map<String, Integer> counts = new HashMap<>();
        samples.stream().filter(sample -> sample.accepted() && !sample.fullyDetached())
                .forEach(sample -> counts.merge(sample.category(), 1, Integer::sum));
        return counts;
    }

    private static Map<String, Integer> validAcceptedUndergroundJigsawsByStructure(
            List<StructureBenchmarkRecorder.Sample> samples) {
        Map<String, Integer> counts = new HashMap<>();
        samples.stream()
                .filter(StructureBenchmarkVerifier::isUndergroundJigsaw)
                .filter(sample -> sample.accepted() && !sample.fullyDetached())
                .forEach(sample -> counts.merge(sample.structureId(), 1, Integer::sum));
        return counts;
    }

    /**
     * Constant-first equals keeps a null category or strategy from throwing; such samples just
     * fail the match.
     */
    private static boolean isUndergroundJigsaw(StructureBenchmarkRecorder.Sample sample) {
        return "UNDERGROUND".equals(sample.category()) && "DYNAMIC_JIGSAW".equals(sample.undergroundStrategy());
    }

    /**
     * Builds a Distribution from the durationNanos of underground jigsaw samples, keeping only
     * samples that were not accepted when rejectedOnly is set.
     */
    private static StructureBenchmarkRecorder.Distribution distributionUndergroundJigsaws(
            List<StructureBenchmarkRecorder.Sample> samples, boolean rejectedOnly) {
        return StructureBenchmarkRecorder.Distribution.of(samples.stream()
                .filter(StructureBenchmarkVerifier::isUndergroundJigsaw)
                .filter(sample -> !rejectedOnly || !sample.accepted())
                .map(StructureBenchmarkRecorder.Sample::durationNanos)
                .toList());
    }

    /**
     * A false flag switches its filter off, so distribution(samples, false, false) covers every
     * sample.
     */
    private static StructureBenchmarkRecorder.Distribution distribution(List<StructureBenchmarkRecorder.Sample> samples,
                                                                        boolean undergroundOnly,
                                                                        boolean rejectedOnly) {
        return StructureBenchmarkRecorder.Distribution.of(samples.stream()
                .filter(sample -> !undergroundOnly || "UNDERGROUND".equals(sample.category()))
                .filter(sample -> !rejectedOnly || !sample.accepted())
                .map(StructureBenchmarkRecorder.Sample::durationNanos)
                .toList());
    }

    /**
     * Anything that is not a regular file, including a directory, is reported as missing before
     * Gson parses the text.
     */
    private static StructureBenchmarkRecorder.Report read(Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException("Missing benchmark file: " + path.toAbsolutePath());
        }
        return new Gson().fromJson(Files.readString(path), StructureBenchmarkRecorder.Report.class);
    }

    /**
     * Each target becomes one string of seed, set, category and chunk coordinates joined by "|",
     * so two targets match only when all five fields agree.
     */
    private static List<String> targetKeys(StructureBenchmarkRecorder.Report report) {
        return report.targets().stream()
                .map(target -> target.seed() + "|" + target.structureSet() + "|" + target.category()
                        + "|" + target.chunkX() + "|" + target.chunkZ())
                .sorted()
                .toList();
    }

    private static void requireZero(StructureBenchmarkRecorder.Report report,
                                    List<String> failures,
                                    String counter) {
        long value = report.summary().counters().getOrDefault(counter, 0L);
        if (value != 0L) {
            failures.add(counter + "=" + value);
        }
    }

    /**
     * A cache absent from cacheMaxima is read as 0 and therefore passes.
     */
    private static void requireMax(StructureBenchmarkRecorder.Report report,
                                   List<String> failures,
                                   String cache,
                                   long limit) {
        long value = report.summary().cacheMaxima().getOrDefault(cache, 0L);
        if (value > limit) {
            failures.add(cache + " cache maximum " + value + " exceeds " + limit);
        }
    }

    /**
     * A key missing on both sides compares as equal empty strings; minecraftVersion is not
     * checked.
     */
    private static boolean sameRuntime(Map<String, String> candidate, Map<String, String> baseline) {
        for (String key : List.of("javaVersion", "javaVendor", "osName", "osArch", "availableProcessors", "maxMemory")) {
            if (!candidate.getOrDefault(key, "").equals(baseline.getOrDefault(key, ""))) {
                return false;
            }
        }
        return true;
    }
}
