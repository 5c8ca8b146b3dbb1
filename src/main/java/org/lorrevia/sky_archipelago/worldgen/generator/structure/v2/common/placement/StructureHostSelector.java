package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructurePlacementBudget;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIsland;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostQuery;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;

/**
 * Ranks the island previews around a query (plateau anchors first, then satellites, then spires;
 * within a family nearer islands first, then larger ones) and keeps those whose usable radius fits
 * the footprint and whose top is stable enough. Every host whose top is sampled costs one host of
 * the budget.
 */
final class StructureHostSelector {
    /**
     * The policy's minimum host radius, or half the footprint's wider side when that is larger.
     */
    static int requiredRadius(StructureFootprint footprint, StructurePlacementPolicy policy) {
        // Footprint bounds are inclusive, hence the +1. For example, x 0..9 and z 0..14 give a
        // wider side of 15.
        int widerSide = Math.max(footprint.maxX() - footprint.minX(), footprint.maxZ() - footprint.minZ()) + 1;
        // Halving rounds up, so a side of 15 needs a radius of 8 unless the policy minimum is
        // larger.
        return Math.max(policy.minHostRadius(), (widerSide + 1) / 2);
    }

    Selection selectHosts(HostQuery query,
                          List<IslandField.IslandPreview> previews,
                          StructureFootprint placementFootprint,
                          IslandField islandField,
                          SkyIslandSettings settings,
                          GroundSourceCandidateSelector.HostEligibility hostEligibility,
                          StructurePlacementBudget budget) {
        StructurePlacementPolicy policy = query.policy();
        int requiredRadius = requiredRadius(placementFootprint, policy);
        // Family ordinal order sets the priority. The final ties on x and z make the ranking
        // independent of the order the previews arrived in.
        List<IslandField.IslandPreview> ranked = previews.stream()
                .sorted(Comparator.<IslandField.IslandPreview>comparingInt(preview -> preview.family().ordinal())
                        .thenComparingLong(preview -> distanceSquared(preview, query.originX(), query.originZ()))
                        .thenComparing(Comparator.comparingInt(IslandField.IslandPreview::radius).reversed())
                        .thenComparingInt(IslandField.IslandPreview::x)
                        .thenComparingInt(IslandField.IslandPreview::z))
                .toList();
        List<HostIsland> hosts = new ArrayList<>();
        for (IslandField.IslandPreview preview : ranked) {
            // The result is truncated toward zero. For example, radius 40, reach 30 and ratio 0.75
            // give 22.
            int usableRadius = (int) (Math.min(preview.radius(), preview.horizontalReach()) * policy.usableRadiusRatio());
            // Too small an island is refused from its preview alone, before any budget is spent.
            if (usableRadius < requiredRadius) {
                continue;
            }
            // An exhausted budget ends the whole scan, and the hosts already kept are returned.
            if (!budget.tryHost()) {
                break;
            }
            HostIsland host = evaluate(preview, usableRadius, requiredRadius, policy, islandField, settings);
            // The budget was spent even if sampling or eligibility then rejects the host. A null
            // eligibility accepts every sampled host.
            if (host != null && (hostEligibility == null || hostEligibility.eligible(host))) {
                hosts.add(host);
            }
        }
        // Counts every preview offered, including those skipped or never reached.
        return new Selection(hosts, previews.size());
    }

    /**
     * Samples the top on the site grid around the island centre. The first existing column (the
     * centre when it exists) is the reference top; a cell is stable when its top lies within twice
     * the policy's top variation of it. Sampling stops once enough stable cells are found.
     */
    private static HostIsland evaluate(IslandField.IslandPreview preview,
                                       int usableRadius,
                                       int requiredRadius,
                                       StructurePlacementPolicy policy,
                                       IslandField islandField,
                                       SkyIslandSettings settings) {
        // Clamped to at least 1 so that radius / step below cannot divide by zero.
        int step = Math.max(1, policy.siteStep());
        int radius = Math.min(usableRadius, policy.siteSearchRadius());
        Integer referenceTop = null;
        int stableCells = 0;
        for (int[] offset : IslandSiteSelector.ringOffsets(0, radius / step, step, 0L)) {
            // Offsets outside the circle of the search radius are skipped. The squares are taken
            // in long so that they cannot overflow.
            if ((long) offset[0] * offset[0] + (long) offset[1] * offset[1] > (long) radius * radius) {
                continue;
            }
            TerrainColumn column = islandField.sampleColumn(preview.x() + offset[0], preview.z() + offset[1], settings);
            if (!column.exists()) {
                continue;
            }
            // The reference is fixed by the first existing column and never re-chosen, so the
            // sampling order shapes the result.
            if (referenceTop == null) {
                referenceTop = column.topY();
            }
            // For example, with a variation of 3 and a reference of 80, tops from 74 to 86 count.
            // The count rises only for such cells.
            if (Math.abs(column.topY() - referenceTop) <= 2 * policy.maxTopVariation()
                    && ++stableCells >= policy.minStableTopCells()) {
                break;
            }
        }
        // Null when every sampled column is void or too few cells were stable.
        if (referenceTop == null || stableCells < policy.minStableTopCells()) {
            return null;
        }
        return new HostIsland(preview, referenceTop, stableCells, usableRadius, requiredRadius);
    }

    /**
     * The squared distance ranks the same as the true distance, so no square root is needed.
     */
    private static long distanceSquared(IslandField.IslandPreview preview, int x, int z) {
        long dx = preview.x() - x;
        long dz = preview.z() - z;
        return dx * dx + dz * dz;
    }

    /**
     * The selected hosts in rank order, and how many previews the index offered.
     */
    record Selection(List<HostIsland> hosts, int previewCount) {
    }
}
