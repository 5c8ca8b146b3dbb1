// Stand-in for net.minecraft.world.level.levelgen.structure.StructureStart (Minecraft 1.21.1): one generated structure, its
// pieces and the chunk it started in; compared by identity.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

import java.util.List;

public final class StructureStart {
    /** The start of "nothing here": no structure and no pieces. */
    public static final StructureStart INVALID_START =
            new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final PiecesContainer pieceContainer;
    /**
     * Never changes here; in Minecraft the count is mutable and addReference raises it.
     */
    private final int references;
    private BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieces;
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    /** The box around all pieces, worked out on the first call and kept: pieces moved later do not change it. */
    public BoundingBox getBoundingBox() {
        if (cachedBoundingBox == null) {
            // Used as is here; Minecraft passes it through the structure's adjustBoundingBox,
            // which widens it for terrain adaptation.
            cachedBoundingBox = pieceContainer.calculateBoundingBox();
        }
        return cachedBoundingBox;
    }

    /** Places every piece that reaches into the chunk box, then lets the structure finish the chunk. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) {
        List<StructurePiece> pieces = pieceContainer.pieces();
        if (pieces.isEmpty()) {
            return;
        }
        BoundingBox first = pieces.getFirst().getBoundingBox();
        BlockPos center = first.getCenter();
        BlockPos pivot = new BlockPos(center.getX(), first.minY(), center.getZ());
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, structureManager, generator, random, chunkBox, chunkPos, pivot);
            }
        }
        structure.afterPlace(level, structureManager, generator, random, chunkBox, chunkPos, pieceContainer);
    }

    public List<StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public Structure getStructure() {
        return structure;
    }

    public int getReferences() {
        return references;
    }
}
