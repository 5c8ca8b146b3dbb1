/*
 * Builds value keys that claim a scattered structure's post-processing in one chunk. Record
 * equality compares the structure id, the piece's X/Z footprint and the chunk coordinates, so two
 * piece objects with the same footprint in the same chunk claim one slot, and Y plays no part.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

record ScatteredPostProcessChunkClaimKey(
    ResourceLocation structureId,
    int minX,
    int minZ,
    int maxX,
    int maxZ,
    int chunkX,
    int chunkZ
) {
    static Object from(ResourceLocation structureId, StructurePiece piece, ChunkPos chunkPos) {
        if (piece == null) {
            return null;
        }

        return from(structureId, piece.getBoundingBox(), chunkPos, piece);
    }

    static Object from(ResourceLocation structureId, BoundingBox bounds, ChunkPos chunkPos, Object fallback) {
        // Any missing part yields the fallback, which the piece-based overload sets to the piece
        // itself. A null piece yields null.
        if (structureId == null || bounds == null || chunkPos == null) {
            return fallback;
        }

        return new ScatteredPostProcessChunkClaimKey(
            structureId,
            bounds.minX(),
            bounds.minZ(),
            bounds.maxX(),
            bounds.maxZ(),
            chunkPos.x,
            chunkPos.z
        );
    }
}
