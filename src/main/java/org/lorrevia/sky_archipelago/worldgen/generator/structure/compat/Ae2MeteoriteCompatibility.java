/*
 * Recognizes the single meteorite structure id and derives fixed-size areas around the center of a
 * processing box. One is a horizontal footprint and the other is a reservation box that also
 * reaches from 12 blocks below the center to 32 blocks above it.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.compat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.worldgen.structure.StructureFootprint;

public final class Ae2MeteoriteCompatibility {
    private static final ResourceLocation METEORITE_ID =
        ResourceLocation.fromNamespaceAndPath("ae2", "meteorite");
    private static final int IMPACT_RADIUS = 25;
    private static final int IMPACT_MIN_Y_OFFSET = 12;
    private static final int IMPACT_MAX_Y_OFFSET = 32;

    private Ae2MeteoriteCompatibility() {}

    public static boolean supports(ResourceLocation structureId) {
        return METEORITE_ID.equals(structureId);
    }

    /**
     * Only the X and Z of the center are used, so the input box's own size never changes the
     * result, and IMPACT_RADIUS is applied on both sides of the center.
     */
    public static StructureFootprint impactFootprint(BoundingBox processingBounds) {
        int centerX = processingBounds.getCenter().getX();
        int centerZ = processingBounds.getCenter().getZ();
        return new StructureFootprint(
            centerX - IMPACT_RADIUS,
            centerX + IMPACT_RADIUS,
            centerZ - IMPACT_RADIUS,
            centerZ + IMPACT_RADIUS
        );
    }

    /**
     * Example: a center of (100, 70, -40) gives x 75..125, y 58..102 and z -65..-15, and
     * BoundingBox bounds are inclusive, so each horizontal span is 51 blocks.
     */
    public static BoundingBox impactReservationBounds(BoundingBox processingBounds) {
        int centerX = processingBounds.getCenter().getX();
        int centerY = processingBounds.getCenter().getY();
        int centerZ = processingBounds.getCenter().getZ();
        return new BoundingBox(
            centerX - IMPACT_RADIUS,
            centerY - IMPACT_MIN_Y_OFFSET,
            centerZ - IMPACT_RADIUS,
            centerX + IMPACT_RADIUS,
            centerY + IMPACT_MAX_Y_OFFSET,
            centerZ + IMPACT_RADIUS
        );
    }
}
