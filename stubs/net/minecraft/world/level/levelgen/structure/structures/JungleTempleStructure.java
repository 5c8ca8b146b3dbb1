// Stand-in for net.minecraft.world.level.levelgen.structure.structures.JungleTempleStructure (Minecraft 1.21.1): the
// jungle temple, one piece standing on dry land.
package net.minecraft.world.level.levelgen.structure.structures;

public class JungleTempleStructure extends SinglePieceStructure {
    public JungleTempleStructure(StructureSettings settings) {
        super(JungleTemplePiece::new, JungleTemplePiece.WIDTH, JungleTemplePiece.DEPTH, true, settings);
    }
}
