/*
 * Chooses a horizontal spot for an underground structure inside a host island. solve tries each
 * host against a square grid of offsets around a preferred point and moves both footprints there.
 * It then measures what share of sampled points lie on terrain owned by that host, using
 * isInsideHost. Each try becomes an UndergroundPhaseAResult, and the best one by acceptance,
 * containment and distance is returned even if it was rejected.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.underground;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;

public final class UndergroundXYContainmentSolver {
    private final int searchRadiusBlocks;
    private final int searchStepBlocks;

    public UndergroundXYContainmentSolver(int searchRadiusBlocks, int searchStepBlocks) {
        this.searchRadiusBlocks = searchRadiusBlocks;
        this.searchStepBlocks = searchStepBlocks;
    }

    public UndergroundPhaseAResult solve(
            ResourceLocation structureId,
            SkyIslandSettings settings,
            IslandField islandField,
            StructureFootprint rawFootprint,
            StructureFootprint coreFootprint,
            List<IslandField.IslandPreview> hosts,
            int preferredX,
            int preferredZ
    ) {
        List<UndergroundPhaseAResult> candidates = new ArrayList<>();
        // A setting of 5 gives grids of 5 for the raw footprint and 7 for the core. Both must
        // reach 0.85 containment, so 22 of 25 points (0.88) pass and 21 (0.84) fail.
        int sampleGrid = Math.max(4, settings.supportSampleGridSize());
        int coreSampleGrid = Math.max(4, sampleGrid + 2);
        double minRawContainmentRatio = 0.85;
        double minCoreContainmentRatio = 0.85;
        for (IslandField.IslandPreview host : hosts) {
            // With radius 16 and step 8, each axis takes -16, -8, 0, 8 and 16, giving 25 positions
            // per host; the step must be positive for the loops to end.
            for (int dx = -searchRadiusBlocks; dx <= searchRadiusBlocks; dx += searchStepBlocks) {
                for (int dz = -searchRadiusBlocks; dz <= searchRadiusBlocks; dz += searchStepBlocks) {
                    int candidateX = preferredX + dx;
                    int candidateZ = preferredZ + dz;
                    // The shift puts the raw footprint's center on the candidate, and the core
                    // gets the same shift so it keeps its place relative to the raw footprint.
                    int shiftX = candidateX - rawFootprint.centerX();
                    int shiftZ = candidateZ - rawFootprint.centerZ();
                    StructureFootprint shifted = rawFootprint.translate(shiftX, shiftZ);
                    int[] contained = {0};
                    int[] total = {0};
                    shifted.forEachGridPoint(sampleGrid, (x, z) -> {
                        total[0]++;
                        if (isInsideHost(host, x, z, islandField, settings)) {
                            contained[0]++;
                        }
                    });
                    // A footprint with no sample points gives no ratio, so the position is
                    // dropped.
                    if (total[0] == 0) {
                        continue;
                    }
                    int[] coreContained = {0};
                    int[] coreTotal = {0};
                    StructureFootprint shiftedCore = coreFootprint.translate(shiftX, shiftZ);
                    shiftedCore.forEachGridPoint(coreSampleGrid, (x, z) -> {
                        coreTotal[0]++;
                        if (isInsideHost(host, x, z, islandField, settings)) {
                            coreContained[0]++;
                        }
                    });
                    if (coreTotal[0] == 0) {
                        continue;
                    }
                    double containmentRatio = (double) contained[0] / total[0];
                    boolean rawAccepted = containmentRatio >= minRawContainmentRatio;
                    double coreContainmentRatio = (double) coreContained[0] / coreTotal[0];
                    boolean coreAccepted = coreContainmentRatio >= minCoreContainmentRatio;
                    boolean accepted = rawAccepted && coreAccepted;
                    // Only the raw ratio and raw sample count are stored, and the core ratio only
                    // gates acceptance. Rejected positions are kept so the closest miss can still
                    // be returned.
                    candidates.add(new UndergroundPhaseAResult(
                            accepted,
                            host,
                            candidateX,
                            candidateZ,
                            dx,
                            dz,
                            containmentRatio,
                            total[0],
                            accepted ? "phase_a_ok" : "rejected_underground_phase_a_no_contained_xy"
                    ));
                }
            }
        }
        // This is reached when hosts is empty or every footprint sampled to zero points.
        if (candidates.isEmpty()) {
            return UndergroundPhaseAResult.rejectedNoHost();
        }
        // accepted first, then highest containment, then smallest movement
        candidates.sort(Comparator
                .comparing(UndergroundPhaseAResult::accepted).reversed()
                .thenComparing(Comparator.comparingDouble(UndergroundPhaseAResult::containmentRatio).reversed())
                .thenComparingInt(UndergroundPhaseAResult::movementCost)
                .thenComparingInt(UndergroundPhaseAResult::offsetX)
                .thenComparingInt(UndergroundPhaseAResult::offsetZ)
                .thenComparingInt(value -> structureId == null ? 0 : structureId.hashCode()));
        // List.sort is stable, so when two hosts tie at the same offset, the one earlier in hosts
        // wins.
        return candidates.get(0);
    }

    /**
     * A point belongs to the host only if a column exists there and the dominant descriptor
     * matches the host's center and family. A null descriptor or a neighbouring island counts as
     * outside.
     */
    private static boolean isInsideHost(
            IslandField.IslandPreview host,
            int x,
            int z,
            IslandField islandField,
            SkyIslandSettings settings
    ) {
        TerrainColumn column = islandField.sampleColumn(x, z, settings);
        if (!column.exists()) {
            return false;
        }
        IslandField.IslandDescriptor dominant = islandField.sampleDominantIslandDescriptor(x, z, settings);
        return dominant != null
                && dominant.centerX() == host.x()
                && dominant.centerZ() == host.z()
                && dominant.family() == host.family();
    }
}
