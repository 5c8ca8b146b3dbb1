/*
 * Resolves where an island-aware structure should anchor near a vanilla structure opportunity
 * chunk. It checks eligibility and origin diversity, gathers island previews around the chunk's
 * middle block, and selects host islands. It then asks the site selector for placement sites on
 * each host that passes the diversity gate, ranking biome-preferred candidates ahead of merely
 * allowed ones. The cached entry points hand IslandAwareStructureAnchorCache a query plus a
 * supplier that runs the resolution, and claim and isClaimed rebuild a query so they refer to that
 * cache. A StructurePlacementBudget counts hosts and site offsets across the search, and a
 * per-instance no-host cache short-circuits small-sky regions already found to have no host.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.WorldgenPerformanceMetrics;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandShapeArchetype;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructurePlacementBudget;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIsland;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIslandKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostQuery;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.IslandPlacementSite;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchor;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchorCandidates;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.policy.StructurePlacementPolicies;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.policy.StructureSearchRadiusResolver;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.IslandAwareStructureAnchorCache;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class IslandAwareStructureAnchorResolver {
    /**
     * Candidate count callers may pass; requests to the candidate entry points are clamped into
     * the MIN_CANDIDATE_LIMIT..MAX_CANDIDATE_LIMIT range, currently 4 to 24.
     */
    public static final int DEFAULT_CANDIDATE_LIMIT = 8;
    /**
     * Lower and upper bounds on the site-offset slice one host receives when DEFAULT structures
     * divide a shared budget in defaultSiteOffsetSliceBudget.
     */
    private static final int DEFAULT_MIN_PER_HOST_SITE_OFFSETS = 8;
    private static final int DEFAULT_MAX_PER_HOST_SITE_OFFSETS = 28;
    /**
     * Bounds applied by clampCandidateLimit; the upper bound is tied to the underground scan limit
     * so the two stay equal.
     */
    private static final int MIN_CANDIDATE_LIMIT = 4;
    public static final int UNDERGROUND_SCAN_CANDIDATE_LIMIT = 24;
    private static final int MAX_CANDIDATE_LIMIT = UNDERGROUND_SCAN_CANDIDATE_LIMIT;

    /**
     * Collaborators that run the search stages in order: host previews, host selection, per-host
     * site selection, diversity gating, and the small-sky miss memory.
     */
    private final IslandHostIndex hostIndex;
    private final StructureHostSelector hostSelector;
    private final IslandSiteSelector siteSelector;
    private final StructureDiversityGate diversityGate;
    /**
     * Holds state between calls on this instance, so a region recorded as a miss stays skipped
     * until clearCachesForTests runs.
     */
    private final SmallSkyNoHostCache noHostCache;

    /**
     * Wires a fresh set of collaborators, giving the site selector its own overlap guard.
     */
    public IslandAwareStructureAnchorResolver() {
        this(new IslandHostIndex(), new StructureHostSelector(), new IslandSiteSelector(new StructureOverlapGuard()), new StructureDiversityGate(), new SmallSkyNoHostCache());
    }

    /**
     * Accepts collaborators directly and stores them without null checks, so each must be non-null
     * before any resolution runs.
     */
    IslandAwareStructureAnchorResolver(
            IslandHostIndex hostIndex,
            StructureHostSelector hostSelector,
            IslandSiteSelector siteSelector,
            StructureDiversityGate diversityGate,
            SmallSkyNoHostCache noHostCache
    ) {
        this.hostIndex = hostIndex;
        this.hostSelector = hostSelector;
        this.siteSelector = siteSelector;
        this.diversityGate = diversityGate;
        this.noHostCache = noHostCache;
    }

    /**
     * Convenience overload that resolves with no biome filtering.
     */
    public IslandAwareStructureAnchorCache.Result getOrResolve(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            ResourceKey<Level> dimension
    ) {
        return getOrResolve(structureId, category, vanillaOpportunityChunk, policy, anchorFootprint, islandField, settings, levelSeed, dimension, IslandAnchorBiomeFilter.NONE);
    }

    /**
     * Cached single-anchor lookup: the resolution it triggers asks for one candidate and returns
     * the first, preferred-biome sites winning over allowed ones.
     */
    public IslandAwareStructureAnchorCache.Result getOrResolve(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandAnchorBiomeFilter biomeFilter
    ) {
        // A null filter is normalised before the key is built, so a null filter and NONE produce
        // the same cache key and the same resolution.
        IslandAnchorBiomeFilter effectiveBiomeFilter = biomeFilter == null ? IslandAnchorBiomeFilter.NONE : biomeFilter;
        IslandAwareStructureAnchorCache.Query query = new IslandAwareStructureAnchorCache.Query(
                levelSeed,
                dimension,
                structureId,
                category,
                vanillaOpportunityChunk,
                anchorFootprint,
                effectiveBiomeFilter.key(),
                settings,
                islandField
        );
        // The dimension only goes into the cache query; the resolution itself does not receive it.
        return IslandAwareStructureAnchorCache.getOrResolveDetailed(
                query,
                () -> resolveWithDetails(structureId, category, vanillaOpportunityChunk, policy, anchorFootprint, islandField, settings, levelSeed, effectiveBiomeFilter)
        );
    }

    /**
     * Same as the budgeted overload below, but with an unlimited budget, so only the candidate
     * limit and the site selector bound the search.
     */
    public ResolvedIslandStructureAnchorCandidates getOrResolveCandidates(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandAnchorBiomeFilter biomeFilter,
            int candidateLimit
    ) {
        return getOrResolveCandidates(
                structureId,
                category,
                vanillaOpportunityChunk,
                policy,
                anchorFootprint,
                islandField,
                settings,
                levelSeed,
                dimension,
                biomeFilter,
                candidateLimit,
                StructurePlacementBudget.unlimited()
        );
    }

    /**
     * Cached multi-candidate lookup. The shared budget is charged only when the cache actually
     * runs the supplier, so a caller cannot assume usage grows on every call.
     */
    public ResolvedIslandStructureAnchorCandidates getOrResolveCandidates(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandAnchorBiomeFilter biomeFilter,
            int candidateLimit,
            StructurePlacementBudget budget
    ) {
        IslandAnchorBiomeFilter effectiveBiomeFilter = biomeFilter == null ? IslandAnchorBiomeFilter.NONE : biomeFilter;
        // Clamped before it reaches both the query and the resolution, so both see the same limit;
        // for example, 1 becomes 4 and 100 becomes 24.
        int effectiveLimit = clampCandidateLimit(candidateLimit);
        IslandAwareStructureAnchorCache.Query query = query(
                structureId,
                category,
                vanillaOpportunityChunk,
                anchorFootprint,
                islandField,
                settings,
                levelSeed,
                dimension,
                effectiveBiomeFilter,
                effectiveLimit
        );
        IslandAwareStructureAnchorCache.CandidateResult result = IslandAwareStructureAnchorCache.getOrResolveCandidates(
                query,
                () -> resolveCandidates(
                        structureId,
                        category,
                        vanillaOpportunityChunk,
                        policy,
                        anchorFootprint,
                        islandField,
                        settings,
                        levelSeed,
                        effectiveBiomeFilter,
                        effectiveLimit,
                        budget
                )
        );
        // Repackages the cache result with the originating chunk, category and structure id so the
        // caller gets a self-describing candidate set.
        return new ResolvedIslandStructureAnchorCandidates(
                vanillaOpportunityChunk,
                category,
                structureId,
                result.candidates(),
                result.disposition(),
                result.details(),
                result.diagnostics()
        );
    }

    /**
     * Rebuilds the query from the anchor's own structure id, category and opportunity chunk. It
     * uses the query overload that fixes the candidate limit at 1, and a null anchor is never
     * reported as claimed.
     */
    public boolean isClaimed(
            ResolvedIslandStructureAnchor anchor,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandAnchorBiomeFilter biomeFilter
    ) {
        if (anchor == null) {
            return false;
        }
        IslandAwareStructureAnchorCache.Query query = query(anchor.structureId(), anchor.category(), anchor.vanillaOpportunityChunk(),
                anchorFootprint, islandField, settings, levelSeed, dimension,
                biomeFilter == null ? IslandAnchorBiomeFilter.NONE : biomeFilter);
        return IslandAwareStructureAnchorCache.isClaimed(query, anchor);
    }

    /**
     * Claims the anchor in the cache under the same kind of query isClaimed builds and returns the
     * cache's answer; a null anchor is rejected with false before the cache is touched.
     */
    public boolean claim(
            ResolvedIslandStructureAnchor anchor,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandAnchorBiomeFilter biomeFilter
    ) {
        if (anchor == null) {
            return false;
        }
        IslandAwareStructureAnchorCache.Query query = query(anchor.structureId(), anchor.category(), anchor.vanillaOpportunityChunk(),
                anchorFootprint, islandField, settings, levelSeed, dimension,
                biomeFilter == null ? IslandAnchorBiomeFilter.NONE : biomeFilter);
        return IslandAwareStructureAnchorCache.claim(query, anchor);
    }

    /**
     * Overload without a footprint; the null footprint makes resolution fall back to
     * bootstrapFootprint.
     */
    public IslandAwareStructureAnchorCache.Result getOrResolve(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            ResourceKey<Level> dimension
    ) {
        return getOrResolve(structureId, category, vanillaOpportunityChunk, policy, null, islandField, settings, levelSeed, dimension);
    }

    /**
     * Uncached resolution with no biome filtering; each call repeats the full host and site
     * search.
     */
    public Optional<ResolvedIslandStructureAnchor> resolve(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed
    ) {
        return resolve(structureId, category, vanillaOpportunityChunk, policy, anchorFootprint, islandField,
                settings, levelSeed, IslandAnchorBiomeFilter.NONE);
    }

    /**
     * Runs the search directly, bypassing IslandAwareStructureAnchorCache, and returns only the
     * anchor, dropping the detail string.
     */
    public Optional<ResolvedIslandStructureAnchor> resolve(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            IslandAnchorBiomeFilter biomeFilter
    ) {
        return resolveWithDetails(structureId, category, vanillaOpportunityChunk, policy, anchorFootprint, islandField, settings, levelSeed,
                biomeFilter == null ? IslandAnchorBiomeFilter.NONE : biomeFilter).anchor();
    }

    /**
     * Footprint-less variant of the filtered resolve; bootstrapFootprint stands in for the missing
     * footprint.
     */
    public Optional<ResolvedIslandStructureAnchor> resolve(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            IslandAnchorBiomeFilter biomeFilter
    ) {
        return resolve(structureId, category, vanillaOpportunityChunk, policy, null, islandField, settings, levelSeed,
                biomeFilter);
    }

    /**
     * Asks for a single candidate without clamping, so the site selector receives limit 1 and the
     * host loop can stop after the first host that yields a candidate.
     */
    private IslandAwareStructureAnchorCache.Resolution resolveWithDetails(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            IslandAnchorBiomeFilter biomeFilter
    ) {
        IslandAwareStructureAnchorCache.CandidateResolution candidates =
                resolveCandidates(structureId, category, vanillaOpportunityChunk, policy, anchorFootprint, islandField, settings, levelSeed, biomeFilter, 1);
        // The first candidate comes from the preferred bucket when any exist, because
        // resolveCandidates places preferred candidates first.
        Optional<ResolvedIslandStructureAnchor> anchor = candidates.candidates().isEmpty()
                ? Optional.empty()
                : Optional.of(candidates.candidates().getFirst().anchor());
        return IslandAwareStructureAnchorCache.Resolution.of(anchor, candidates.details());
    }

    /**
     * Unlimited-budget form used by the uncached and single-anchor paths.
     */
    private IslandAwareStructureAnchorCache.CandidateResolution resolveCandidates(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            IslandAnchorBiomeFilter biomeFilter,
            int candidateLimit
    ) {
        return resolveCandidates(structureId, category, vanillaOpportunityChunk, policy, anchorFootprint,
                islandField, settings, levelSeed, biomeFilter, candidateLimit, StructurePlacementBudget.unlimited());
    }

    /**
     * Core search. Early exits return empty diagnostics without touching the budget; otherwise
     * hosts are visited in selection order, sites are gathered per host, duplicates are dropped,
     * and results are ordered preferred-first and trimmed to candidateLimit.
     */
    private IslandAwareStructureAnchorCache.CandidateResolution resolveCandidates(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            IslandAnchorBiomeFilter biomeFilter,
            int candidateLimit,
            StructurePlacementBudget budget
    ) {
        // The budget may already have been used by earlier calls, so these snapshots let metrics
        // and diagnostics report only what this call consumed.
        int initialHostsUsed = budget.hostsUsed();
        int initialSiteOffsetsUsed = budget.siteOffsetsUsed();
        if (!isEligible(structureId, category) || policy == null) {
            return new IslandAwareStructureAnchorCache.CandidateResolution(
                    List.of(),
                    "not_eligible_or_missing_policy",
                    ResolvedIslandStructureAnchorCandidates.Diagnostics.EMPTY
            );
        }

        StructureDiversityGate.OriginResult originDiversity =
                diversityGate.evaluateOrigin(structureId, vanillaOpportunityChunk, policy);
        if (!originDiversity.accepted()) {
            return new IslandAwareStructureAnchorCache.CandidateResolution(
                    List.of(),
                    "origin_diversity_rejected",
                    ResolvedIslandStructureAnchorCandidates.Diagnostics.EMPTY
            );
        }

        // The search centres on the middle block of the opportunity chunk; for chunk (2, 3) that
        // is block x 40, z 56.
        HostQuery query = new HostQuery(
                structureId,
                category,
                vanillaOpportunityChunk,
                vanillaOpportunityChunk.getMiddleBlockX(),
                vanillaOpportunityChunk.getMiddleBlockZ(),
                StructureSearchRadiusResolver.resolve(policy, settings),
                policy
        );
        // When no footprint is given, bootstrapFootprint is called twice. It depends only on the
        // chunk and policy, so both calls give equal bounds, and the required radius matches the
        // footprint used for placement.
        int requiredRadius = StructureHostSelector.requiredRadius(anchorFootprint != null ? anchorFootprint : bootstrapFootprint(vanillaOpportunityChunk, policy), policy);
        StructureFootprint placementFootprint = anchorFootprint != null ? anchorFootprint : bootstrapFootprint(vanillaOpportunityChunk, policy);
        // Only SMALL_SKY consults the miss cache. A hit records a zero-sized search in the metrics
        // and skips the host index entirely.
        if (category == StructurePlacementCategory.SMALL_SKY
                && noHostCache.isCachedMiss(structureId, category, vanillaOpportunityChunk, islandField, settings, requiredRadius)) {
            WorldgenPerformanceMetrics.recordStructureHostSearch(0, 0, 0);
            return new IslandAwareStructureAnchorCache.CandidateResolution(
                    List.of(),
                    "cached_no_host_region",
                    ResolvedIslandStructureAnchorCandidates.Diagnostics.EMPTY
            );
        }
        List<IslandField.IslandPreview> previews = hostIndex.previewsFor(query, islandField, settings);
        StructureHostSelector.Selection hostSelection =
                hostSelector.selectHosts(query, previews, placementFootprint, islandField, settings, null, budget);
        // A small-sky miss is remembered under the same key fields the lookup above uses,
        // including requiredRadius, so a later call with a different footprint radius is checked
        // afresh.
        if (category == StructurePlacementCategory.SMALL_SKY && hostSelection.hosts().isEmpty()) {
            noHostCache.recordMiss(structureId, category, vanillaOpportunityChunk, islandField, settings, requiredRadius);
        }

        // Counters accumulated over every visited host and reported in the diagnostics and failure
        // detail.
        int biomeRejectedCandidates = 0;
        ResourceLocation firstRejectedBiome = null;
        ResourceLocation lastRejectedBiome = null;
        int siteRejectedOutsideRadius = 0;
        int siteRejectedMissingColumns = 0;
        int siteRejectedPoorGrounding = 0;
        int siteRejectedTopVariation = 0;
        int preScoreHardRejectedOutsideRadius = 0;
        int preScoreHardRejectedMissingCenter = 0;
        int preScoreSoftCandidates = 0;
        int finalOverlapRejected = 0;
        boolean expansionTriggered = false;
        // The primary family and archetype come from the first selected host even if the diversity
        // gate later rejects it; they are empty strings when no host was selected.
        String primarySelectedHostFamily = hostSelection.hosts().isEmpty()
                ? ""
                : hostSelection.hosts().getFirst().preview().family().name();
        String primarySelectedHostArchetype = hostSelection.hosts().isEmpty()
                ? ""
                : hostSelection.hosts().getFirst().preview().archetype().name();
        int selectedAnchorPlateauHosts = 0;
        int selectedSatelliteHosts = 0;
        int selectedClassicHosts = 0;
        int selectedBowlCraterHosts = 0;
        int selectedCrescentHosts = 0;
        int selectedTerraceHosts = 0;
        // Tallies every selected host, including those the diversity gate will skip. Families
        // other than the two named and archetypes other than the four named are not counted.
        for (HostIsland selectedHost : hostSelection.hosts()) {
            if (selectedHost.preview().family() == IslandField.IslandFamily.ANCHOR_PLATEAU) {
                selectedAnchorPlateauHosts++;
            } else if (selectedHost.preview().family() == IslandField.IslandFamily.SATELLITE) {
                selectedSatelliteHosts++;
            }
            IslandShapeArchetype archetype = selectedHost.preview().archetype();
            if (archetype == IslandShapeArchetype.CLASSIC) {
                selectedClassicHosts++;
            } else if (archetype == IslandShapeArchetype.BOWL_CRATER) {
                selectedBowlCraterHosts++;
            } else if (archetype == IslandShapeArchetype.CRESCENT) {
                selectedCrescentHosts++;
            } else if (archetype == IslandShapeArchetype.TERRACE) {
                selectedTerraceHosts++;
            }
        }
        // Two buckets keep biome-preferred candidates ahead of allowed ones. The seen set drops
        // any later anchor whose canonical start chunk already appeared, so earlier hosts win
        // ties.
        ArrayList<ResolvedIslandStructureAnchorCandidates.Candidate> preferredCandidates = new ArrayList<>();
        ArrayList<ResolvedIslandStructureAnchorCandidates.Candidate> allowedCandidates = new ArrayList<>();
        Set<AnchorCandidateKey> seenCandidates = new HashSet<>();

        // Counts every host, including diversity-rejected ones, so remainingHosts in the slice
        // calculation treats rejected hosts as already passed.
        int hostNumber = 0;
        for (HostIsland host : hostSelection.hosts()) {
            hostNumber++;
            HostIslandKey hostKey = HostIslandKey.from(host);
            StructureDiversityGate.HostResult hostDiversity = diversityGate.evaluateHost(structureId, category, hostKey, policy);
            // A rejected host spends no site offsets and adds no rejection counts.
            if (!hostDiversity.accepted()) {
                continue;
            }
            // Default structures spread the shared site offset budget across the remaining hosts.
            StructurePlacementBudget siteBudget = budget;
            // Other categories pass the shared budget straight to the site selector, where one
            // host may consume all of it.
            if (category == StructurePlacementCategory.DEFAULT && !budget.siteOffsetExhausted()) {
                int remainingOffsets = budget.remainingSiteOffsets();
                // hostNumber is already incremented for the current host, so this count includes
                // it. Example: with 5 hosts, the first host sees 5 - 1 + 1 = 5 remaining.
                int remainingHosts = hostSelection.hosts().size() - hostNumber + 1;
                int existingCandidates = preferredCandidates.size() + allowedCandidates.size();
                int hostSlice = defaultSiteOffsetSliceBudget(
                        remainingOffsets,
                        remainingHosts,
                        existingCandidates,
                        candidateLimit
                );
                // A separate budget is created only when the slice actually restricts the host.
                // For example, with 40 offsets left, 3 hosts left, no candidates and limit 8, the
                // slice is 24, so this host gets a 24-offset budget.
                if (hostSlice > 0 && hostSlice < remainingOffsets) {
                    siteBudget = StructurePlacementBudget.limited(Integer.MAX_VALUE, hostSlice, Integer.MAX_VALUE);
                }
            }
            IslandSiteSelector.Selection siteSelection = siteSelector.selectSites(
                    query,
                    host,
                    policy,
                    category,
                    placementFootprint,
                    placementFootprint,
                    islandField,
                    settings,
                    levelSeed,
                    biomeFilter,
                    candidateLimit,
                    siteBudget
            );
            // Identity comparison detects the temporary slice budget; its usage is charged back so
            // the shared budget, its exhaustion check and the metrics reflect the offsets spent.
            if (siteBudget != budget) {
                budget.consumeSiteOffsets(siteBudget.siteOffsetsUsed());
            }
            biomeRejectedCandidates += siteSelection.biomeRejections();
            // Reasons the selector did not report contribute zero through getOrDefault.
            siteRejectedOutsideRadius += siteSelection.rejections().getOrDefault(
                    IslandSiteSelector.RejectionReason.OUTSIDE_USABLE_RADIUS,
                    0
            );
            siteRejectedMissingColumns += siteSelection.rejections().getOrDefault(
                    IslandSiteSelector.RejectionReason.MISSING_COLUMNS,
                    0
            );
            siteRejectedPoorGrounding += siteSelection.rejections().getOrDefault(
                    IslandSiteSelector.RejectionReason.POOR_GROUNDING,
                    0
            );
            siteRejectedTopVariation += siteSelection.rejections().getOrDefault(
                    IslandSiteSelector.RejectionReason.HIGH_TOP_VARIATION,
                    0
            );
            preScoreHardRejectedOutsideRadius += siteSelection.preScoreHardRejectedOutsideRadius();
            preScoreHardRejectedMissingCenter += siteSelection.preScoreHardRejectedMissingCenter();
            preScoreSoftCandidates += siteSelection.preScoreSoftCandidates();
            finalOverlapRejected += siteSelection.finalOverlapRejected();
            expansionTriggered |= siteSelection.expansionTriggered();
            // Keeps the first non-null rejected biome seen across hosts and the latest non-null
            // one, so the pair brackets the rejections for the failure detail.
            if (firstRejectedBiome == null) {
                firstRejectedBiome = siteSelection.firstRejectedBiome();
            }
            if (siteSelection.lastRejectedBiome() != null) {
                lastRejectedBiome = siteSelection.lastRejectedBiome();
            }
            // An unsuccessful host still contributes rejection counts but no candidates.
            if (!siteSelection.successful()) {
                continue;
            }

            for (IslandSiteSelector.Candidate siteCandidate : siteSelection.candidates()) {
                IslandPlacementSite site = siteCandidate.site();
                ResolvedIslandStructureAnchor anchor = new ResolvedIslandStructureAnchor(
                        vanillaOpportunityChunk,
                        siteCandidate.canonicalStartChunk(),
                        new BlockPos(site.x(), site.y(), site.z()),
                        host,
                        hostKey,
                        category,
                        structureId
                );
                AnchorCandidateKey key = AnchorCandidateKey.from(anchor);
                // Duplicates are neither added nor counted in either bucket's size.
                if (!seenCandidates.add(key)) {
                    continue;
                }
                // The detail string repeats the biome decision alongside host key and quality
                // score for diagnostic output.
                ResolvedIslandStructureAnchorCandidates.Candidate candidate =
                        new ResolvedIslandStructureAnchorCandidates.Candidate(
                                anchor,
                                formatBiomeDecision(siteCandidate.biomeDecision()),
                                "host=" + hostKey
                                        + ", biomeDecision=" + formatBiomeDecision(siteCandidate.biomeDecision())
                                        + ", qualityScore=" + siteCandidate.qualityScore()
                        );
                // A missing biome decision is treated as allowed, never preferred.
                if (siteCandidate.biomeDecision() != null
                        && siteCandidate.biomeDecision().status() == IslandAnchorBiomeFilter.Status.PREFERRED) {
                    preferredCandidates.add(candidate);
                } else {
                    allowedCandidates.add(candidate);
                }
            }
            // Checked only after a whole host's sites are added, so the buckets can exceed the
            // limit; trimming happens when the final list is assembled.
            if (preferredCandidates.size() + allowedCandidates.size() >= candidateLimit) {
                break;
            }
            // Host exhaustion is only checked here, after a host has been processed, so the
            // current host always finishes.
            if (budget.hostExhausted() || budget.siteOffsetExhausted()) {
                break;
            }
        }
        // Records the preview count plus the hosts and site offsets this call consumed.
        WorldgenPerformanceMetrics.recordStructureHostSearch(
                previews.size(),
                budget.hostsUsed() - initialHostsUsed,
                budget.siteOffsetsUsed() - initialSiteOffsetsUsed
        );
        ResolvedIslandStructureAnchorCandidates.Diagnostics diagnostics =
                new ResolvedIslandStructureAnchorCandidates.Diagnostics(
                        hostSelection.previewCount(),
                        hostSelection.hosts().size(),
                        budget.siteOffsetsUsed() - initialSiteOffsetsUsed,
                        siteRejectedOutsideRadius,
                        siteRejectedMissingColumns,
                        siteRejectedPoorGrounding,
                        siteRejectedTopVariation,
                        biomeRejectedCandidates,
                        preScoreHardRejectedOutsideRadius,
                        preScoreHardRejectedMissingCenter,
                        preScoreSoftCandidates,
                        finalOverlapRejected,
                        primarySelectedHostFamily,
                        primarySelectedHostArchetype,
                        selectedAnchorPlateauHosts,
                        selectedSatelliteHosts,
                        selectedClassicHosts,
                        selectedBowlCraterHosts,
                        selectedCrescentHosts,
                        selectedTerraceHosts,
                        expansionTriggered,
                        budget.siteOffsetExhausted()
                );

        // Fills preferred candidates first, then allowed ones, until the limit. For example, limit
        // 4 with 3 preferred and 5 allowed yields the 3 preferred and the first allowed.
        ArrayList<ResolvedIslandStructureAnchorCandidates.Candidate> candidates = new ArrayList<>(candidateLimit);
        addUpToLimit(candidates, preferredCandidates, candidateLimit);
        addUpToLimit(candidates, allowedCandidates, candidateLimit);
        if (!candidates.isEmpty()) {
            return new IslandAwareStructureAnchorCache.CandidateResolution(
                    candidates,
                    "candidateCount=" + candidates.size()
                            + ", preferredCandidates=" + preferredCandidates.size()
                            + ", allowedCandidates=" + allowedCandidates.size()
                            + ", biomeRejectedCandidates=" + biomeRejectedCandidates,
                    diagnostics
            );
        }

        // This detail label is also returned when no host was selected or every host was skipped,
        // not only when biomes rejected every site.
        return new IslandAwareStructureAnchorCache.CandidateResolution(
                List.of(),
                "no_biome_compatible_anchor"
                        + ", selectedHosts=" + hostSelection.hosts().size()
                        + ", preferredCandidates=" + preferredCandidates.size()
                        + ", allowedCandidates=" + allowedCandidates.size()
                        + ", siteOffsetsEvaluated=" + (budget.siteOffsetsUsed() - initialSiteOffsetsUsed)
                        + ", rejectedOutsideRadius=" + siteRejectedOutsideRadius
                        + ", rejectedMissingColumns=" + siteRejectedMissingColumns
                        + ", rejectedPoorGrounding=" + siteRejectedPoorGrounding
                        + ", rejectedTopVariation=" + siteRejectedTopVariation
                        + ", preScoreSoftCandidates=" + preScoreSoftCandidates
                        + ", biomeRejectedCandidates=" + biomeRejectedCandidates
                        + ", firstRejectedBiome=" + firstRejectedBiome
                        + ", lastRejectedBiome=" + lastRejectedBiome,
                diagnostics
        );
    }

    /**
     * Uncached resolution with neither footprint nor biome filter.
     */
    public Optional<ResolvedIslandStructureAnchor> resolve(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructurePlacementPolicy policy,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed
    ) {
        return resolve(structureId, category, vanillaOpportunityChunk, policy, null, islandField, settings, levelSeed);
    }

    /**
     * Renders a decision as status:biomeId, or "none" when absent, for candidate labels and detail
     * strings.
     */
    private static String formatBiomeDecision(IslandAnchorBiomeFilter.Decision decision) {
        if (decision == null) {
            return "none";
        }
        return decision.status() + ":" + decision.biomeId();
    }

    /**
     * Copies in source order and stops once the target reaches the limit, so a target already at
     * the limit takes nothing more.
     */
    private static void addUpToLimit(
            List<ResolvedIslandStructureAnchorCandidates.Candidate> target,
            List<ResolvedIslandStructureAnchorCandidates.Candidate> source,
            int limit
    ) {
        for (ResolvedIslandStructureAnchorCandidates.Candidate candidate : source) {
            if (target.size() >= limit) {
                break;
            }
            target.add(candidate);
        }
    }

    /**
     * Example: a request of 1 becomes 4, 10 stays 10, and 50 becomes 24.
     */
    private static int clampCandidateLimit(int candidateLimit) {
        return Math.max(MIN_CANDIDATE_LIMIT, Math.min(MAX_CANDIDATE_LIMIT, candidateLimit));
    }

    /**
     * Query with the candidate limit fixed at 1, the form claim and isClaimed use.
     */
    private static IslandAwareStructureAnchorCache.Query query(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandAnchorBiomeFilter biomeFilter
    ) {
        return query(structureId, category, vanillaOpportunityChunk, anchorFootprint, islandField, settings,
                levelSeed, dimension, biomeFilter, 1);
    }

    private static IslandAwareStructureAnchorCache.Query query(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos vanillaOpportunityChunk,
            StructureFootprint anchorFootprint,
            IslandField islandField,
            SkyIslandSettings settings,
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandAnchorBiomeFilter biomeFilter,
            int candidateLimit
    ) {
        // A null filter maps to NONE_KEY here, matching the key a NONE filter would otherwise
        // supply.
        return new IslandAwareStructureAnchorCache.Query(
                levelSeed,
                dimension,
                structureId,
                category,
                vanillaOpportunityChunk,
                anchorFootprint,
                biomeFilter == null ? IslandAnchorBiomeFilter.NONE_KEY : biomeFilter.key(),
                candidateLimit,
                settings,
                islandField
        );
    }

    /**
     * Identity is only the canonical start chunk, so anchors on different hosts or at different
     * blocks collide if they share that chunk.
     */
    private record AnchorCandidateKey(ChunkPos canonicalStartChunk) {
        static AnchorCandidateKey from(ResolvedIslandStructureAnchor anchor) {
            return new AnchorCandidateKey(anchor.canonicalStartChunk());
        }
    }

    /**
     * Accepts only the five listed categories, and only when the category also has a registered
     * placement policy; null id or category is ineligible.
     */
    public static boolean isEligible(ResourceLocation structureId, StructurePlacementCategory category) {
        return structureId != null
                && category != null
                && (category == StructurePlacementCategory.DEFAULT
                || category == StructurePlacementCategory.SURFACE_SKY
                || category == StructurePlacementCategory.SMALL_SKY
                || category == StructurePlacementCategory.HAMLET_SKY
                || category == StructurePlacementCategory.UNDERGROUND)
                && StructurePlacementPolicies.forCategory(category) != null;
    }

    /**
     * Site offsets the current host may use, keeping a minimum share in reserve for each later host.
     */
    static int defaultSiteOffsetSliceBudget(
            int remainingSiteOffsets,
            int remainingHosts,
            int existingCandidates,
            int candidateLimit
    ) {
        // Nothing is left to hand out, or there are no hosts to hand it to.
        if (remainingSiteOffsets <= 0 || remainingHosts <= 0) {
            return 0;
        }
        // The last host, or a search that already has enough candidates, gets everything that
        // remains.
        if (remainingHosts == 1 || existingCandidates >= Math.max(1, candidateLimit)) {
            return remainingSiteOffsets;
        }
        // Reserves the minimum share for every later host. Example: 20 offsets and 4 hosts reserve
        // 24, so availableNow is max(8, -4) = 8 and the slice is 8. With 100 offsets and 2 hosts,
        // the reserve is 8, availableNow is 92, and the slice is capped at 28.
        int reserveForOthers = DEFAULT_MIN_PER_HOST_SITE_OFFSETS * Math.max(0, remainingHosts - 1);
        int availableNow = Math.max(DEFAULT_MIN_PER_HOST_SITE_OFFSETS, remainingSiteOffsets - reserveForOthers);
        // The outer min keeps the 8-offset floor from exceeding what actually remains; for
        // example, 5 offsets left gives a slice of 5.
        return Math.min(remainingSiteOffsets, Math.min(DEFAULT_MAX_PER_HOST_SITE_OFFSETS, availableNow));
    }

    /**
     * Clears only the small-sky miss memory; entries held by IslandAwareStructureAnchorCache are
     * untouched.
     */
    void clearCachesForTests() {
        noHostCache.clearForTests();
    }

    private static StructureFootprint bootstrapFootprint(ChunkPos vanillaOpportunityChunk, StructurePlacementPolicy policy) {
        int centerX = vanillaOpportunityChunk.getMiddleBlockX();
        int centerZ = vanillaOpportunityChunk.getMiddleBlockZ();
        int halfSize = Math.max(1, policy.minHostRadius() / 2);
        return new StructureFootprint(
                centerX - halfSize,
                centerX + halfSize,
                centerZ - halfSize,
                centerZ + halfSize
        );
    }
}
