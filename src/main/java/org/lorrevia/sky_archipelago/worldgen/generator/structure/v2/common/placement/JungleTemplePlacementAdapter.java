/*
 * Tunes post-processing for vanilla jungle pyramid pieces, matched by the class name in
 * JUNGLE_TEMPLE_PIECE together with the jungle_pyramid structure id. Such pieces get a single
 * post-process pass, claimed per chunk through a key built from the piece's footprint. When the
 * context's Y lock is on, they are exempt from terrain-height re-anchoring. Drift is never
 * allowed, and the adapter always asks for a terrain-height anchor before commit.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

final class JungleTemplePlacementAdapter implements StructurePlacementAdapter {
    static final ResourceLocation STRUCTURE_ID = ResourceLocation.withDefaultNamespace("jungle_pyramid");
    private static final String JUNGLE_TEMPLE_PIECE =
        "net.minecraft.world.level.levelgen.structure.structures.JungleTemplePiece";

    @Override
    public boolean suppressTerrainHeightReanchor(StructurePlacementPostProcessContext context, StructurePiece piece) {
        // The string check matches only the exact class, while isJungleTemplePiece also accepts
        // subclasses, so either route can suppress. Both routes need the Y lock and the
        // jungle_pyramid id.
        return shouldSuppressTerrainHeightReanchor(context, piece == null ? null : piece.getClass().getName())
            || (
                context != null
                    && context.yLockEnabled()
                    && STRUCTURE_ID.equals(context.structureId())
                    && isJungleTemplePiece(piece)
            );
    }

    @Override
    public boolean allowTerrainHeightReanchorDrift(StructurePlacementPostProcessContext context, StructurePiece piece) {
        return false;
    }

    @Override
    public boolean requiresSinglePostProcess(StructurePlacementPostProcessContext context, StructurePiece piece) {
        // These are the same two routes with no Y-lock condition, so any jungle_pyramid temple
        // piece needs single post-processing.
        return requiresSinglePostProcess(context, piece == null ? null : piece.getClass().getName())
            || (
                context != null
                    && STRUCTURE_ID.equals(context.structureId())
                    && isJungleTemplePiece(piece)
            );
    }

    @Override
    public Object singlePostProcessClaimKey(StructurePlacementPostProcessContext context, StructurePiece piece) {
        // Without a chunk position, the piece object itself is the claim key, so claims are per
        // piece instance.
        return piece;
    }

    @Override
    public Object singlePostProcessClaimKey(
        StructurePlacementPostProcessContext context,
        StructurePiece piece,
        ChunkPos chunkPos
    ) {
        // Qualifying pieces get a key built from the structure id, footprint and chunk, so equal
        // footprints in one chunk share a claim. A null chunk falls back to the piece itself, and
        // all other pieces always use themselves.
        return requiresSinglePostProcess(context, piece)
            ? ScatteredPostProcessChunkClaimKey.from(STRUCTURE_ID, piece, chunkPos)
            : piece;
    }

    @Override
    public boolean requiresPreCommitTerrainHeightAnchor() {
        return true;
    }

    @Override
    public boolean suppressIglooSurfaceAdjustment(StructurePlacementPostProcessContext context, StructurePiece piece) {
        return false;
    }

    @Override
    public String pieceRole(StructurePiece piece) {
        // Subclass instances also report jungle_temple; any other piece is unknown.
        return isJungleTemplePiece(piece) ? "jungle_temple" : "unknown";
    }

    static boolean isJungleTemplePiece(StructurePiece piece) {
        if (piece == null) {
            return false;
        }

        for (Class<?> type = piece.getClass(); type != null; type = type.getSuperclass()) {
            if (isJungleTemplePieceClassName(type.getName())) {
                return true;
            }
        }
        return false;
    }

    static boolean shouldSuppressTerrainHeightReanchor(StructurePlacementPostProcessContext context, String pieceClassName) {
        return context != null
            && context.yLockEnabled()
            && STRUCTURE_ID.equals(context.structureId())
            && isJungleTemplePieceClassName(pieceClassName);
    }

    static boolean shouldAllowTerrainHeightReanchorDrift(StructurePlacementPostProcessContext context, String pieceClassName) {
        return false;
    }

    static boolean requiresSinglePostProcess(StructurePlacementPostProcessContext context, String pieceClassName) {
        return context != null
            && STRUCTURE_ID.equals(context.structureId())
            && isJungleTemplePieceClassName(pieceClassName);
    }

    static boolean isJungleTemplePieceClassName(String className) {
        return JUNGLE_TEMPLE_PIECE.equals(className);
    }
}
