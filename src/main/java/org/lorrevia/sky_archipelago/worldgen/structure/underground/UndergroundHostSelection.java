/*
 * Picks the sky islands that may host an underground structure near a point, as a list ordered by
 * preference. Candidate previews come from the island field within the underground search radius
 * of the placement policy, then pass a family check and a size-or-containment check. They are
 * sorted so islands containing the target come first, then nearer ones, with coordinate
 * tie-breakers keeping the order deterministic.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.underground;

import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField.IslandFamily;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField.IslandPreview;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;
import org.lorrevia.sky_archipelago.worldgen.structure.sky.SkyStructurePlacementTarget;

public final class UndergroundHostSelection {

    private UndergroundHostSelection() {
    }

    public static List<IslandPreview> selectHosts(
            ResourceLocation structureId,
            SkyIslandSettings settings,
            IslandField islandField,
            int centerX,
            int centerZ
    ) {
        // A null target means only anchor-plateau islands qualify, and each must meet the minimum
        // host radius.
        return selectHosts(structureId, settings, islandField, centerX, centerZ, null);
    }

    public static List<IslandPreview> selectHosts(
            ResourceLocation structureId,
            SkyIslandSettings settings,
            IslandField islandField,
            int centerX,
            int centerZ,
            SkyStructurePlacementTarget islandAwareTarget
    ) {
        // The policy radius is in chunks and is multiplied by 16 to get blocks; zero or less turns
        // off underground hosting.
        int searchRadiusBlocks = settings.advanced().structurePlacementPolicy()
                .searchRadiusChunksForCategory(StructurePlacementCategory.UNDERGROUND) * 16;
        if (searchRadiusBlocks <= 0) {
            return List.of();
        }

        int minHostRadius = settings.advanced().structurePlacementPolicy()
                .minHostIslandRadiusForCategory(StructurePlacementCategory.UNDERGROUND);

        return islandField.collectIslandPreviewsInRadius(centerX, centerZ, searchRadiusBlocks, settings).stream()
                .filter(preview -> isEligibleHost(preview, islandAwareTarget))
                .filter(preview -> containsTarget(preview, islandAwareTarget) || preview.radius() >= minHostRadius)
                .sorted(Comparator
                        .comparingInt((IslandPreview preview) -> containsTarget(preview, islandAwareTarget) ? 0 : 1)
                        .thenComparingLong(preview -> distanceSquared(preview, centerX, centerZ))
                        .thenComparingInt(IslandPreview::x)
                        .thenComparingInt(IslandPreview::z)
                        .thenComparingInt(IslandPreview::radius)
                        .thenComparingInt(IslandPreview::y))
                .toList();
    }

    private static boolean isEligibleHost(IslandPreview preview, SkyStructurePlacementTarget islandAwareTarget) {
        if (islandAwareTarget == null) {
            return preview.family() == IslandFamily.ANCHOR_PLATEAU;
        }
        // With a target, the island must share its family and cover the target point.
        return preview.family() == islandAwareTarget.family() && containsTarget(preview, islandAwareTarget);
    }

    private static boolean containsTarget(IslandPreview preview, SkyStructurePlacementTarget islandAwareTarget) {
        if (islandAwareTarget == null) {
            return false;
        }
        // The boundary counts as inside: an island at (100, 0) with radius 10 and a target at
        // (106, 8) give 36 + 64 = 100, which is not above 100.
        return distanceSquared(preview, islandAwareTarget.x(), islandAwareTarget.z()) <= (long) preview.radius() * preview.radius();
    }

    private static long distanceSquared(IslandPreview preview, int x, int z) {
        // Widening to long before subtracting and squaring keeps large coordinate gaps from
        // overflowing int.
        long dx = (long) preview.x() - x;
        long dz = (long) preview.z() - z;
        return (dx * dx) + (dz * dz);
    }
}
