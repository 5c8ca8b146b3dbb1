package org.lorrevia.sky_archipelago.worldgen;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;

/**
 * Process-wide worldgen counters, safe to record from any generation thread. Where the structure
 * benchmark has a matching hook the value is handed on to it as well; the biome-incompatibility and
 * small-sky caches count their benchmark hits and misses themselves, so those are not handed on.
 */
public final class WorldgenPerformanceMetrics {
    private static final LongAdder STRUCTURES_ACCEPTED = new LongAdder();
    private static final LongAdder STRUCTURE_PASSES = new LongAdder();
    private static final LongAdder STRUCTURE_PASS_NANOS = new LongAdder();
    private static final LongAdder STRUCTURE_GENERATIONS = new LongAdder();
    private static final LongAdder STRUCTURE_GENERATION_NANOS = new LongAdder();
    private static final LongAdder BUDGET_EXHAUSTIONS = new LongAdder();
    private static final LongAdder HOST_SEARCHES = new LongAdder();
    private static final LongAdder HOST_PREVIEWS = new LongAdder();
    private static final LongAdder HOSTS_EVALUATED = new LongAdder();
    private static final LongAdder SITE_OFFSETS = new LongAdder();
    private static final CacheCounters BIOME_INCOMPATIBILITY_CACHE = new CacheCounters();
    private static final CacheCounters SMALL_SKY_NO_HOST_CACHE = new CacheCounters();
    private static final CacheCounters ANCHOR_CACHE = new CacheCounters();

    private WorldgenPerformanceMetrics() {
    }

    public static void recordStructureAccepted() {
        STRUCTURES_ACCEPTED.increment();
    }

    public static void recordStructurePass(long nanos) {
        STRUCTURE_PASSES.increment();
        STRUCTURE_PASS_NANOS.add(nanos);
    }

    public static void recordStructureGeneration(long nanos) {
        STRUCTURE_GENERATIONS.increment();
        STRUCTURE_GENERATION_NANOS.add(nanos);
        StructureBenchmarkRecorder.generation(nanos);
    }

    public static void recordStructureBudgetExhaustion() {
        BUDGET_EXHAUSTIONS.increment();
        StructureBenchmarkRecorder.budgetExhaustion();
    }

    public static void recordStructureHostSearch(int previews, int hosts, int siteOffsets) {
        HOST_SEARCHES.increment();
        HOST_PREVIEWS.add(previews);
        HOSTS_EVALUATED.add(hosts);
        SITE_OFFSETS.add(siteOffsets);
        StructureBenchmarkRecorder.hostSearch(previews, hosts, siteOffsets);
    }

    public static void recordBiomeIncompatibilityCacheLookup(boolean hit, long evictions, int size) {
        BIOME_INCOMPATIBILITY_CACHE.lookup(hit, evictions);
        BIOME_INCOMPATIBILITY_CACHE.size(size);
    }

    public static void recordBiomeIncompatibilityCacheSize(int size) {
        BIOME_INCOMPATIBILITY_CACHE.size(size);
    }

    public static void recordSmallSkyNoHostCacheLookup(boolean hit, long evictions, int size) {
        SMALL_SKY_NO_HOST_CACHE.lookup(hit, evictions);
        SMALL_SKY_NO_HOST_CACHE.size(size);
    }

    public static void recordSmallSkyNoHostCacheSize(int size) {
        SMALL_SKY_NO_HOST_CACHE.size(size);
    }

    public static void recordAnchorCacheLookup(boolean hit, long evictions) {
        ANCHOR_CACHE.lookup(hit, evictions);
    }

    public static void recordAnchorCacheSize(int size) {
        ANCHOR_CACHE.size(size);
        StructureBenchmarkRecorder.cacheMaximum("anchor", size);
    }

    /** Hits, misses and evictions of one cache, with its latest and largest reported size. */
    private static final class CacheCounters {
        private final LongAdder hits = new LongAdder();
        private final LongAdder misses = new LongAdder();
        private final LongAdder evictions = new LongAdder();
        private final AtomicLong size = new AtomicLong();
        private final AtomicLong maximumSize = new AtomicLong();

        void lookup(boolean hit, long evicted) {
            (hit ? hits : misses).increment();
            evictions.add(evicted);
        }

        void size(int current) {
            size.set(current);
            maximumSize.accumulateAndGet(current, Math::max);
        }
    }
}
