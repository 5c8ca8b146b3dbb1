/*
 * Remembers small-sky placement attempts that found no host, so callers can check whether an
 * equivalent attempt already failed. A key combines structure, category, layout seed, settings, a
 * rounded radius band and a 32-chunk region. One recorded miss therefore covers every chunk in
 * that region and every radius in the same band. The cache is built with a 16,384-entry cap and a
 * ten-minute idle time. Each lookup reports hit or miss, evictions and size to the metrics and
 * benchmark recorders.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.concurrent.TimeUnit;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.WorldgenPerformanceMetrics;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.BoundedTimedCache;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

final class SmallSkyNoHostCache {
    private static final int REGION_SHIFT = 5;
    /**
     * Band width in blocks; radii 1 to 8 all map to band 8.
     */
    private static final int REQUIRED_RADIUS_BAND_BLOCKS = 8;
    private static final int MAXIMUM_SIZE = 16_384;
    private static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(10);

    /**
     * recordMiss only writes NO_HOST, and lookups test presence alone, so the stored reason never
     * changes a lookup result.
     */
    enum Reason {
        NO_HOST,
        NO_STABLE_TOP,
        NO_BIOME_COMPATIBLE_SOURCE,
        NO_BOUNDS_FIT
    }

    private final BoundedTimedCache<Key, Reason> misses = new BoundedTimedCache<>(
            MAXIMUM_SIZE,
            IDLE_NANOS
    );

    boolean isCachedMiss(ResourceLocation structureId, StructurePlacementCategory category, ChunkPos originChunk,
                         IslandField islandField, SkyIslandSettings settings, int requiredRadius) {
        Key key = key(structureId, category, originChunk, islandField, settings, requiredRadius);
        // Eviction counters are sampled before and after get, so the difference counts only
        // evictions that happened during this lookup.
        long evictionsBefore = misses.expiryEvictions() + misses.sizeEvictions();
        boolean cached = misses.get(key) != null;
        long evictions = misses.expiryEvictions() + misses.sizeEvictions() - evictionsBefore;
        WorldgenPerformanceMetrics.recordSmallSkyNoHostCacheLookup(cached, evictions, misses.size());
        if (cached) {
            StructureBenchmarkRecorder.increment("smallSkyNoHostCacheHits");
        } else {
            StructureBenchmarkRecorder.increment("smallSkyNoHostCacheMisses");
        }
        return cached;
    }

    void recordMiss(ResourceLocation structureId, StructurePlacementCategory category, ChunkPos originChunk,
                    IslandField islandField, SkyIslandSettings settings, int requiredRadius) {
        // putIfAbsent leaves an existing entry untouched; the size is still reported after every
        // call.
        misses.putIfAbsent(
                key(structureId, category, originChunk, islandField, settings, requiredRadius),
                Reason.NO_HOST
        );
        WorldgenPerformanceMetrics.recordSmallSkyNoHostCacheSize(misses.size());
    }

    void clearForTests() {
        misses.clear();
    }

    private static Key key(ResourceLocation structureId, StructurePlacementCategory category, ChunkPos originChunk,
                           IslandField islandField, SkyIslandSettings settings, int requiredRadius) {
        // The dimension is fixed to the overworld, so keys never differ by dimension. The layout
        // seed and settings key keep misses from one world configuration apart from another.
        return new Key(
                structureId,
                category,
                Level.OVERWORLD,
                islandField.layoutSeed(),
                IslandFieldSettingsKey.from(settings),
                radiusBand(requiredRadius),
                bucket(originChunk.x),
                bucket(originChunk.z)
        );
    }

    // Groups chunks into square regions of 32 chunks per side.
    private static int bucket(int chunk) {
        // Example: chunks 0 to 31 give 0 and chunk 32 gives 1; floorDiv makes chunk -1 give -1
        // rather than 0, so negative chunks stay out of region 0.
        return Math.floorDiv(chunk, 1 << REGION_SHIFT);
    }

    // Rounds the radius up to the next multiple of the band size.
    private static int radiusBand(int requiredRadius) {
        int normalized = Math.max(0, requiredRadius);
        // Example: 13 gives (13 + 7) / 8 * 8 = 16, 16 stays 16, and 0 or any negative radius gives
        // 0.
        return ((normalized + REQUIRED_RADIUS_BAND_BLOCKS - 1) / REQUIRED_RADIUS_BAND_BLOCKS) * REQUIRED_RADIUS_BAND_BLOCKS;
    }

    /**
     * Record equality over every component makes it the cache key, so two lookups share an entry
     * only when structure, settings, band and region all match.
     */
    private record Key(ResourceLocation structureId,
                       StructurePlacementCategory category,
                       ResourceKey<Level> dimension,
                       long layoutSeed,
                       IslandFieldSettingsKey settingsKey,
                       int requiredRadiusBand,
                       int regionX,
                       int regionZ) {
    }
}
