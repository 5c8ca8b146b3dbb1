// Stand-in for net.minecraft.world.level.levelgen.structure.structures.DesertPyramidStructure (Minecraft 1.21.1): the
// desert pyramid, one piece standing on dry land.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

import java.util.Optional;

public class DesertPyramidStructure extends Structure {
    public DesertPyramidStructure(StructureSettings settings) {
        super(settings);
    }

    /** At the chunk's corner, on the lowest ground under the corners of its footprint; none below sea level. */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        int ground = lowestCorner(context, Heightmap.Types.WORLD_SURFACE_WG, x, z,
                DesertPyramidPiece.WIDTH, DesertPyramidPiece.DEPTH);
        if (ground < context.chunkGenerator().getSeaLevel()) {
            return Optional.empty();
        }
        BlockPos pos = new BlockPos(x, ground + 1, z);
        return Optional.of(new GenerationStub(pos,
                builder -> builder.addPiece(new DesertPyramidPiece(pos.getX(), pos.getY(), pos.getZ()))));
    }
}
