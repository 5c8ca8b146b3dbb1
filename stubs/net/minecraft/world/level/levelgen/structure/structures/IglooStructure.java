// Stand-in for net.minecraft.world.level.levelgen.structure.structures.IglooStructure (Minecraft 1.21.1): the igloo, a
// snow dome standing on the ground.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

import java.util.Optional;

public class IglooStructure extends Structure {
    public IglooStructure(StructureSettings settings) {
        super(settings);
    }

    /** At the chunk's corner, on the lowest ground under the corners of its footprint; there must be ground. */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        int ground = lowestCorner(context, Heightmap.Types.WORLD_SURFACE_WG, x, z, IglooPieces.WIDTH, IglooPieces.DEPTH);
        if (ground < context.chunkGenerator().getMinY()) {
            return Optional.empty();
        }
        BlockPos pos = new BlockPos(x, ground + 1, z);
        BoundingBox box = new BoundingBox(x, pos.getY(), z,
                x + IglooPieces.WIDTH - 1, pos.getY() + IglooPieces.HEIGHT - 1, z + IglooPieces.DEPTH - 1);
        return Optional.of(new GenerationStub(pos, builder -> builder.addPiece(new IglooPieces.IglooPiece(box))));
    }
}
