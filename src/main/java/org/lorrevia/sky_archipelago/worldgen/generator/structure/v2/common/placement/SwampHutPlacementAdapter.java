/*
 * Adapts the common placement hooks for vanilla swamp huts. A piece counts as a hut when its
 * class, or any superclass, has the vanilla SwampHutPiece name. For hut pieces of the swamp_hut
 * structure, the adapter shifts the piece's heightPosition field when Y moves, forces single
 * post-processing keyed per chunk, and always requests a pre-commit terrain anchor raised by 3.
 * Terrain reanchoring is suppressed, with an offset of 3, only when the context has its Y lock
 * enabled. Static overloads that take a class name serve callers holding only a name.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;

/**
 * Placement behavior for the vanilla single-piece swamp hut.
 */
final class SwampHutPlacementAdapter implements StructurePlacementAdapter {
    static final ResourceLocation STRUCTURE_ID = ResourceLocation.withDefaultNamespace("swamp_hut");
    private static final String SWAMP_HUT_PIECE =
            "net.minecraft.world.level.levelgen.structure.structures.SwampHutPiece";
    /**
     * The same 3 is used for the pre-commit anchor and for the reanchor offset returned while
     * reanchoring is suppressed.
     */
    private static final int ANCHOR_Y_OFFSET = 3;

    @Override
    public void shiftEmbeddedY(StructurePiece piece, int deltaY) {
        // Non-hut pieces and a zero delta leave the piece untouched.
        if (!isSwampHutPiece(piece) || deltaY == 0) {
            return;
        }
        // A false result from shiftIntField is logged only when structure debug is on; otherwise
        // the failure is not reported.
        if (!IceAndFireDragonCavePlacementAdapter.shiftIntField(piece, "heightPosition", deltaY)
                && SkyIslandServerConfig.structureDebugEnabled()) {
            SkyArchipelago.LOGGER.warn(
                    "SWAMP_HUT_RELOCATION_STATE_FAILED piece={} field=heightPosition offsetY={}",
                    piece.getClass().getName(),
                    deltaY
            );
        }
    }

    @Override
    public boolean suppressTerrainHeightReanchor(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        return shouldSuppressTerrainHeightReanchor(context, piece);
    }

    @Override
    public boolean requiresSinglePostProcess(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        // The first clause matches only the exact class name. The second walks the superclass
        // chain, so it also accepts subclasses of the hut piece.
        return requiresSinglePostProcess(context, piece == null ? null : piece.getClass().getName())
                || context != null
                && STRUCTURE_ID.equals(context.structureId())
                && isSwampHutPiece(piece);
    }

    @Override
    public int terrainHeightReanchorYOffset(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        // This passes the exact class name only, so a subclass of the hut piece gets 0 here even
        // when suppressTerrainHeightReanchor returns true for it.
        return terrainHeightReanchorYOffset(
                context,
                piece == null ? null : piece.getClass().getName()
        );
    }

    @Override
    public int preCommitTerrainHeightAnchorYOffset() {
        return ANCHOR_Y_OFFSET;
    }

    @Override
    public Object singlePostProcessClaimKey(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        return piece;
    }

    @Override
    public Object singlePostProcessClaimKey(
            StructurePlacementPostProcessContext context,
            StructurePiece piece,
            ChunkPos chunkPos
    ) {
        // When single post-processing applies, the key combines the structure id, the piece and
        // the chunk. Otherwise the piece alone is the key, as in the default.
        return requiresSinglePostProcess(context, piece)
                ? ScatteredPostProcessChunkClaimKey.from(STRUCTURE_ID, piece, chunkPos)
                : piece;
    }

    @Override
    public boolean suppressIglooSurfaceAdjustment(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        // Igloos are not affected by swamp-hut overrides.
        return false;
    }

    @Override
    public boolean requiresPreCommitTerrainHeightAnchor() {
        // Always true, so every structure using this adapter is anchored before commit, with the
        // offset from preCommitTerrainHeightAnchorYOffset.
        return true;
    }

    @Override
    public String pieceRole(StructurePiece piece) {
        // Any piece outside the hut class chain reports "unknown".
        return isSwampHutPiece(piece) ? "swamp_hut" : "unknown";
    }

    static boolean shouldSuppressTerrainHeightReanchor(
            StructurePlacementPostProcessContext context,
            String pieceClassName
    ) {
        // All three conditions are required. For example, a hut piece with the Y lock off is not
        // suppressed, and terrainHeightReanchorYOffset then returns 0.
        return context != null
                && context.yLockEnabled()
                && STRUCTURE_ID.equals(context.structureId())
                && isSwampHutPieceClassName(pieceClassName);
    }

    static boolean requiresSinglePostProcess(
            StructurePlacementPostProcessContext context,
            String pieceClassName
    ) {
        return context != null
                && STRUCTURE_ID.equals(context.structureId())
                && isSwampHutPieceClassName(pieceClassName);
    }

    static int terrainHeightReanchorYOffset(
            StructurePlacementPostProcessContext context,
            String pieceClassName
    ) {
        return shouldSuppressTerrainHeightReanchor(context, pieceClassName)
                ? ANCHOR_Y_OFFSET
                : 0;
    }

    private static boolean shouldSuppressTerrainHeightReanchor(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        return context != null
                && context.yLockEnabled()
                && STRUCTURE_ID.equals(context.structureId())
                && isSwampHutPiece(piece);
    }

    /** Matches the native swamp-hut class by name along the piece's superclass chain. */
    static boolean isSwampHutPiece(StructurePiece piece) {
        if (piece == null) {
            return false;
        }
        // The walk ends after Object, whose superclass is null, so each class in the chain is
        // compared once.
        for (Class<?> type = piece.getClass(); type != null; type = type.getSuperclass()) {
            if (isSwampHutPieceClassName(type.getName())) {
                return true;
            }
        }
        return false;
    }

    static boolean isSwampHutPieceClassName(String className) {
        // Exact string comparison; a null name yields false.
        return SWAMP_HUT_PIECE.equals(className);
    }
}
