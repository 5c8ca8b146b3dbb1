/*
 * Caches structure/biome compatibility answers in one JVM-wide bounded, idle-expiring cache, so
 * placement code can reuse earlier checks. Callers write results with record and read them with
 * lookup. Both build the same seven-part Key, with chunk coordinates reduced to 8-chunk buckets so
 * that nearby chunks share one entry. lookup returns UNKNOWN on a miss and sends hit/miss,
 * eviction and size figures to the performance metrics and the benchmark recorder. The two
 * shorthand methods fix dimension to the overworld, settings to null and both buckets to 0.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.concurrent.TimeUnit;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.worldgen.WorldgenPerformanceMetrics;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.BoundedTimedCache;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * Bounded, non-persistent cache of structure/biome compatibility results.
 *
 * <p>Entries are keyed by structure, biome, placement category, dimension, field settings and an
 * 8x8 chunk bucket, and expire after a period without access.
 */
final class StructureBiomeIncompatibilityCache {
    private static final int CHUNK_BUCKET_SIZE = 8;
    private static final int MAXIMUM_SIZE = 32_768;
    /**
     * Ten minutes expressed in nanoseconds, passed to the cache as its idle expiry.
     */
    private static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(10L);
    private static final BoundedTimedCache<Key, Compatibility> CACHE =
            new BoundedTimedCache<>(MAXIMUM_SIZE, IDLE_NANOS);

    private StructureBiomeIncompatibilityCache() {
    }

    static Compatibility lookup(
            ResourceLocation structureId,
            ResourceLocation biomeId,
            StructurePlacementCategory category,
            ResourceKey<Level> dimension,
            IslandFieldSettingsKey settingsKey,
            int chunkX,
            int chunkZ
    ) {
        // A null structure, biome or category gives UNKNOWN without touching the cache or any
        // metric. Dimension and settingsKey may be null, and a null value then becomes part of the
        // key.
        if (structureId == null || biomeId == null || category == null) {
            return Compatibility.UNKNOWN;
        }
        Key key = new Key(
                structureId,
                biomeId,
                category,
                dimension,
                settingsKey,
                bucket(chunkX),
                bucket(chunkZ)
        );
        // Reading both eviction counters before and after get lets the metric report how many
        // evictions were counted across this one lookup.
        long evictionsBefore = CACHE.expiryEvictions() + CACHE.sizeEvictions();
        Compatibility cached = CACHE.get(key);
        long evictions = CACHE.expiryEvictions() + CACHE.sizeEvictions() - evictionsBefore;
        WorldgenPerformanceMetrics.recordBiomeIncompatibilityCacheLookup(cached != null, evictions, CACHE.size());
        if (cached != null) {
            StructureBenchmarkRecorder.increment("biomeIncompatibilityCacheHits");
        } else {
            StructureBenchmarkRecorder.increment("biomeIncompatibilityCacheMisses");
        }
        // A miss maps to UNKNOWN, so callers never receive null.
        return cached == null ? Compatibility.UNKNOWN : cached;
    }

    static boolean isKnownIncompatible(
            ResourceLocation structureId,
            ResourceLocation biomeId,
            StructurePlacementCategory category
    ) {
        // Reads only the fixed key of overworld, null settings and bucket (0, 0). It therefore
        // sees only entries stored at that key, such as those written by recordIncompatible when
        // category is SMALL_SKY.
        return lookup(structureId, biomeId, category, Level.OVERWORLD, null, 0, 0)
                == Compatibility.INCOMPATIBLE;
    }

    static void record(
            ResourceLocation structureId,
            ResourceLocation biomeId,
            StructurePlacementCategory category,
            ResourceKey<Level> dimension,
            IslandFieldSettingsKey settingsKey,
            int chunkX,
            int chunkZ,
            Compatibility compatibility
    ) {
        // A null compatibility is dropped as well, so no null value is ever stored.
        if (structureId == null || biomeId == null || category == null || compatibility == null) {
            return;
        }
        CACHE.putIfAbsent(
                new Key(
                        structureId,
                        biomeId,
                        category,
                        dimension,
                        settingsKey,
                        bucket(chunkX),
                        bucket(chunkZ)
                ),
                compatibility
        );
        WorldgenPerformanceMetrics.recordBiomeIncompatibilityCacheSize(CACHE.size());
    }

    static void recordIncompatible(ResourceLocation structureId, ResourceLocation biomeId) {
        record(
                structureId,
                biomeId,
                StructurePlacementCategory.SMALL_SKY,
                Level.OVERWORLD,
                null,
                0,
                0,
                Compatibility.INCOMPATIBLE
        );
    }

    /**
     * Empties the static cache, which is otherwise shared across tests.
     */
    static void clearForTests() {
        CACHE.clear();
    }

    /**
     * UNKNOWN is what lookup returns when there is no cached answer or its arguments are unusable.
     */
    enum Compatibility {
        COMPATIBLE,
        INCOMPATIBLE,
        UNKNOWN
    }

    /**
     * floorDiv rounds toward negative infinity. For example, chunk -1 gives bucket -1 and chunk 9
     * gives bucket 1, whereas plain division would put -1 in bucket 0.
     */
    private static int bucket(int chunk) {
        return Math.floorDiv(chunk, CHUNK_BUCKET_SIZE);
    }

    /**
     * Record equality compares all seven components, so entries with the same structure, biome and
     * bucket stay separate when their category, dimension or settings differ.
     */
    private record Key(
            ResourceLocation structureId,
            ResourceLocation biomeId,
            StructurePlacementCategory category,
            ResourceKey<Level> dimension,
            IslandFieldSettingsKey settingsKey,
            int chunkBucketX,
            int chunkBucketZ
    ) {
    }
}
