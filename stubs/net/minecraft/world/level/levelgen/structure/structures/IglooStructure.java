// Stand-in for net.minecraft.world.level.levelgen.structure.structures.IglooStructure (Minecraft 1.21.1): the igloo, a
// snow dome standing on the ground.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class IglooStructure extends SinglePieceStructure {
    public IglooStructure(StructureSettings settings) {
        // Minecraft's igloo extends Structure directly instead.
        super((x, y, z) -> new IglooPieces.IglooPiece(new BoundingBox(x, y, z,
                x + IglooPieces.WIDTH - 1, y + IglooPieces.HEIGHT - 1, z + IglooPieces.DEPTH - 1)),
                IglooPieces.WIDTH, IglooPieces.DEPTH, false, settings);
    }
}
