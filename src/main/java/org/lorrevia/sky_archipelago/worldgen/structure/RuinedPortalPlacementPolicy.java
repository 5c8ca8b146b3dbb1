/*
 * Sorts the vanilla overworld ruined portal ids into placement categories and widens a portal's
 * bounding box for placement checks. The surface variants count as small sky structures and the
 * ocean variant as water. Any id without a category keeps its bounds unchanged.
 */
package org.lorrevia.sky_archipelago.worldgen.structure;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class RuinedPortalPlacementPolicy {
    private static final Set<ResourceLocation> SURFACE_PORTALS = Set.of(
            ResourceLocation.withDefaultNamespace("ruined_portal"),
            ResourceLocation.withDefaultNamespace("ruined_portal_desert"),
            ResourceLocation.withDefaultNamespace("ruined_portal_jungle"),
            ResourceLocation.withDefaultNamespace("ruined_portal_mountain"),
            ResourceLocation.withDefaultNamespace("ruined_portal_swamp")
    );
    private static final ResourceLocation OCEAN_PORTAL =
            ResourceLocation.withDefaultNamespace("ruined_portal_ocean");
    private static final int SPREAD_RADIUS = 14;
    private static final int DRIP_DEPTH = 9;
    private static final int FOLIAGE_HEIGHT = 1;

    private RuinedPortalPlacementPolicy() {
    }

    /**
     * The five surface variants map to SMALL_SKY and the ocean variant maps to WATER. Any other id
     * gets null.
     */
    public static StructurePlacementCategory defaultCategoryFor(ResourceLocation structureId) {
        if (SURFACE_PORTALS.contains(structureId)) {
            return StructurePlacementCategory.SMALL_SKY;
        }
        return OCEAN_PORTAL.equals(structureId) ? StructurePlacementCategory.WATER : null;
    }

    public static boolean isOverworldPortal(ResourceLocation structureId) {
        // Only the six ids that have a category count as overworld portals.
        return defaultCategoryFor(structureId) != null;
    }

    public static BoundingBox impactBounds(ResourceLocation structureId, BoundingBox structureBounds) {
        if (!isOverworldPortal(structureId) || structureBounds == null) {
            return structureBounds;
        }
        BlockPos center = structureBounds.getCenter();
        // The horizontal sides reach at least 14 blocks from the centre, so minX 0, maxX 10 and
        // centre 5 give -9 to 19. The bottom always drops 9 blocks and the top always rises 1.
        return new BoundingBox(
                Math.min(structureBounds.minX(), center.getX() - SPREAD_RADIUS),
                structureBounds.minY() - DRIP_DEPTH,
                Math.min(structureBounds.minZ(), center.getZ() - SPREAD_RADIUS),
                Math.max(structureBounds.maxX(), center.getX() + SPREAD_RADIUS),
                structureBounds.maxY() + FOLIAGE_HEIGHT,
                Math.max(structureBounds.maxZ(), center.getZ() + SPREAD_RADIUS));
    }
}
