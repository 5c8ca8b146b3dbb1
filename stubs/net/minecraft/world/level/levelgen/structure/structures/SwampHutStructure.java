// Stand-in for net.minecraft.world.level.levelgen.structure.structures.SwampHutStructure (Minecraft 1.21.1): the
// witch's hut, one piece standing on the ground.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

import java.util.Optional;

public class SwampHutStructure extends Structure {
    public SwampHutStructure(StructureSettings settings) {
        super(settings);
    }

    /** At the chunk's corner, on the lowest ground under the corners of its footprint; there must be ground. */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        int ground = lowestCorner(context, Heightmap.Types.WORLD_SURFACE_WG, x, z,
                SwampHutPiece.WIDTH, SwampHutPiece.DEPTH);
        if (ground < context.chunkGenerator().getMinY()) {
            return Optional.empty();
        }
        BlockPos pos = new BlockPos(x, ground + 1, z);
        return Optional.of(new GenerationStub(pos,
                builder -> builder.addPiece(new SwampHutPiece(pos.getX(), pos.getY(), pos.getZ()))));
    }
}
