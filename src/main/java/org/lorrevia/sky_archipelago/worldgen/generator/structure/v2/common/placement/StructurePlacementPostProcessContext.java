package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * What post-processing knows about one registered structure start while it is placed in a chunk.
 * Piece questions are handed to the structure's adapter.
 */
public record StructurePlacementPostProcessContext(
        ResourceLocation structureId,
        ChunkPos sourceChunk,
        ResourceKey<Level> dimension,
        int authorityAnchorY,
        Integer terrainHeightReanchorY,
        Integer columnFillMaxDepth,
        boolean yLockEnabled,
        PostProcessDriftPolicy driftPolicy,
        StructurePlacementAdapter adapter
) {
    public boolean suppressTerrainHeightReanchor(StructurePiece piece) {
        // Passes this context so the adapter can read the structure id, the anchors and the Y
        // lock.
        return adapter.suppressTerrainHeightReanchor(this, piece);
    }

    /**
     * The committed terrain height plus the adapter's offset for the piece; null when no terrain
     * height was registered.
     */
    public Integer terrainHeightReanchorY(StructurePiece piece) {
        // The adapter is asked only when a height was committed. For example, 71 with an offset of
        // -1 gives 70.
        return terrainHeightReanchorY == null
                ? null
                : terrainHeightReanchorY + adapter.terrainHeightReanchorYOffset(this, piece);
    }
}
