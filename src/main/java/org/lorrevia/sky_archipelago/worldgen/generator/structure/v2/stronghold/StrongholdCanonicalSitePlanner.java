/*
 * Plans candidate stronghold sites on anchor-plateau islands near a source chunk. plan gathers
 * island previews within a search radius and keeps anchor plateaus whose center column is at least
 * 16 blocks thick, ordered by HOST_ORDER. For each host, while the retry policy and budget allow,
 * it probes representativeChunks and keeps chunks that still sample as that island with a thick
 * enough column. It scores each kept chunk with a sampled coverage grid. The per-host lists are
 * merged round-robin by interleave, which drops repeated chunks, and the result is returned with
 * scan counts. Every terrain and descriptor sample goes through the passed
 * UndergroundSearchContext.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.stronghold;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.config.ClusterSpacingMode;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.config.settings.ClusterSpacingSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructurePlacementBudget;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground.UndergroundSearchContext;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class StrongholdCanonicalSitePlanner {
    /**
     * Minimum column thickness for a host center, a site chunk and a covered predictor sample; it
     * is also the smallest ring offset on mid-sized hosts.
     */
    private static final int MIN_INTERIOR_THICKNESS = 16;
    /**
     * Gap in blocks between candidate rings, and the reach at which a host switches from one ring
     * to several.
     */
    private static final int LARGE_HOST_SITE_SPACING = 64;
    /**
     * Half-width in blocks of the square grid that predict samples around a site; with a step of
     * 16 this gives 9 by 9, or 81, samples.
     */
    private static final int PREDICTOR_RADIUS = 64;
    private static final int PREDICTOR_STEP = 16;

    public Plan plan(
            SkyIslandSettings settings,
            IslandField islandField,
            ChunkPos sourceChunk,
            StrongholdRetryPolicy retryPolicy,
            StructurePlacementBudget budget,
            UndergroundSearchContext searchContext
    ) {
        int radius = strongholdSearchRadius(settings);
        // rank samples the center column of every anchor plateau before the thickness filter reads
        // it, and only hosts passing both filters count toward eligibleHosts.
        List<RankedHost> hosts = islandField.collectIslandPreviewsIntersectingRadius(
                sourceChunk.getMiddleBlockX(),
                sourceChunk.getMiddleBlockZ(),
                radius,
                settings
        ).stream()
                .filter(host -> host.family() == IslandField.IslandFamily.ANCHOR_PLATEAU)
                .map(host -> rank(host, sourceChunk, islandField, settings, searchContext))
                .filter(ranked -> ranked.centerThickness() >= MIN_INTERIOR_THICKNESS)
                .sorted(HOST_ORDER)
                .toList();

        ArrayList<List<Site>> sitesByHost = new ArrayList<>();
        int hostsScanned = 0;
        for (RankedHost ranked : hosts) {
            // The host limit is checked first, so tryHost is never called once the limit is
            // reached; a refused budget stops the scan of all remaining hosts.
            if (hostsScanned >= retryPolicy.hostLimit() || !budget.tryHost()) {
                break;
            }
            hostsScanned++;
            IslandField.IslandPreview host = ranked.host();
            // Usable reach stays 8 blocks inside the smaller of radius and horizontal reach,
            // floored at zero; radius 100 and reach 80 give 72, which yields one ring at 64.
            int reach = Math.max(0, Math.min(host.radius(), host.horizontalReach()) - 8);
            ArrayList<Site> hostSites = new ArrayList<>();
            for (ChunkPos chunk : representativeChunks(host, reach)) {
                // Running out of offset budget ends this host only; sites found so far are kept,
                // and the next host still asks tryHost.
                if (!budget.trySiteOffset()) {
                    break;
                }
                int x = chunk.getMiddleBlockX();
                int z = chunk.getMiddleBlockZ();
                IslandField.IslandDescriptor descriptor = searchContext.sampleDescriptor(islandField, settings, x, z);
                TerrainColumn column = searchContext.sampleColumn(islandField, settings, x, z);
                // matches rejects chunks whose middle block samples as a different island center
                // or family.
                if (matches(host, descriptor) && column.thickness() >= MIN_INTERIOR_THICKNESS) {
                    Predictor predictor = predict(host, chunk, islandField, settings, searchContext);
                    hostSites.add(new Site(host, chunk, column, predictor.coverage(), predictor.edgeClearance()));
                }
            }
            // Best predicted coverage comes first, then larger edge clearance, then chunk x and z,
            // so equal scores keep a fixed order.
            hostSites.sort(Comparator.comparingDouble(Site::predictedCoverage).reversed()
                    .thenComparing(Comparator.comparingInt(Site::edgeClearance).reversed())
                    .thenComparingInt(site -> site.generationChunk().x)
                    .thenComparingInt(site -> site.generationChunk().z));
            sitesByHost.add(List.copyOf(hostSites));
        }

        // The total site count is the interleave limit, so no site is cut for length; only
        // repeated chunks fall out.
        int plannedSites = sitesByHost.stream().mapToInt(List::size).sum();
        return new Plan(interleave(sitesByHost, plannedSites), hostsScanned, hosts.size());
    }

    /**
     * Search radius in blocks is the stronghold category radius in chunks times 16, or the cluster
     * spacing if that is larger. Spacing uses the fixed value in CONSISTENT mode and the maximum
     * otherwise. For example, 8 chunks gives 128 blocks, which wins over a spacing of 96.
     */
    static int strongholdSearchRadius(SkyIslandSettings settings) {
        int configuredRadius = settings.advanced().structurePlacementPolicy()
                .searchRadiusChunksForCategory(StructurePlacementCategory.STRONGHOLD) * 16;
        ClusterSpacingSettings spacing = settings.terrain().spacing();
        int presetSpacing = spacing.clusterSpacingMode() == ClusterSpacingMode.CONSISTENT
                ? spacing.clusterSpacing()
                : spacing.maxClusterSpacing();
        return Math.max(configuredRadius, presetSpacing);
    }

    /**
     * The center chunk comes first. Hosts with reach under 64 get one square ring, and larger
     * hosts get rings at 64, 128 and so on up to reach. The LinkedHashSet keeps first-seen order
     * and drops offsets that round into the same chunk.
     */
    static List<ChunkPos> representativeChunks(IslandField.IslandPreview host, int reach) {
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
        addChunk(chunks, host, 0, 0);
        if (reach < LARGE_HOST_SITE_SPACING) {
            // A reach under 16 is used as is; otherwise the ring sits at half the reach, but no
            // closer than 16. Reach 40 gives 20, reach 10 gives 10, and reach 0 only repeats the
            // center chunk.
            int offset = reach < MIN_INTERIOR_THICKNESS
                    ? reach
                    : Math.max(MIN_INTERIOR_THICKNESS, reach / 2);
            addRing(chunks, host, offset, offset);
            return List.copyOf(chunks);
        }

        // Larger hosts get concentric rings of candidates, one ring per site spacing step.
        for (int distance = LARGE_HOST_SITE_SPACING; distance <= reach; distance += LARGE_HOST_SITE_SPACING) {
            addRing(chunks, host, distance, LARGE_HOST_SITE_SPACING);
        }
        return List.copyOf(chunks);
    }

    /**
     * Adds the four edge midpoints first so they lead the order, then walks the square's perimeter
     * in steps of step; distance 20 with step 20 adds the midpoints and the four corners.
     */
    private static void addRing(
            LinkedHashSet<ChunkPos> chunks,
            IslandField.IslandPreview host,
            int distance,
            int step
    ) {
        addChunk(chunks, host, 0, -distance);
        addChunk(chunks, host, distance, 0);
        addChunk(chunks, host, 0, distance);
        addChunk(chunks, host, -distance, 0);
        // Math.max keeps the loop advancing when step is 0, which happens when reach is 0.
        for (int offset = -distance; offset <= distance; offset += Math.max(1, step)) {
            addChunk(chunks, host, offset, -distance);
            addChunk(chunks, host, distance, offset);
            addChunk(chunks, host, -offset, distance);
            addChunk(chunks, host, -distance, -offset);
        }
    }

    private static void addChunk(
            LinkedHashSet<ChunkPos> chunks,
            IslandField.IslandPreview host,
            int offsetX,
            int offsetZ
    ) {
        // The arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1
        // rather than 0.
        chunks.add(new ChunkPos((host.x() + offsetX) >> 4, (host.z() + offsetZ) >> 4));
    }

    /**
     * Round-robin merge that takes each host's best site, then each host's second, and so on,
     * skipping chunks already used. Hosts A=[a0,a1] and B=[b0] yield a0, b0, a1.
     */
    static List<Site> interleave(List<List<Site>> sitesByHost, int limit) {
        ArrayList<Site> result = new ArrayList<>(Math.max(0, limit));
        Set<ChunkPos> chunks = new HashSet<>();
        int siteIndex = 0;
        while (result.size() < limit) {
            boolean found = false;
            for (List<Site> hostSites : sitesByHost) {
                if (siteIndex >= hostSites.size()) {
                    continue;
                }
                found = true;
                Site site = hostSites.get(siteIndex);
                if (chunks.add(site.generationChunk())) {
                    result.add(site);
                    if (result.size() >= limit) {
                        break;
                    }
                }
            }
            // No host had a site at this index, so every list is exhausted; this also ends the
            // loop when duplicates keep the result below the limit.
            if (!found) {
                break;
            }
            siteIndex++;
        }
        return List.copyOf(result);
    }

    /**
     * A sample belongs to the host only if its descriptor exists and reports the same center and
     * family.
     */
    static boolean matches(IslandField.IslandPreview host, IslandField.IslandDescriptor descriptor) {
        return descriptor != null
                && descriptor.centerX() == host.x()
                && descriptor.centerZ() == host.z()
                && descriptor.family() == host.family();
    }

    /**
     * Coverage is the share of grid samples that lie on the same host with an existing column at
     * least 16 thick. Edge clearance is the smallest gap over the grid between a sample's
     * Chebyshev distance from the host center and the host's horizontal reach, clamped at zero.
     */
    private static Predictor predict(
            IslandField.IslandPreview host,
            ChunkPos chunk,
            IslandField islandField,
            SkyIslandSettings settings,
            UndergroundSearchContext searchContext
    ) {
        int centerX = chunk.getMiddleBlockX();
        int centerZ = chunk.getMiddleBlockZ();
        int covered = 0;
        int samples = 0;
        int edgeClearance = Integer.MAX_VALUE;
        for (int dz = -PREDICTOR_RADIUS; dz <= PREDICTOR_RADIUS; dz += PREDICTOR_STEP) {
            for (int dx = -PREDICTOR_RADIUS; dx <= PREDICTOR_RADIUS; dx += PREDICTOR_STEP) {
                int x = centerX + dx;
                int z = centerZ + dz;
                TerrainColumn column = searchContext.sampleColumn(islandField, settings, x, z);
                boolean sameHost = matches(host, searchContext.sampleDescriptor(islandField, settings, x, z));
                samples++;
                if (sameHost && column.exists() && column.thickness() >= MIN_INTERIOR_THICKNESS) {
                    covered++;
                }
                // For example, reach 100 and a sample 88 blocks out on either axis leave 12 blocks
                // of clearance.
                int hostDistance = Math.max(Math.abs(x - host.x()), Math.abs(z - host.z()));
                edgeClearance = Math.min(edgeClearance, Math.max(0, host.horizontalReach() - hostDistance));
            }
        }
        return new Predictor(samples == 0 ? 0.0 : (double) covered / samples, edgeClearance);
    }

    /**
     * Volume is reach squared times the center thickness, with thickness counted as at least 1,
     * and is computed in long to avoid int overflow; reach 80 and thickness 30 give 192000.
     */
    private static RankedHost rank(
            IslandField.IslandPreview host,
            ChunkPos sourceChunk,
            IslandField islandField,
            SkyIslandSettings settings,
            UndergroundSearchContext searchContext
    ) {
        TerrainColumn center = searchContext.sampleColumn(islandField, settings, host.x(), host.z());
        long volume = (long) host.horizontalReach() * host.horizontalReach()
                * Math.max(1, center.thickness());
        long distance = distanceSquared(
                host.x(),
                host.z(),
                sourceChunk.getMiddleBlockX(),
                sourceChunk.getMiddleBlockZ()
        );
        return new RankedHost(host, center.thickness(), volume, distance);
    }

    private static long distanceSquared(int x1, int z1, int x2, int z2) {
        long dx = (long) x1 - x2;
        long dz = (long) z1 - z2;
        return dx * dx + dz * dz;
    }

    /**
     * Larger volume comes first, then a thicker center, then nearness to the source chunk, then
     * host x and z, so equal hosts always sort the same way.
     */
    static final Comparator<RankedHost> HOST_ORDER = Comparator.comparingLong(RankedHost::usableVolume)
            .reversed()
            .thenComparing(Comparator.comparingInt(RankedHost::centerThickness).reversed())
            .thenComparingLong(RankedHost::distanceSquared)
            .thenComparingInt(ranked -> ranked.host().x())
            .thenComparingInt(ranked -> ranked.host().z());

    public record Site(
            IslandField.IslandPreview host,
            ChunkPos generationChunk,
            TerrainColumn centerColumn,
            double predictedCoverage,
            int edgeClearance
    ) {
        /**
         * Builds a site with zero predicted coverage and zero edge clearance.
         */
        public Site(IslandField.IslandPreview host, ChunkPos generationChunk, TerrainColumn centerColumn) {
            this(host, generationChunk, centerColumn, 0.0, 0);
        }
    }

    private record Predictor(double coverage, int edgeClearance) {
    }

    /**
     * eligibleHosts counts hosts that passed the filters; hostsScanned is smaller when the host
     * limit or budget stopped the scan.
     */
    public record Plan(List<Site> sites, int hostsScanned, int eligibleHosts) {
    }

    record RankedHost(
            IslandField.IslandPreview host,
            int centerThickness,
            long usableVolume,
            long distanceSquared
    ) {
    }
}
