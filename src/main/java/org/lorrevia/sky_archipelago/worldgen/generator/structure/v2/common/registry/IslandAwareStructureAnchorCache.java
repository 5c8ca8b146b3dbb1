/*
 * Memoizes island-aware structure anchor lookups in process-wide bounded caches keyed by a
 * normalized form of each query. It also records which anchor sites have been claimed, so that two
 * different queries cannot both take one site. Both lookup methods try their cache first, run the
 * caller's resolver on a miss, and report hits, misses, cache size and evictions to
 * WorldgenPerformanceMetrics. A single-anchor result also claims its site, and a site already held
 * by another query comes back flagged as a rejected duplicate. Entries expire after ten minutes
 * unread, with room for 16,384 queries per cache and 32,768 claims.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.WorldgenPerformanceMetrics;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchor;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchorCandidates;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.IslandAnchorBiomeFilter;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class IslandAwareStructureAnchorCache {
    private static final int MAXIMUM_QUERY_SIZE = 16_384;
    private static final int MAXIMUM_CLAIM_SIZE = 32_768;
    private static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(10L);
    /**
     * Single anchors and candidate lists use separate caches with the same key type, so a
     * single-anchor query and a candidate query with equal parameters never overwrite each other.
     */
    private static final BoundedTimedCache<QueryKey, Result> RESULTS = new BoundedTimedCache<>(MAXIMUM_QUERY_SIZE, IDLE_NANOS);
    private static final BoundedTimedCache<QueryKey, CandidateResult> CANDIDATE_RESULTS =
            new BoundedTimedCache<>(MAXIMUM_QUERY_SIZE, IDLE_NANOS);
    /**
     * Maps each claimed site to the query that first claimed it; once a claim expires or is
     * evicted, another query can take the site.
     */
    private static final BoundedTimedCache<AnchorClaimKey, QueryKey> CLAIMS = new BoundedTimedCache<>(MAXIMUM_CLAIM_SIZE, IDLE_NANOS);

    private IslandAwareStructureAnchorCache() {
    }

    /**
     * Settings and islandField are not used directly as cache key parts; QueryKey.from reduces
     * them to a settings key and the field's layout seed.
     */
    public record Query(
            long levelSeed,
            ResourceKey<Level> dimension,
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructureFootprint anchorFootprint,
            IslandAnchorBiomeFilter.Key biomeFilterKey,
            int candidateLimit,
            SkyIslandSettings settings,
            IslandField islandField
    ) {
        /**
         * The shorter constructors default to no footprint, the NONE_KEY biome filter and a
         * candidate limit of 1.
         */
        public Query(
                long levelSeed,
                ResourceKey<Level> dimension,
                ResourceLocation structureId,
                StructurePlacementCategory category,
                ChunkPos vanillaOpportunityChunk,
                SkyIslandSettings settings,
                IslandField islandField
        ) {
            this(levelSeed, dimension, structureId, category, vanillaOpportunityChunk, null,
                    IslandAnchorBiomeFilter.NONE_KEY, 1, settings, islandField);
        }

        public Query(
                long levelSeed,
                ResourceKey<Level> dimension,
                ResourceLocation structureId,
                StructurePlacementCategory category,
                ChunkPos vanillaOpportunityChunk,
                StructureFootprint anchorFootprint,
                SkyIslandSettings settings,
                IslandField islandField
        ) {
            this(levelSeed, dimension, structureId, category, vanillaOpportunityChunk, anchorFootprint,
                    IslandAnchorBiomeFilter.NONE_KEY, 1, settings, islandField);
        }

        public Query(
                long levelSeed,
                ResourceKey<Level> dimension,
                ResourceLocation structureId,
                StructurePlacementCategory category,
                ChunkPos vanillaOpportunityChunk,
                StructureFootprint anchorFootprint,
                IslandAnchorBiomeFilter.Key biomeFilterKey,
                SkyIslandSettings settings,
                IslandField islandField
        ) {
            this(levelSeed, dimension, structureId, category, vanillaOpportunityChunk, anchorFootprint,
                    biomeFilterKey, 1, settings, islandField);
        }
    }

    public static Result getOrResolve(Query query, Supplier<Optional<ResolvedIslandStructureAnchor>> resolver) {
        // Wraps a plain resolver so its anchor carries null details.
        return getOrResolveDetailed(query, () -> Resolution.of(resolver.get(), null));
    }

    public static Result getOrResolveDetailed(Query query, Supplier<Resolution> resolver) {
        QueryKey key = QueryKey.from(query);
        // Eviction totals are sampled before and after the lookup so a miss can report how many
        // entries were evicted meanwhile, including evictions caused by other threads.
        long evictionsBefore = RESULTS.expiryEvictions() + RESULTS.sizeEvictions();
        // A hit returns the stored result without checking the claim again.
        Result cached = RESULTS.get(key);
        if (cached != null) {
            WorldgenPerformanceMetrics.recordAnchorCacheLookup(true, 0L);
            // Stored results carry MISS, so the returned copy is relabelled to show how this
            // lookup was served.
            return cached.withDisposition(CacheDisposition.HIT);
        }
        // Because the cache runs this lambda outside its lock, two threads may resolve and claim
        // for the same key; the second finds its own equal key in CLAIMS and is accepted.
        Result resolvedResult = RESULTS.computeIfAbsent(key, () -> {
            Resolution resolution = resolver.get();
            Optional<ResolvedIslandStructureAnchor> resolvedAnchor = resolution.anchor();
            // Empty results are cached too, so a query with no anchor is not resolved again until
            // its entry expires.
            if (resolvedAnchor.isEmpty()) {
                return Result.noAnchor(CacheDisposition.MISS, resolution.details());
            }

            ResolvedIslandStructureAnchor anchor = resolvedAnchor.get();
            AnchorClaimKey claimKey = AnchorClaimKey.from(key, anchor);
            // Claims by an equal query count as its own. If query A claims site S and query B
            // later resolves to S, B gets duplicateRejected true, and its anchor is still
            // returned.
            QueryKey previous = CLAIMS.putIfAbsent(claimKey, key);
            if (previous != null && !previous.equals(key)) {
                return Result.rejectedDuplicate(anchor, CacheDisposition.MISS, resolution.details());
            }
            return Result.resolved(anchor, CacheDisposition.MISS, resolution.details());
        });
        // The reported size is the sum of both query caches; claims are not included.
        WorldgenPerformanceMetrics.recordAnchorCacheSize(RESULTS.size() + CANDIDATE_RESULTS.size());
        WorldgenPerformanceMetrics.recordAnchorCacheLookup(false,
                RESULTS.expiryEvictions() + RESULTS.sizeEvictions() - evictionsBefore);
        // Even when another thread stored the value first, this caller ran the miss path and sees
        // MISS.
        return resolvedResult.withDisposition(CacheDisposition.MISS);
    }

    /**
     * Follows the same cache flow as getOrResolveDetailed but claims no site for any candidate.
     */
    public static CandidateResult getOrResolveCandidates(
            Query query,
            Supplier<CandidateResolution> resolver
    ) {
        QueryKey key = QueryKey.from(query);
        long evictionsBefore = CANDIDATE_RESULTS.expiryEvictions() + CANDIDATE_RESULTS.sizeEvictions();
        CandidateResult cached = CANDIDATE_RESULTS.get(key);
        if (cached != null) {
            WorldgenPerformanceMetrics.recordAnchorCacheLookup(true, 0L);
            return cached.withDisposition(CacheDisposition.HIT);
        }
        CandidateResult resolvedResult = CANDIDATE_RESULTS.computeIfAbsent(key, () -> {
            CandidateResolution resolution = resolver.get();
            return new CandidateResult(
                    resolution.candidates(),
                    CacheDisposition.MISS,
                    resolution.details(),
                    resolution.diagnostics()
            );
        });
        WorldgenPerformanceMetrics.recordAnchorCacheSize(RESULTS.size() + CANDIDATE_RESULTS.size());
        WorldgenPerformanceMetrics.recordAnchorCacheLookup(false,
                CANDIDATE_RESULTS.expiryEvictions() + CANDIDATE_RESULTS.sizeEvictions() - evictionsBefore);
        return resolvedResult.withDisposition(CacheDisposition.MISS);
    }

    /**
     * Returns true when any query, this one included, holds the anchor's site; the check also
     * resets that claim's idle timer.
     */
    public static boolean isClaimed(Query query, ResolvedIslandStructureAnchor anchor) {
        QueryKey key = QueryKey.from(query);
        return CLAIMS.containsKey(AnchorClaimKey.from(key, anchor));
    }

    /**
     * Succeeds when the site is free or already held by an equal query; false means another query
     * owns it. Nothing is stored in the result cache.
     */
    public static boolean claim(Query query, ResolvedIslandStructureAnchor anchor) {
        QueryKey key = QueryKey.from(query);
        AnchorClaimKey claimKey = AnchorClaimKey.from(key, anchor);
        QueryKey previous = CLAIMS.putIfAbsent(claimKey, key);
        return previous == null || previous.equals(key);
    }

    public static void clearForTests() {
        RESULTS.clear();
        CANDIDATE_RESULTS.clear();
        CLAIMS.clear();
    }

    /**
     * The anchor is present both when resolved and when rejected, so callers must check
     * duplicateRejected to tell the two apart.
     */
    public record Result(
            Optional<ResolvedIslandStructureAnchor> anchor,
            boolean duplicateRejected,
            CacheDisposition disposition,
            String details
    ) {
        static Result resolved(ResolvedIslandStructureAnchor anchor, CacheDisposition disposition, String details) {
            return new Result(Optional.of(anchor), false, disposition, details);
        }

        static Result noAnchor(CacheDisposition disposition, String details) {
            return new Result(Optional.empty(), false, disposition, details);
        }

        static Result rejectedDuplicate(ResolvedIslandStructureAnchor anchor, CacheDisposition disposition, String details) {
            return new Result(Optional.of(anchor), true, disposition, details);
        }

        Result withDisposition(CacheDisposition disposition) {
            return new Result(anchor, duplicateRejected, disposition, details);
        }
    }

    public record CandidateResult(
            List<ResolvedIslandStructureAnchorCandidates.Candidate> candidates,
            CacheDisposition disposition,
            String details,
            ResolvedIslandStructureAnchorCandidates.Diagnostics diagnostics
    ) {
        public CandidateResult {
            // A null list becomes empty and any other list is copied into an immutable one, which
            // List.copyOf rejects if it holds null elements.
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
            // Null diagnostics become EMPTY so readers never need a null check.
            diagnostics = diagnostics == null
                    ? ResolvedIslandStructureAnchorCandidates.Diagnostics.EMPTY
                    : diagnostics;
        }

        CandidateResult withDisposition(CacheDisposition disposition) {
            return new CandidateResult(candidates, disposition, details, diagnostics);
        }
    }

    public enum CacheDisposition {
        HIT,
        MISS
    }

    public record Resolution(Optional<ResolvedIslandStructureAnchor> anchor, String details) {
        public static Resolution of(Optional<ResolvedIslandStructureAnchor> anchor, String details) {
            return new Resolution(anchor, details);
        }
    }

    public record CandidateResolution(
            List<ResolvedIslandStructureAnchorCandidates.Candidate> candidates,
            String details,
            ResolvedIslandStructureAnchorCandidates.Diagnostics diagnostics
    ) {
        public CandidateResolution {
            // Uses the same normalization as CandidateResult, so a resolution passes its values
            // through unchanged.
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
            diagnostics = diagnostics == null
                    ? ResolvedIslandStructureAnchorCandidates.Diagnostics.EMPTY
                    : diagnostics;
        }
    }

    /**
     * Equality of this record decides cache hits, and the footprint is reduced to its four bounds,
     * so the key depends on the bounds rather than on the footprint object.
     */
    private record QueryKey(
            long levelSeed,
            ResourceKey<Level> dimension,
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            FootprintKey anchorFootprint,
            IslandAnchorBiomeFilter.Key biomeFilterKey,
            int candidateLimit,
            IslandFieldSettingsKey settingsKey,
            long layoutSeed
    ) {
        static QueryKey from(Query query) {
            // A null dimension maps to the overworld and a null filter key to NONE_KEY, so those
            // queries share entries with explicit ones; islandField must not be null.
            return new QueryKey(
                    query.levelSeed(),
                    query.dimension() == null ? Level.OVERWORLD : query.dimension(),
                    query.structureId(),
                    query.category(),
                    query.vanillaOpportunityChunk(),
                    FootprintKey.from(query.anchorFootprint()),
                    query.biomeFilterKey() == null
                            ? IslandAnchorBiomeFilter.NONE_KEY
                            : query.biomeFilterKey(),
                    query.candidateLimit(),
                    IslandFieldSettingsKey.from(query.settings()),
                    query.islandField().layoutSeed()
            );
        }
    }

    /**
     * Leaves out structure id, category, footprint and candidate limit, so different structures
     * resolving to the same start chunk and site in one world compete for a single claim.
     */
    private record AnchorClaimKey(
            long levelSeed,
            ResourceKey<Level> dimension,
            ChunkPos canonicalStartChunk,
            BlockPos site,
            IslandFieldSettingsKey settingsKey,
            long layoutSeed
    ) {
        static AnchorClaimKey from(QueryKey query, ResolvedIslandStructureAnchor anchor) {
            return new AnchorClaimKey(
                    query.levelSeed(),
                    query.dimension(),
                    anchor.canonicalStartChunk(),
                    anchor.site(),
                    query.settingsKey(),
                    query.layoutSeed()
            );
        }
    }

    private record FootprintKey(int minX, int maxX, int minZ, int maxZ) {
        static FootprintKey from(StructureFootprint footprint) {
            // A null footprint stays null in the key and never matches a bounded footprint.
            if (footprint == null) {
                return null;
            }
            return new FootprintKey(footprint.minX(), footprint.maxX(), footprint.minZ(), footprint.maxZ());
        }
    }

}
