// Stand-in for net.minecraft.world.level.levelgen.structure.structures.SinglePieceStructure (Minecraft 1.21.1): a
// structure of one piece at its chunk's corner, standing on the ground height at the chunk's centre.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import java.util.Optional;

/**
 * Puts one piece at the chunk's corner, a block above the surface height at its centre; unlike the
 * game's class, the sea-level check is optional, and the piece constructor gets a height but no
 * random.
 */
public abstract class SinglePieceStructure extends Structure {
    private final PieceConstructor constructor;
    private final int width;
    private final int depth;
    private final boolean dryLand;

    /** With {@code dryLand} the ground must reach sea level. */
    protected SinglePieceStructure(PieceConstructor constructor, int width, int depth, boolean dryLand, StructureSettings settings) {
        super(settings);
        this.constructor = constructor;
        this.width = width;
        this.depth = depth;
        this.dryLand = dryLand;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        int ground = centreHeight(context, Heightmap.Types.WORLD_SURFACE_WG);
        if (dryLand && ground < context.chunkGenerator().getSeaLevel()) {
            return Optional.empty();
        }
        BlockPos pos = new BlockPos(x, ground + 1, z);
        return Optional.of(new GenerationStub(pos, builder -> builder.addPiece(constructor.create(pos.getX(), pos.getY(), pos.getZ()))));
    }

    @FunctionalInterface
    protected interface PieceConstructor {
        StructurePiece create(int x, int y, int z);
    }
}
