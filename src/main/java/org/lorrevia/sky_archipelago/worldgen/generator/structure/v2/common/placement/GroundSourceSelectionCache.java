/*
 * Remembers why selecting a ground source for a host failed, so a repeat query for the same
 * structure, category, dimension, settings, layout seed and nearby positions can return the cached
 * miss without searching again. Entries sit in one shared BoundedTimedCache. recordMiss stores the
 * first reason seen for a key, and isCachedMiss reports a hit only when the stored reason matches
 * the one asked about.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.concurrent.TimeUnit;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIsland;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.BoundedTimedCache;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

final class GroundSourceSelectionCache {
    /**
     * Source and host chunks are grouped into 8 by 8 chunk buckets by key().
     */
    private static final int CHUNK_BUCKET_SIZE = 8;
    private static final int MAXIMUM_SIZE = 16_384;
    private static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(10L);
    /**
     * One static cache shared by all callers, built with a 16,384-entry limit and a ten-minute
     * idle time in nanoseconds.
     */
    private static final BoundedTimedCache<Key, Reason> CACHE = new BoundedTimedCache<>(MAXIMUM_SIZE, IDLE_NANOS);

    private GroundSourceSelectionCache() {
    }

    static boolean isCachedMiss(ResourceLocation structureId,
                                StructurePlacementCategory category,
                                ResourceKey<Level> dimension,
                                SkyIslandSettings settings,
                                long layoutSeed,
                                ChunkPos sourceChunk,
                                HostIsland host,
                                int requiredRadius,
                                Reason reason) {
        // Any null input means no cached answer rather than an exception.
        if (structureId == null || category == null || sourceChunk == null || host == null || reason == null) {
            return false;
        }
        Reason cached = CACHE.get(key(structureId, category, dimension, settings, layoutSeed, sourceChunk, host, requiredRadius));
        // A miss recorded under a different reason does not count, so callers must ask per reason.
        return cached == reason;
    }

    static void recordMiss(ResourceLocation structureId,
                           StructurePlacementCategory category,
                           ResourceKey<Level> dimension,
                           SkyIslandSettings settings,
                           long layoutSeed,
                           ChunkPos sourceChunk,
                           HostIsland host,
                           int requiredRadius,
                           Reason reason) {
        if (structureId == null || category == null || sourceChunk == null || host == null || reason == null) {
            return;
        }
        // putIfAbsent keeps the first reason stored for a key; a later, different reason for the
        // same bucketed key is dropped.
        CACHE.putIfAbsent(key(structureId, category, dimension, settings, layoutSeed, sourceChunk, host, requiredRadius), reason);
    }

    static void clearForTests() {
        CACHE.clear();
    }

    // Source and host positions are bucketed, and the radius banded, so nearby queries share one entry.
    private static Key key(ResourceLocation structureId,
                           StructurePlacementCategory category,
                           ResourceKey<Level> dimension,
                           SkyIslandSettings settings,
                           long layoutSeed,
                           ChunkPos sourceChunk,
                           HostIsland host,
                           int requiredRadius) {
        // A null dimension shares entries with the overworld. The host preview's block X and Z are
        // shifted right by 4 into chunk coordinates before bucketing; for example, block -20 gives
        // chunk -2 and bucket -1.
        return new Key(
            structureId,
            category,
            dimension == null ? Level.OVERWORLD : dimension,
            IslandFieldSettingsKey.from(settings),
            layoutSeed,
            bucket(sourceChunk.x),
            bucket(sourceChunk.z),
            bucket(host.preview().x() >> 4),
            bucket(host.preview().z() >> 4),
            radiusBand(requiredRadius)
        );
    }

    private static int bucket(int chunk) {
        // floorDiv keeps negative chunks in their own buckets: chunks 0 to 7 give 0, chunk 8 gives
        // 1 and chunk -1 gives -1, where plain division would put -1 in bucket 0.
        return Math.floorDiv(chunk, CHUNK_BUCKET_SIZE);
    }

    private static int radiusBand(int requiredRadius) {
        // Radii 0 to 15 give band 0 and radii 16 to 31 give band 1; negative radii clamp to 0, for
        // example -20 / 16 is -1 and becomes 0.
        return Math.max(0, requiredRadius / 16);
    }

    enum Reason {
        NO_COMPATIBLE_SOURCE_BIOME,
        NO_RELAXED_FAMILY_SOURCE_BIOME,
        NO_NATIVE_VALID_SOURCE,
        NO_HOST_RADIUS,
        NO_STABLE_TOP,
        NO_BOUNDS_FIT
    }

    /**
     * The fields are exactly what key() fills in, so two queries share an entry only when all ten
     * match.
     */
    private record Key(ResourceLocation structureId,
                       StructurePlacementCategory category,
                       ResourceKey<Level> dimension,
                       IslandFieldSettingsKey settingsKey,
                       long layoutSeed,
                       int sourceBucketX,
                       int sourceBucketZ,
                       int hostBucketX,
                       int hostBucketZ,
                       int requiredRadiusBand) {
    }
}
