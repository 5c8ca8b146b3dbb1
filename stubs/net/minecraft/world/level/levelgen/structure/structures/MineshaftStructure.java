// Stand-in for net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure (Minecraft 1.21.1): an
// abandoned mineshaft, a room with corridors running out from it, dug in below sea level.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

import java.util.Optional;

public class MineshaftStructure extends Structure {
    public MineshaftStructure(StructureSettings settings) {
        super(settings);
    }

    /** Centred on the chunk, 25 blocks below sea level (never under the world's floor), whatever is there. */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkGenerator generator = context.chunkGenerator();
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        // A fixed depth here; Minecraft lays the pieces out first and then shifts them all a
        // random distance below sea level, mesa mineshafts aside.
        BlockPos centre = new BlockPos(x, Math.max(generator.getMinY() + 1, generator.getSeaLevel() - 25), z);
        return Optional.of(new GenerationStub(centre, builder -> layOut(context.random(), centre, builder)));
    }

    /** A 9x6x9 room and, on each side with a chance of 3 in 4, a 3x3 corridor of 10, 15 or 20 blocks leading away. */
    private static void layOut(RandomSource random, BlockPos centre, StructurePiecesBuilder builder) {
        int x = centre.getX();
        int y = centre.getY();
        int z = centre.getZ();
        builder.addPiece(new MineshaftPieces.MineShaftRoom(new BoundingBox(x - 4, y, z - 4, x + 4, y + 5, z + 4)));
        for (int side = 0; side < 4; side++) {
            if (random.nextInt(4) == 0) {
                continue;
            }
            int length = 10 + 5 * random.nextInt(3);
            BoundingBox corridor = switch (side) {
                case 0 -> new BoundingBox(x + 5, y, z - 1, x + 4 + length, y + 2, z + 1);
                case 1 -> new BoundingBox(x - 4 - length, y, z - 1, x - 5, y + 2, z + 1);
                case 2 -> new BoundingBox(x - 1, y, z + 5, x + 1, y + 2, z + 4 + length);
                default -> new BoundingBox(x - 1, y, z - 4 - length, x + 1, y + 2, z - 5);
            };
            builder.addPiece(new MineshaftPieces.MineShaftCorridor(corridor));
        }
    }
}
