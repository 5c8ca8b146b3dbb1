/*
 * Decides how post-placement processing treats vanilla shipwreck structures, both regular and
 * beached. Terrain-height re-anchoring is suppressed for a shipwreck piece only when the context
 * has Y-lock enabled. A terrain-height anchor before commit is always requested. Pieces are
 * recognised by comparing class names with the vanilla shipwreck piece: live pieces walk their
 * superclasses, while the string check compares one name.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

final class ShipwreckPlacementAdapter implements StructurePlacementAdapter {
    static final ResourceLocation SHIPWRECK_ID = ResourceLocation.withDefaultNamespace("shipwreck");
    static final ResourceLocation BEACHED_SHIPWRECK_ID = ResourceLocation.withDefaultNamespace("shipwreck_beached");
    private static final String SHIPWRECK_PIECE =
            "net.minecraft.world.level.levelgen.structure.structures.ShipwreckPieces$ShipwreckPiece";

    @Override
    public boolean suppressTerrainHeightReanchor(StructurePlacementPostProcessContext context,
                                                 StructurePiece piece) {
        return shouldSuppressTerrainHeightReanchor(context, piece);
    }

    @Override
    public boolean suppressIglooSurfaceAdjustment(StructurePlacementPostProcessContext context,
                                                  StructurePiece piece) {
        // Shipwrecks never opt out of the igloo surface adjustment; only the re-anchor step
        // depends on context.
        return false;
    }

    @Override
    public boolean requiresPreCommitTerrainHeightAnchor() {
        // Unconditional, so every shipwreck placement asks for a pre-commit anchor, whether or not
        // Y-lock is on.
        return true;
    }

    @Override
    public String pieceRole(StructurePiece piece) {
        // Uses the superclass walk, so a subclass of the vanilla piece is labelled shipwreck; null
        // or any other piece is unknown.
        return isShipwreckPiece(piece) ? "shipwreck" : "unknown";
    }

    /**
     * Same test as the piece overload, but the bare name is compared exactly, so a subclass name
     * does not match here.
     */
    static boolean shouldSuppressTerrainHeightReanchor(StructurePlacementPostProcessContext context, String pieceClassName) {
        return context != null
                && context.yLockEnabled()
                && isShipwreckId(context.structureId())
                && isShipwreckPieceClassName(pieceClassName);
    }

    private static boolean shouldSuppressTerrainHeightReanchor(StructurePlacementPostProcessContext context,
                                                               StructurePiece piece) {
        // Short-circuits in order, so a null context returns false before any accessor is called.
        return context != null
                && context.yLockEnabled()
                && isShipwreckId(context.structureId())
                && isShipwreckPiece(piece);
    }

    private static boolean isShipwreckId(ResourceLocation structureId) {
        // Calling equals on the constants makes a null id a plain false.
        return SHIPWRECK_ID.equals(structureId) || BEACHED_SHIPWRECK_ID.equals(structureId);
    }

    private static boolean isShipwreckPiece(StructurePiece piece) {
        if (piece == null) {
            return false;
        }
        // Matched by class name across the hierarchy so subclasses of the vanilla piece also count.
        for (Class<?> type = piece.getClass(); type != null; type = type.getSuperclass()) {
            if (isShipwreckPieceClassName(type.getName())) {
                return true;
            }
        }
        return false;
    }

    static boolean isShipwreckPieceClassName(String className) {
        return SHIPWRECK_PIECE.equals(className);
    }
}
