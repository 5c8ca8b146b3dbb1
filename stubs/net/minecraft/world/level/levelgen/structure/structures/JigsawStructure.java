// Stand-in for net.minecraft.world.level.levelgen.structure.structures.JigsawStructure (Minecraft 1.21.1): villages and
// ancient cities; a centre piece at the start height (or on the ground when projected to a heightmap) and up to
// `maxDepth` pieces around it, each within `maxDistanceFromCenter` blocks and none overlapping another.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The real structure joins template-pool pieces through jigsaw connections; this stub scatters
 * boxes of one block state.
 */
public class JigsawStructure extends Structure {
    /** What the pieces are built of (the stand-in's template pool). */
    private final BlockState material;
    private final int startHeight;
    private final Optional<Heightmap.Types> projectStartToHeightmap;
    private final int maxDepth;
    private final int maxDistanceFromCenter;

    public JigsawStructure(StructureSettings settings, BlockState material, int startHeight,
                           Optional<Heightmap.Types> projectStartToHeightmap, int maxDepth, int maxDistanceFromCenter) {
        super(settings);
        this.material = material;
        this.startHeight = startHeight;
        this.projectStartToHeightmap = projectStartToHeightmap;
        this.maxDepth = maxDepth;
        this.maxDistanceFromCenter = maxDistanceFromCenter;
    }

    /** Starts at the chunk's centre. */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // The real structure starts at the chunk's minimum corner block, not its middle.
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        // The real startHeight is a sampled height provider; here it is a fixed int.
        int y = projectStartToHeightmap.isPresent() ? groundHeight(context, x, z) + startHeight : startHeight;
        BlockPos start = new BlockPos(x, y, z);
        return Optional.of(new GenerationStub(start, builder -> layOut(context, start, builder)));
    }

    private void layOut(GenerationContext context, BlockPos start, StructurePiecesBuilder builder) {
        RandomSource random = context.random();
        List<BoundingBox> taken = new ArrayList<>();
        BoundingBox centre = new BoundingBox(start.getX() - 3, start.getY(), start.getZ() - 3,
                start.getX() + 3, start.getY() + 4, start.getZ() + 3);
        taken.add(centre);
        builder.addPiece(new PoolElementStructurePiece(centre, material));
        // In the real class maxDepth is how many jigsaw steps from the start a piece may be, not a
        // count of tries.
        for (int i = 0; i < maxDepth; i++) {
            int width = 5 + random.nextInt(5);
            int height = 4 + random.nextInt(3);
            int depth = 5 + random.nextInt(5);
            int reach = maxDistanceFromCenter - Math.max(width, depth);
            int x = start.getX() + random.nextInt(2 * reach + 1) - reach;
            int z = start.getZ() + random.nextInt(2 * reach + 1) - reach;
            int y = start.getY();
            if (projectStartToHeightmap.isPresent()) {
                y = groundHeight(context, x, z);
            }
            BoundingBox box = new BoundingBox(x, y, z, x + width - 1, y + height - 1, z + depth - 1);
            if (taken.stream().noneMatch(box::intersects)) {
                taken.add(box);
                builder.addPiece(new PoolElementStructurePiece(box, material));
            }
        }
    }

    /** The first free height of the column, on the projection heightmap (the surface when not projected). */
    private int groundHeight(GenerationContext context, int x, int z) {
        ChunkGenerator generator = context.chunkGenerator();
        return generator.getBaseHeight(x, z, projectStartToHeightmap.orElse(Heightmap.Types.WORLD_SURFACE_WG),
                context.heightAccessor(), context.randomState());
    }
}
