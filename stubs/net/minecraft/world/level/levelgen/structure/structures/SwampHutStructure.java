// Stand-in for net.minecraft.world.level.levelgen.structure.structures.SwampHutStructure (Minecraft 1.21.1): the
// witch's hut, one piece standing on the ground.
package net.minecraft.world.level.levelgen.structure.structures;

public class SwampHutStructure extends SinglePieceStructure {
    public SwampHutStructure(StructureSettings settings) {
        super(SwampHutPiece::new, SwampHutPiece.WIDTH, SwampHutPiece.DEPTH, false, settings);
    }
}
