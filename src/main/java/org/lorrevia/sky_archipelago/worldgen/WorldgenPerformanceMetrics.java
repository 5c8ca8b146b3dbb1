package org.lorrevia.sky_archipelago.worldgen;

import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;

/**
 * Worldgen measurement hooks, safe to call from any generation thread. Where the structure
 * benchmark has a matching hook the value is handed on to it; the other calls record nothing (the
 * biome-incompatibility and small-sky caches count their benchmark hits and misses themselves).
 */
public final class WorldgenPerformanceMetrics {
    private WorldgenPerformanceMetrics() {
    }

    public static void recordStructureAccepted() {
    }

    /**
     * Pass time is dropped. Only the whole-generation time from recordStructureGeneration reaches
     * the benchmark.
     */
    public static void recordStructurePass(long nanos) {
    }

    public static void recordStructureGeneration(long nanos) {
        StructureBenchmarkRecorder.generation(nanos);
    }

    public static void recordStructureBudgetExhaustion() {
        StructureBenchmarkRecorder.budgetExhaustion();
    }

    /**
     * The three counts are passed on unchanged and in the same order.
     */
    public static void recordStructureHostSearch(int previews, int hosts, int siteOffsets) {
        StructureBenchmarkRecorder.hostSearch(previews, hosts, siteOffsets);
    }

    public static void recordBiomeIncompatibilityCacheLookup(boolean hit, long evictions, int size) {
    }

    public static void recordBiomeIncompatibilityCacheSize(int size) {
    }

    public static void recordSmallSkyNoHostCacheLookup(boolean hit, long evictions, int size) {
    }

    public static void recordSmallSkyNoHostCacheSize(int size) {
    }

    /**
     * Takes no size, unlike the other lookups. Only recordAnchorCacheSize forwards anything for
     * this cache.
     */
    public static void recordAnchorCacheLookup(boolean hit, long evictions) {
    }

    public static void recordAnchorCacheSize(int size) {
        // The size goes to the benchmark under the "anchor" key.
        StructureBenchmarkRecorder.cacheMaximum("anchor", size);
    }
}
