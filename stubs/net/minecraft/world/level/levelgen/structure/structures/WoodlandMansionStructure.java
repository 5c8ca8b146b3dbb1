// Stand-in for net.minecraft.world.level.levelgen.structure.structures.WoodlandMansionStructure (Minecraft 1.21.1): the
// woodland mansion, two or three storeys on dry land, with a cobblestone foundation laid down to the ground under it.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

import java.util.Optional;

/**
 * Picks a random footprint of 30 to 39 blocks a side centred on the chunk and stacks two or three
 * plank storeys on it, then backfills under them in afterPlace; the game's mansion also turns to a
 * random rotation and takes its size from its room layout.
 */
public class WoodlandMansionStructure extends Structure {
    private static final int STOREY_HEIGHT = 7;

    public WoodlandMansionStructure(StructureSettings settings) {
        super(settings);
    }

    /** Centred on the chunk, on the lowest ground under the corners of its footprint, which must not be below sea level. */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        RandomSource random = context.random();
        int width = 30 + random.nextInt(10);
        int depth = 30 + random.nextInt(10);
        int minX = context.chunkPos().getMiddleBlockX() - width / 2;
        int minZ = context.chunkPos().getMiddleBlockZ() - depth / 2;
        int ground = lowestCorner(context, Heightmap.Types.WORLD_SURFACE_WG, minX, minZ, width, depth);
        // The game instead refuses a mansion whose lowest sampled ground lies below a fixed height
        // of 60, not the generator's sea level.
        if (ground < context.chunkGenerator().getSeaLevel()) {
            return Optional.empty();
        }
        int storeys = 2 + random.nextInt(2);
        return Optional.of(new GenerationStub(new BlockPos(minX, ground + 1, minZ), builder -> {
            for (int storey = 0; storey < storeys; storey++) {
                int y = ground + 1 + storey * STOREY_HEIGHT;
                builder.addPiece(new WoodlandMansionPieces.WoodlandMansionPiece(new BoundingBox(
                        minX, y, minZ, minX + width - 1, y + STOREY_HEIGHT - 1, minZ + depth - 1)));
            }
        }));
    }

    /** Fills every empty or liquid block under the mansion's lowest floor with cobblestone, down to the ground. */
    @Override
    public void afterPlace(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                           RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, PiecesContainer pieces) {
        BoundingBox box = pieces.calculateBoundingBox();
        int floor = box.minY();
        for (int x = Math.max(box.minX(), chunkBox.minX()); x <= Math.min(box.maxX(), chunkBox.maxX()); x++) {
            for (int z = Math.max(box.minZ(), chunkBox.minZ()); z <= Math.min(box.maxZ(), chunkBox.maxZ()); z++) {
                BlockPos top = new BlockPos(x, floor, z);
                if (pieces.pieces().stream().noneMatch(piece -> piece.getBoundingBox().isInside(top))) {
                    continue;
                }
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, floor - 1, z);
                while (pos.getY() >= level.getMinBuildHeight()
                        && (level.isEmptyBlock(pos) || !level.getBlockState(pos).getFluidState().isEmpty())) {
                    level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 2);
                    pos.setY(pos.getY() - 1);
                }
            }
        }
    }
}
