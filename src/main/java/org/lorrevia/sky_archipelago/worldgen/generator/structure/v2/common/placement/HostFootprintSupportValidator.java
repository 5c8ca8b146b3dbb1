/*
 * Decides whether a structure's effective footprint rests on its host island by sampling terrain
 * columns across the footprint's grid. Each sample counts as missing, foreign-host, top-mismatch
 * or grounded. The tests run in that order, so the first failing test decides the category. The
 * call is accepted when the grounded samples reach a required count derived from the ratio. The
 * result carries every counter, so callers can report why a site was refused.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.List;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIsland;
import org.lorrevia.sky_archipelago.worldgen.structure.ResolvedStructureSupportPlane;
import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;

public final class HostFootprintSupportValidator {
    public Result evaluate(HostIsland host,
                           ResolvedStructureSupportPlane supportPlane,
                           IslandField islandField,
                           SkyIslandSettings settings,
                           double requiredRatio,
                           int maxTopVariation) {
        if (host == null || supportPlane == null || supportPlane.effectiveFootprint() == null || islandField == null || settings == null) {
            // Any missing input rejects with zero counts. The returned ratio is still clamped, so
            // it reads the same as in a normal result.
            return Result.rejected(0, 0, 0, 0, 0, clampRatio(requiredRatio));
        }

        StructureFootprint footprint = supportPlane.effectiveFootprint();
        List<StructureFootprint.GridPoint> samples =
            footprint.sampleGrid(settings.structureSupport().supportSampleGridSize());
        int total = samples.size();
        // An empty sample grid also rejects, since no column could show support.
        if (total <= 0) {
            return Result.rejected(0, 0, 0, 0, 0, clampRatio(requiredRatio));
        }

        double clampedRequiredRatio = clampRatio(requiredRatio);
        // The count rounds up and never drops below one. For example, 16 samples at 0.7 give
        // ceil(11.2) = 12, and a ratio of 0 still needs one grounded sample. A NaN ratio clamps to
        // 1.0, so every sample must pass.
        int required = Math.max(1, (int) Math.ceil(total * clampedRequiredRatio));
        int sameHostGrounded = 0;
        int foreignHost = 0;
        int missing = 0;
        int topMismatch = 0;
        // Ground must sit at the support plane's scan start Y. A negative maxTopVariation becomes
        // 0, which demands an exact match.
        int expectedGroundY = supportPlane.scanStartY();
        int topTolerance = Math.max(0, maxTopVariation);

        for (int index = 0; index < total; index++) {
            StructureFootprint.GridPoint sample = samples.get(index);
            TerrainColumn column = islandField.sampleColumn(sample.x(), sample.z(), settings);
            if (!column.exists()) {
                missing++;
                continue;
            }

            // Host identity is checked before height, so a column belonging to another island
            // counts as foreign even when its top is level.
            if (!HostIslandIdentity.matches(host.preview(), islandField.sampleDominantIslandDescriptor(sample.x(), sample.z(), settings))) {
                foreignHost++;
                continue;
            }

            // With an expected Y of 64 and a tolerance of 2, tops from 62 to 66 pass; a top of 67
            // differs by 3 and counts as a mismatch.
            if (Math.abs(column.topY() - expectedGroundY) > topTolerance) {
                topMismatch++;
                continue;
            }

            sameHostGrounded++;
        }

        return new Result(sameHostGrounded >= required, sameHostGrounded, total, foreignHost, missing, topMismatch, clampedRequiredRatio);
    }

    private static double clampRatio(double ratio) {
        if (Double.isNaN(ratio)) {
            return 1.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, ratio));
    }

    public record Result(boolean accepted,
                         int sameHostGroundedSamples,
                         int totalSamples,
                         int foreignHostSamples,
                         int missingSamples,
                         int topMismatchSamples,
                         double requiredRatio) {
        private static Result rejected(int sameHostGroundedSamples,
                                       int totalSamples,
                                       int foreignHostSamples,
                                       int missingSamples,
                                       int topMismatchSamples,
                                       double requiredRatio) {
            return new Result(false, sameHostGroundedSamples, totalSamples, foreignHostSamples, missingSamples, topMismatchSamples, requiredRatio);
        }
    }
}
