/*
 * Memoizes the biome samples for variant ranks 0 through 8 of each host island in one process-wide
 * bounded cache, and uses a fully filled profile to reject a host early. sample() creates the
 * profile on demand and resolves each rank once, as long as the resolver returns a sample.
 * isCompleteNearMiss() only reads existing profiles. It answers true once all nine ranks are known
 * and none of their biomes is allowed. Benchmark counters record hits, misses and early rejects.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.BoundedTimedCache;

/** Caches the first near biome samples per host island, keyed by seed, dimension, settings and host. */
final class IslandBiomeProfileCache {
    private static final int NEAR_SAMPLE_COUNT = 9;
    private static final int MAXIMUM_SIZE = 16_384;
    /**
     * The cache takes a size cap of 16,384 entries and a ten-minute idle limit, both passed to
     * BoundedTimedCache.
     */
    private static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(10L);
    private static final BoundedTimedCache<Key, Profile> PROFILES =
        new BoundedTimedCache<>(MAXIMUM_SIZE, IDLE_NANOS);

    private IslandBiomeProfileCache() {
    }

    static Sample sample(
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandFieldSettingsKey settingsKey,
            long layoutSeed,
            IslandField.IslandPreview host,
            int variantRank,
            Supplier<Sample> resolver
    ) {
        // Every call with the same key shares one Profile.
        Profile profile = profile(levelSeed, dimension, settingsKey, layoutSeed, host);
        return profile.sample(variantRank, resolver);
    }

    static boolean isCompleteNearMiss(
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandFieldSettingsKey settingsKey,
            long layoutSeed,
            IslandField.IslandPreview host,
            Set<ResourceLocation> allowedBiomeIds
    ) {
        // Without a non-empty allowed set there is nothing to compare, so there is no early
        // reject.
        if (allowedBiomeIds == null || allowedBiomeIds.isEmpty()) {
            return false;
        }
        // Uses get instead of computeIfAbsent, so a query never creates a profile; an unseen host
        // returns false.
        Profile profile =
            PROFILES.get(Key.of(levelSeed, dimension, settingsKey, layoutSeed, host));
        boolean rejected = profile != null && profile.isCompleteNearMiss(allowedBiomeIds);
        if (rejected) {
            StructureBenchmarkRecorder.increment("defaultGroundBiomeProfileEarlyReject");
        }
        return rejected;
    }

    static void clearForTests() {
        PROFILES.clear();
    }

    private static Profile profile(
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandFieldSettingsKey settingsKey,
            long layoutSeed,
            IslandField.IslandPreview host
    ) {
        Key key = Key.of(levelSeed, dimension, settingsKey, layoutSeed, host);
        return PROFILES.computeIfAbsent(key, Profile::new);
    }

    record Sample(ResourceLocation biomeId, StructureBiomeCandidateEvaluator.BiomeFamily family) {
    }

    private static final class Profile {
        private final HashMap<Integer, Sample> nearSamples = new HashMap<>();

        /**
         * Synchronized, so the resolver runs under the profile's lock. A second caller for the
         * same rank waits, then reads the cached sample instead of resolving again.
         */
        private synchronized Sample sample(int variantRank, Supplier<Sample> resolver) {
            // Ranks outside 0 to 8 bypass both the cache and the counters and call the resolver
            // every time.
            if (variantRank < 0 || variantRank >= NEAR_SAMPLE_COUNT) {
                return resolver.get();
            }
            Sample cached = nearSamples.get(variantRank);
            if (cached != null) {
                StructureBenchmarkRecorder.increment("defaultGroundBiomeProfileSampleHit");
                return cached;
            }
            StructureBenchmarkRecorder.increment("defaultGroundBiomeProfileSampleMiss");
            Sample resolved = resolver.get();
            // A null result is not stored. That rank is retried on the next call, and the profile
            // cannot become complete until it resolves.
            if (resolved != null) {
                nearSamples.put(variantRank, resolved);
            }
            return resolved;
        }

        private synchronized boolean isCompleteNearMiss(Set<ResourceLocation> allowedBiomeIds) {
            // Keys are limited to ranks 0 to 8 and nulls are never stored, so a size of nine means
            // every near rank holds a sample.
            if (nearSamples.size() < NEAR_SAMPLE_COUNT) {
                return false;
            }
            Set<ResourceLocation> observed = new HashSet<>();
            for (Sample sample : nearSamples.values()) {
                if (sample != null && sample.biomeId() != null) {
                    observed.add(sample.biomeId());
                }
            }
            // Samples with a null biome id add nothing to observed. If all nine have a null id,
            // observed is empty and the host is rejected.
            return observed.stream().noneMatch(allowedBiomeIds::contains);
        }
    }

    /**
     * Identifies a host only by X, Z and family, so hosts that differ only in Y or radius share
     * one profile.
     */
    private record Key(
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandFieldSettingsKey settingsKey,
            long layoutSeed,
            int hostX,
            int hostZ,
            IslandField.IslandFamily family
    ) {
        private static Key of(
                long levelSeed,
                ResourceKey<Level> dimension,
                IslandFieldSettingsKey settingsKey,
                long layoutSeed,
                IslandField.IslandPreview host
        ) {
            // A null dimension is stored as the overworld. host must be non-null because its
            // coordinates are read directly.
            return new Key(
                levelSeed,
                dimension == null ? Level.OVERWORLD : dimension,
                settingsKey,
                layoutSeed,
                host.x(),
                host.z(),
                host.family()
            );
        }
    }
}
