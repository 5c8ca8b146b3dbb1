/*
 * Finds placement sites for one structure on one host island and counts why other offsets failed.
 * selectSites creates a Search that holds all mutable state for that call. It runs the Search over
 * the inner rings and, only if those yield nothing, over a band of outer rings, then sorts the
 * kept candidates and freezes them with the counters into a Selection. ringOffsets only produces
 * the walk order; Search.run drops offsets by candidate limit, repeated chunk and budget, and
 * evaluate then applies radius, terrain, grounding, biome and reservation checks in that order.
 * The overlap guard is the only state that outlives a call.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructurePlacementBudget;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIsland;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostQuery;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.IslandPlacementSite;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * Searches offsets on a host island's top, ring by ring from the centre at the policy's site
 * step, for a footprint position that is grounded: inside the usable radius, columns present, tops
 * close to the site's top and not too uneven. A grounded site must then pass the biome filter and
 * must not overlap an existing reservation. The local search stays within the policy's site search
 * radius; only when it finds nothing does it expand to twice that radius (inside the usable one).
 * Each offset evaluated costs one site offset of the budget; at most one site per start chunk is
 * kept.
 */
final class IslandSiteSelector {
    /**
     * Only queried here, through overlapsReservation.
     */
    private final StructureOverlapGuard overlapGuard;

    IslandSiteSelector(StructureOverlapGuard overlapGuard) {
        this.overlapGuard = overlapGuard;
    }

    /**
     * The raw footprint decides the radius check and the overlap box; the effective footprint is
     * what gets sampled for grounding. candidateLimit counts across both the local and the
     * expanded run, since both share one Search.
     */
    Selection selectSites(HostQuery query,
                          HostIsland host,
                          StructurePlacementPolicy policy,
                          StructurePlacementCategory category,
                          StructureFootprint rawFootprint,
                          StructureFootprint effectiveFootprint,
                          IslandField islandField,
                          SkyIslandSettings settings,
                          long levelSeed,
                          IslandAnchorBiomeFilter biomeFilter,
                          int candidateLimit,
                          StructurePlacementBudget siteBudget) {
        Search search = new Search(host, policy, category, rawFootprint, effectiveFootprint, islandField, settings,
                levelSeed, biomeFilter, candidateLimit, siteBudget);
        // A site step of zero or less is treated as 1, so ring n lies n blocks out.
        int step = Math.max(1, policy.siteStep());
        int localRadius = Math.min(host.usableRadius(), policy.siteSearchRadius());
        // For example, a usable radius of 40, a site search radius of 24 and a step of 8 give
        // local rings 0 to 3.
        search.run(0, localRadius / step);
        int expandedRadius = Math.min(host.usableRadius(), 2 * policy.siteSearchRadius());
        // With the same numbers the expanded radius is min(40, 48) = 40, so rings 4 to 5 run only
        // if rings 0 to 3 kept no candidate. Starting at the local ring count plus one means no
        // offset is visited twice.
        if (search.candidates.isEmpty() && expandedRadius / step > localRadius / step && !siteBudget.siteOffsetExhausted()) {
            search.expansionTriggered = true;
            search.run(localRadius / step + 1, expandedRadius / step);
        }
        // List.sort is stable, so candidates with equal scores keep the order they were found in.
        search.candidates.sort(Comparator.comparingDouble(Candidate::qualityScore).reversed());
        // The copies keep the Selection from reflecting anything done to the Search afterwards.
        return new Selection(List.copyOf(search.candidates), Map.copyOf(search.rejections), search.biomeRejections,
                search.preScoreHardRejectedOutsideRadius, search.preScoreHardRejectedMissingCenter,
                search.preScoreSoftCandidates, search.finalOverlapRejected, search.expansionTriggered,
                search.firstRejectedBiome, search.lastRejectedBiome);
    }

