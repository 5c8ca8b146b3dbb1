/*
 * Adjusts structure post-processing for desert pyramids. Piece checks work on class names: the
 * String overloads match only the exact DesertPyramidPiece class, while the StructurePiece
 * overloads walk the superclass chain, so subclasses count too. Pyramid pieces get a single
 * post-process with a per-chunk claim key and may drift on terrain-height reanchor when Y lock is
 * on. The adapter always asks for a pre-commit terrain height anchor.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

final class DesertPyramidPlacementAdapter implements StructurePlacementAdapter {
    static final ResourceLocation STRUCTURE_ID = ResourceLocation.withDefaultNamespace("desert_pyramid");

    private static final String DESERT_PYRAMID_PIECE =
        "net.minecraft.world.level.levelgen.structure.structures.DesertPyramidPiece";

    @Override
    public boolean suppressTerrainHeightReanchor(StructurePlacementPostProcessContext context, StructurePiece piece) {
        // Always false, since the String overload ignores its arguments and returns false.
        return shouldSuppressTerrainHeightReanchor(context, piece == null ? null : piece.getClass().getName());
    }

    @Override
    public boolean allowTerrainHeightReanchorDrift(StructurePlacementPostProcessContext context, StructurePiece piece) {
        return shouldAllowTerrainHeightReanchorDrift(context, piece);
    }

    @Override
    public boolean requiresSinglePostProcess(StructurePlacementPostProcessContext context, StructurePiece piece) {
        // The first test needs the exact class name, while the second also accepts subclasses of
        // the pyramid piece, so either one is enough.
        return requiresSinglePostProcess(context, piece == null ? null : piece.getClass().getName())
                || (context != null && STRUCTURE_ID.equals(context.structureId()) && isDesertPyramidPiece(piece));
    }

    @Override
    public Object singlePostProcessClaimKey(StructurePlacementPostProcessContext context, StructurePiece piece) {
        // Without a chunk, the claim key is the piece itself, so each piece instance has its own
        // claim.
        return piece;
    }

    @Override
    public Object singlePostProcessClaimKey(StructurePlacementPostProcessContext context, StructurePiece piece, ChunkPos chunkPos) {
        // With a chunk, pyramid pieces are claimed per structure, piece and chunk; any other piece
        // falls back to the piece as its key.
        return requiresSinglePostProcess(context, piece) ? ScatteredPostProcessChunkClaimKey.from(STRUCTURE_ID, piece, chunkPos) : piece;
    }

    @Override
    public boolean requiresPreCommitTerrainHeightAnchor() {
        // Requested for every structure using this adapter, not only for pyramid pieces.
        return true;
    }

    @Override
    public boolean suppressIglooSurfaceAdjustment(StructurePlacementPostProcessContext context, StructurePiece piece) {
        return false;
    }

    @Override
    public String pieceRole(StructurePiece piece) {
        return isDesertPyramidPiece(piece) ? "desert_pyramid" : "unknown";
    }

    /**
     * Compares by name rather than instanceof, checking the piece's class and each superclass up
     * to Object.
     */
    static boolean isDesertPyramidPiece(StructurePiece piece) {
        if (piece == null) {
            return false;
        }
        for (Class<?> type = piece.getClass(); type != null; type = type.getSuperclass()) {
            if (isDesertPyramidPieceClassName(type.getName())) {
                return true;
            }
        }
        return false;
    }

    static boolean shouldSuppressTerrainHeightReanchor(StructurePlacementPostProcessContext context, String pieceClassName) {
        return false;
    }

    /**
     * All four conditions must hold; a null class name fails the last one.
     */
    static boolean shouldAllowTerrainHeightReanchorDrift(StructurePlacementPostProcessContext context, String pieceClassName) {
        return context != null
                && context.yLockEnabled()
                && STRUCTURE_ID.equals(context.structureId())
                && isDesertPyramidPieceClassName(pieceClassName);
    }

    static boolean requiresSinglePostProcess(StructurePlacementPostProcessContext context, String pieceClassName) {
        return context != null
                && STRUCTURE_ID.equals(context.structureId())
                && isDesertPyramidPieceClassName(pieceClassName);
    }

    private static boolean shouldAllowTerrainHeightReanchorDrift(StructurePlacementPostProcessContext context, StructurePiece piece) {
        if (context == null || !context.yLockEnabled() || !STRUCTURE_ID.equals(context.structureId())) {
            return false;
        }
        return isDesertPyramidPiece(piece);
    }

    static boolean isDesertPyramidPieceClassName(String className) {
        return DESERT_PYRAMID_PIECE.equals(className);
    }
}
