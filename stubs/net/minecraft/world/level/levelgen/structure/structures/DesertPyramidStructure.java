// Stand-in for net.minecraft.world.level.levelgen.structure.structures.DesertPyramidStructure (Minecraft 1.21.1): the
// desert pyramid, one piece standing on dry land.
package net.minecraft.world.level.levelgen.structure.structures;

public class DesertPyramidStructure extends SinglePieceStructure {
    public DesertPyramidStructure(StructureSettings settings) {
        super(DesertPyramidPiece::new, DesertPyramidPiece.WIDTH, DesertPyramidPiece.DEPTH, true, settings);
    }
}
