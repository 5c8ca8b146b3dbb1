// Stand-in for net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer (Minecraft 1.21.1): the fixed list of a
// structure start's pieces.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import java.util.List;

public record PiecesContainer(List<StructurePiece> pieces) {
    public PiecesContainer {
        pieces = List.copyOf(pieces);
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    /** A new box around all pieces; there must be at least one. */
    public BoundingBox calculateBoundingBox() {
        if (pieces.isEmpty()) {
            throw new IllegalStateException("Unable to calculate boundingbox without pieces");
        }
        BoundingBox box = pieces.getFirst().getBoundingBox().moved(0, 0, 0);
        for (StructurePiece piece : pieces) {
            box.encapsulate(piece.getBoundingBox());
        }
        return box;
    }
}