    /**
     * Grid offsets of the square rings fromRing..toRing around the origin, spaced step apart; ring
     * 0 is the origin itself and ring n has 8n offsets. Each ring starts at a position picked by
     * rotationSeed, so different seeds walk the rings from different sides.
     */
    static List<int[]> ringOffsets(int fromRing, int toRing, int step, long rotationSeed) {
        // Ring n is the square of Chebyshev distance n. Its four sides each cover 2n cells,
        // starting at a corner, so every perimeter cell appears exactly once.
        List<int[]> offsets = new ArrayList<>();
        for (int ring = Math.max(0, fromRing); ring <= toRing; ring++) {
            if (ring == 0) {
                offsets.add(new int[] {0, 0});
                continue;
            }
            int perimeter = 8 * ring;
            // floorMod keeps the start in 0..perimeter-1 even for a negative seed.
            int start = Math.floorMod(rotationSeed, perimeter);
            for (int index = 0; index < perimeter; index++) {
                int position = (start + index) % perimeter;
                int along = position % (2 * ring);
                // Example: ring 1, step 4, seed 3. The perimeter is 8 and the start is 3. Position
                // 3 gives along 1 on side 1, so {1, 0}, scaled to {4, 0}. Position 0 gives {-1,
                // -1}, scaled to {-4, -4}.
                int[] offset = switch (position / (2 * ring)) {
                    case 0 -> new int[] {-ring + along, -ring};
                    case 1 -> new int[] {ring, -ring + along};
                    case 2 -> new int[] {ring - along, ring};
                    default -> new int[] {-ring, ring - along};
                };
                offsets.add(new int[] {offset[0] * step, offset[1] * step});
            }
        }
        return offsets;
    }

    /**
     * A non-static inner class, so it reads the selector's overlapGuard. One instance lives for
     * one selectSites call.
     */
    private final class Search {
        private final HostIsland host;
        private final StructurePlacementPolicy policy;
        private final StructurePlacementCategory category;
        private final StructureFootprint rawFootprint;
        private final StructureFootprint effectiveFootprint;
        private final IslandField islandField;
        private final SkyIslandSettings settings;
        private final long levelSeed;
        private final IslandAnchorBiomeFilter biomeFilter;
        private final int candidateLimit;
        private final StructurePlacementBudget siteBudget;
        private final List<Candidate> candidates = new ArrayList<>();
        /**
         * Chunks that already hold a kept site; later offsets in them are skipped without spending
         * budget.
         */
        private final Set<ChunkPos> candidateChunks = new HashSet<>();
        private final Map<RejectionReason, Integer> rejections = new EnumMap<>(RejectionReason.class);
        private int biomeRejections;
        private int preScoreHardRejectedOutsideRadius;
        private int preScoreHardRejectedMissingCenter;
        private int preScoreSoftCandidates;
        private int finalOverlapRejected;
        private boolean expansionTriggered;
        /**
         * Set by the first rejection and overwritten while it is still null, so it ends up as the
         * first non-null biome reported.
         */
        private ResourceLocation firstRejectedBiome;
        private ResourceLocation lastRejectedBiome;

        private Search(HostIsland host, StructurePlacementPolicy policy, StructurePlacementCategory category,
                       StructureFootprint rawFootprint, StructureFootprint effectiveFootprint, IslandField islandField,
                       SkyIslandSettings settings, long levelSeed, IslandAnchorBiomeFilter biomeFilter,
                       int candidateLimit, StructurePlacementBudget siteBudget) {
            this.host = host;
            this.policy = policy;
            this.category = category;
            this.rawFootprint = rawFootprint;
            this.effectiveFootprint = effectiveFootprint;
            this.islandField = islandField;
            this.settings = settings;
            this.levelSeed = levelSeed;
            this.biomeFilter = biomeFilter;
            this.candidateLimit = candidateLimit;
            this.siteBudget = siteBudget;
        }

