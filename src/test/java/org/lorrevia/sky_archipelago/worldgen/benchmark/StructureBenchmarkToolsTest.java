/*
 * Tests the offline benchmark tools, StructureBenchmarkVerifier and StructureBenchmarkMerger, on
 * synthetic reports with no game running. The report helper builds twenty SMALL_SKY targets and
 * samples of equal timing at chunks (0..19, 0). It varies only the seed, the number accepted, the
 * runtime map and the summary counters and maxima. The verifier compares a candidate report with a
 * baseline and returns a list of failure messages. The merger reads report files and writes a
 * single combined report.
 */
package org.lorrevia.sky_archipelago.worldgen.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StructureBenchmarkToolsTest {
    /** A report of twenty SMALL_SKY samples of 1 ms, the first `accepted` of them accepted. */
    private static StructureBenchmarkRecorder.Report report(long seed, int accepted, Map<String, String> runtime,
                                                            Map<String, Long> counters, Map<String, Long> maxima) {
        List<StructureBenchmarkRecorder.Target> targets = new ArrayList<>();
        List<StructureBenchmarkRecorder.Sample> samples = new ArrayList<>();
        for (int index = 0; index < 20; index++) {
            // Each index gets its own chunk x, so the twenty targets are distinct.
            targets.add(new StructureBenchmarkRecorder.Target(seed, "minecraft:igloos", "SMALL_SKY", index, 0));
            // 1_000_000L is the one millisecond from the doc comment in nanoseconds. index <
            // accepted makes only the first `accepted` samples count as accepted, for example
            // indices 0 to 17 when accepted is 18.
            samples.add(new StructureBenchmarkRecorder.Sample(seed, index, 0, "minecraft:igloo", "SMALL_SKY",
                    index < accepted, "placed", 1_000_000L, 0L, 1, 0, 0, 0, 0, 0, 0.0, false));
        }
        // The summary is computed from the samples plus the given counters and maxima. The merger
        // test checks that schema version "10" is carried through.
        return new StructureBenchmarkRecorder.Report("10", "ci", seed, "now", runtime, targets, samples,
                StructureBenchmarkRecorder.Summary.from(samples, counters, maxima));
    }

    @Test
    void verifierHoldsACandidateToTheBaselinesAcceptedCount() {
        StructureBenchmarkRecorder.Report baseline = report(1L, 20, Map.of("javaVersion", "21"), Map.of(), Map.of());
        StructureBenchmarkRecorder.Report sameRunOtherJvm = report(1L, 20, Map.of("javaVersion", "25"), Map.of(), Map.of());
        // When the javaVersion differs, an identical run yields no messages, so no timing target
        // is applied across different runtimes.
        assertEquals(List.of(), StructureBenchmarkVerifier.verify(sameRunOtherJvm, baseline));
        // On the same runtime the timing targets apply: a report is not 20% faster than itself.
        assertEquals(List.of("p95 1.0ms does not meet optimization target 0.8ms"),
                StructureBenchmarkVerifier.verify(baseline, baseline));
        // 5% of 20 may be lost overall: 18 accepted is below the required 19.
        assertEquals(List.of("valid accepted placements 18 below required 19"),
                StructureBenchmarkVerifier.verify(report(1L, 18, Map.of("javaVersion", "25"), Map.of(), Map.of()), baseline));
    }

    @Test
    void mergerSumsCountersKeepsCacheMaximaAndWritesAFullReport(@TempDir Path dir) throws Exception {
        Gson gson = new Gson();
        Path first = dir.resolve("seed1.json");
        Path second = dir.resolve("seed2.json");
        Path merged = dir.resolve("merged.json");
        // The first file has seed 1, 20 accepted, 2 fallbacks and a hostPreview maximum of 7. The
        // second has seed 2, 10 accepted, 3 fallbacks and a maximum of 5.
        Files.writeString(first, gson.toJson(report(1L, 20, Map.of(), Map.of("fallbacks", 2L), Map.of("hostPreview", 7L))));
        Files.writeString(second, gson.toJson(report(2L, 10, Map.of(), Map.of("fallbacks", 3L), Map.of("hostPreview", 5L))));
        // The first argument is the output path and the rest are the input reports.
        StructureBenchmarkMerger.main(new String[] {merged.toString(), first.toString(), second.toString()});
        StructureBenchmarkRecorder.Report report = gson.fromJson(Files.readString(merged), StructureBenchmarkRecorder.Report.class);
        assertEquals("10", report.schemaVersion());
        // Counters add up (2 + 3 = 5) while cache maxima keep the larger value (max(7, 5) = 7).
        // Samples are concatenated (20 + 20 = 40) and accepted counts add (20 + 10 = 30).
        assertEquals(Map.of("fallbacks", 5L), report.summary().counters());
        assertEquals(Map.of("hostPreview", 7L), report.summary().cacheMaxima());
        assertEquals(40, report.samples().size());
        assertEquals(30, report.summary().accepted());
    }
}
