/*
 * Command-line merge that reads every report named after the output path, concatenates their
 * targets and samples, sums counters per key, and keeps the largest cache maximum per key. It then
 * writes one combined report to the first argument. Runtime data comes from the first report with
 * a non-null runtime, and the summary is rebuilt from all merged samples.
 */
package org.lorrevia.sky_archipelago.worldgen.benchmark;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Headless merge of per-seed benchmark results into one report. */
public final class StructureBenchmarkMerger {
  private StructureBenchmarkMerger() {}

  public static void main(String[] args) throws Exception {
    // At least one input besides the output path is required; a missing input file aborts the
    // merge before anything is written.
    if (args.length < 2) {
      throw new IllegalArgumentException(
          "Usage: StructureBenchmarkMerger <output.json> <input.json>...");
    }
    Gson gson = new Gson();
    List<StructureBenchmarkRecorder.Target> targets = new ArrayList<>();
    List<StructureBenchmarkRecorder.Sample> samples = new ArrayList<>();
    Map<String, Long> counters = new LinkedHashMap<>();
    Map<String, Long> cacheMaxima = new LinkedHashMap<>();
    Map<String, String> runtime = null;
    for (int index = 1; index < args.length; index++) {
      Path input = Path.of(args[index]);
      if (!Files.isRegularFile(input)) {
        throw new IllegalStateException("Missing seed result: " + input);
      }
      StructureBenchmarkRecorder.Report report = gson.fromJson(
          Files.readString(input), StructureBenchmarkRecorder.Report.class);
      targets.addAll(report.targets());
      samples.addAll(report.samples());
      // LinkedHashMap keeps keys in first-seen order; for example, counters {a:3} and then {a:2,
      // b:1} merge to {a:5, b:1}.
      report.summary().counters().forEach((key, value) ->
          counters.merge(key, value, Long::sum));
      // Maxima are combined by max, not sum: {c:7} and then {c:4} keeps 7.
      report.summary().cacheMaxima().forEach((key, value) ->
          cacheMaxima.merge(key, value, Math::max));
      if (runtime == null) {
        runtime = report.runtime();
      }
    }
    // The header fields are constant for a merged report and the timestamp is taken at merge time;
    // if no input had a runtime, an empty map is written.
    StructureBenchmarkRecorder.Report merged =
        new StructureBenchmarkRecorder.Report("10",
            "full", Long.MIN_VALUE,
            Instant.now().toString(),
            runtime == null ? Map.of() : runtime, targets, samples,
            StructureBenchmarkRecorder.Summary.from(samples, counters, cacheMaxima));
    StructureBenchmarkRecorder.write(Path.of(args[0]), merged);
  }
}
