/*
 * Declares per-structure hooks that the common placement lifecycle consults. Each default means
 * "no special handling": no Y shift, false for every flag, zero offsets, and the piece itself as
 * its post-process claim key. The three-argument claim-key form falls back to the two-argument
 * one, so implementers may override either. Only suppressIglooSurfaceAdjustment and pieceRole must
 * be supplied.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Structure-specific generation behavior kept outside the common lifecycle.
 */
public interface StructurePlacementAdapter {
    default void shiftEmbeddedY(StructurePiece piece, int deltaY) {
    }

    default boolean requiresSinglePostProcess(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        return false;
    }

    default boolean suppressTerrainHeightReanchor(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        return false;
    }

    default boolean allowTerrainHeightReanchorDrift(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        return false;
    }

    default int terrainHeightReanchorYOffset(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        return 0;
    }

    default int preCommitTerrainHeightAnchorYOffset() {
        return 0;
    }

    default Object singlePostProcessClaimKey(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    ) {
        return piece;
    }

    /**
     * The chunk-aware form delegates by default, so an implementation that overrides only the
     * two-argument form still controls the key used here.
     */
    default Object singlePostProcessClaimKey(
            StructurePlacementPostProcessContext context,
            StructurePiece piece,
            ChunkPos chunkPos
    ) {
        return singlePostProcessClaimKey(context, piece);
    }

    default boolean requiresPreCommitTerrainHeightAnchor() {
        return false;
    }

    boolean suppressIglooSurfaceAdjustment(
            StructurePlacementPostProcessContext context,
            StructurePiece piece
    );

    String pieceRole(StructurePiece piece);
}