        private void run(int fromRing, int toRing) {
            int centerX = host.preview().x();
            int centerZ = host.preview().z();
            // The long constants promote the int centre to long, and overflow wraps. The same
            // level seed and host centre therefore always give the same walk order.
            long rotationSeed = levelSeed ^ (centerX * 341_873_128_712L + centerZ * 132_897_987_541L);
            for (int[] offset : ringOffsets(fromRing, toRing, Math.max(1, policy.siteStep()), rotationSeed)) {
                // The limit is checked before each offset, so no more than candidateLimit
                // candidates are kept; a limit of zero or less evaluates nothing.
                if (candidates.size() >= candidateLimit) {
                    return;
                }
                int x = centerX + offset[0];
                int z = centerZ + offset[1];
                // A start chunk that already has a site would only give the same candidate again.
                if (candidateChunks.contains(new ChunkPos(x >> 4, z >> 4))) {
                    continue;
                }
                // Charged after the chunk check, so skipped offsets cost nothing. A refused offset
                // ends this run at once.
                if (!siteBudget.trySiteOffset()) {
                    return;
                }
                evaluate(x, z, offset[0], offset[1]);
            }
        }

        private void evaluate(int x, int z, int offsetX, int offsetZ) {
            // Squared in long, since the distance math is done in long to avoid int overflow. A
            // radius of 40 gives 1600.
            long usableSquared = (long) host.usableRadius() * host.usableRadius();
            // Ring corners reach beyond the circle, for example {3·step, 3·step}; such offsets are
            // counted here without any terrain sampling.
            if (distanceSquared(x, z) > usableSquared) {
                preScoreHardRejectedOutsideRadius++;
                return;
            }
            TerrainColumn center = islandField.sampleColumn(x, z, settings);
            if (!center.exists()) {
                preScoreHardRejectedMissingCenter++;
                return;
            }
            preScoreSoftCandidates++;
            // Grounding compares each sampled column's top with this value.
            int siteTop = center.topY();
            // The shift moves the footprint's centre onto (x, z), keeping its extent.
            int shiftX = x - rawFootprint.centerX();
            int shiftZ = z - rawFootprint.centerZ();
            StructureFootprint raw = rawFootprint.translate(shiftX, shiftZ);
            // The farthest point of a rectangle from the centre is one of its corners.
            if (Math.max(Math.max(distanceSquared(raw.minX(), raw.minZ()), distanceSquared(raw.minX(), raw.maxZ())),
                    Math.max(distanceSquared(raw.maxX(), raw.minZ()), distanceSquared(raw.maxX(), raw.maxZ()))) > usableSquared) {
                reject(RejectionReason.OUTSIDE_USABLE_RADIUS);
                return;
            }
            // Kept in an array so the lambda can update it. Min starts at MAX_VALUE and max at
            // MIN_VALUE, so the first present column sets both.
            int[] counts = {0, 0, 0, Integer.MAX_VALUE, Integer.MIN_VALUE}; // total, missing, grounded, min top, max top
            // The sample grid size is raised to at least 3.
            effectiveFootprint.translate(shiftX, shiftZ).forEachGridPoint(Math.max(3, settings.supportSampleGridSize()), (sampleX, sampleZ) -> {
                counts[0]++;
                TerrainColumn column = islandField.sampleColumn(sampleX, sampleZ, settings);
                if (!column.exists()) {
                    counts[1]++;
                    return;
                }
                if (Math.abs(column.topY() - siteTop) <= policy.maxTopVariation()) {
                    counts[2]++;
                }
                counts[3] = Math.min(counts[3], column.topY());
                counts[4] = Math.max(counts[4], column.topY());
            });
            double groundedRatio = (double) counts[2] / counts[0];
            // This test is checked first for its more specific reason. Grounded columns are never
            // more than present ones, so any footprint failing it would also fail grounding.
            // Example with threshold 0.75 and 16 samples: 5 missing gives 0.3125 > 0.25 and is
            // rejected. 4 missing passes here, but then all 12 present columns must be grounded,
            // since 12/16 = 0.75.
            if ((double) counts[1] / counts[0] > 1.0D - policy.groundedThreshold()) {
                reject(RejectionReason.MISSING_COLUMNS);
                return;
            }
            if (groundedRatio < policy.groundedThreshold()) {
                reject(RejectionReason.POOR_GROUNDING);
                return;
            }
            int topVariation = counts[4] - counts[3];
            // The spread covers every present column, grounded or not. With maxTopVariation 3, up
            // to 6 blocks between the lowest and highest top is allowed.
            if (topVariation > 2 * policy.maxTopVariation()) {
                reject(RejectionReason.HIGH_TOP_VARIATION);
                return;
            }

            // siteTop + 1 is the block above the centre column's top; the top itself is also
            // passed on.
            IslandPlacementSite site = new IslandPlacementSite(host, x, siteTop + 1, z, siteTop, offsetX, offsetZ, groundedRatio);
            ChunkPos startChunk = new ChunkPos(x >> 4, z >> 4);
            IslandAnchorBiomeFilter.Decision decision = biomeFilter.evaluate(new IslandAnchorBiomeFilter.Candidate(site, startChunk));
            // A null decision counts as accepted. Rejected biomes end the offset without touching
            // the reason counts.
            if (decision != null && !decision.accepted()) {
                biomeRejections++;
                if (firstRejectedBiome == null) {
                    firstRejectedBiome = decision.biomeId();
                }
                if (decision.biomeId() != null) {
                    lastRejectedBiome = decision.biomeId();
                }
                return;
            }
            // A one-block-thick box at the site's Y over the raw footprint's X and Z extent; only
            // its overlap with existing reservations is tested.
            BoundingBox surface = new BoundingBox(raw.minX(), site.y(), raw.minZ(), raw.maxX(), site.y(), raw.maxZ());
            if (overlapGuard.overlapsReservation(surface, category, islandField.layoutSeed(), levelSeed)) {
                finalOverlapRejected++;
                return;
            }
            // Well grounded, even and central sites score highest; the score orders the host's sites.
            double qualityScore = groundedRatio
                    - 0.25D * topVariation / (2 * policy.maxTopVariation() + 1)
                    - 0.25D * Math.sqrt(distanceSquared(x, z)) / Math.max(1, host.usableRadius());
            // Example: a grounded ratio of 0.9, a top variation of 2 with maxTopVariation 3, and a
            // distance of 20 on a usable radius of 40 give 0.9 − 0.25·2/7 − 0.25·0.5 ≈ 0.704.
            // Recording the chunk blocks any other site there.
            candidates.add(new Candidate(site, startChunk, decision, qualityScore));
            candidateChunks.add(startChunk);
        }

        private void reject(RejectionReason reason) {
            rejections.merge(reason, 1, Integer::sum);
        }

        /**
         * Measured from the host preview's centre, not from the query origin. Done in long so
         * large coordinates cannot overflow.
         */
        private long distanceSquared(int x, int z) {
            long dx = x - host.preview().x();
            long dz = z - host.preview().z();
            return dx * dx + dz * dz;
        }
    }

    /**
     * Counted in Selection.rejections. Biome and overlap refusals have their own counters instead.
     */
    enum RejectionReason {
        OUTSIDE_USABLE_RADIUS,
        MISSING_COLUMNS,
        POOR_GROUNDING,
        HIGH_TOP_VARIATION
    }

    /**
     * canonicalStartChunk is the chunk holding the site's X and Z, found by shifting them right by
     * 4.
     */
    record Candidate(IslandPlacementSite site,
                     ChunkPos canonicalStartChunk,
                     IslandAnchorBiomeFilter.Decision biomeDecision,
                     double qualityScore) {
    }

    /**
     * The accepted sites, best first, and what the search rejected: counts per grounding reason,
     * biome rejections, offsets refused before sampling (centre outside the usable radius or
     * without terrain), offsets sampled, and sites refused for overlapping a reservation.
     */
    record Selection(List<Candidate> candidates,
                     Map<RejectionReason, Integer> rejections,
                     int biomeRejections,
                     int preScoreHardRejectedOutsideRadius,
                     int preScoreHardRejectedMissingCenter,
                     int preScoreSoftCandidates,
                     int finalOverlapRejected,
                     boolean expansionTriggered,
                     ResourceLocation firstRejectedBiome,
                     ResourceLocation lastRejectedBiome) {
        /**
         * True when at least one candidate passed every check.
         */
        boolean successful() {
            return !candidates.isEmpty();
        }
    }
}
