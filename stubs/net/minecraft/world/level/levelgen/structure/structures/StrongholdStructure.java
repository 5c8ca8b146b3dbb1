// Stand-in for net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure (Minecraft 1.21.1): the
// stronghold, deep below sea level: a spiral staircase, a winding run of corridors and the portal room at its end.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

import java.util.Optional;

public class StrongholdStructure extends Structure {
    public StrongholdStructure(StructureSettings settings) {
        super(settings);
    }

    /** Near the chunk's corner, the stairs at a random height from 10 below sea level down to the world's floor. */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkGenerator generator = context.chunkGenerator();
        int highest = generator.getSeaLevel() - 10;
        int lowest = generator.getMinY() + StrongholdPieces.STAIRS_HEIGHT;
        int top = highest <= lowest ? lowest : highest - context.random().nextInt(highest - lowest);
        BlockPos start = new BlockPos(context.chunkPos().getMinBlockX() + 2, top - StrongholdPieces.STAIRS_HEIGHT + 1,
                context.chunkPos().getMinBlockZ() + 2);
        return Optional.of(new GenerationStub(start, builder -> layOut(context.random(), start, builder)));
    }

    /**
     * The staircase, then 3 to 6 corridors, each going on in the main direction or turning to its one side, then the portal
     * room; every piece starts where the one before ends, so the run never crosses itself.
     */
    private static void layOut(RandomSource random, BlockPos start, StructurePiecesBuilder builder) {
        BoundingBox previous = new BoundingBox(start.getX(), start.getY(), start.getZ(),
                start.getX() + 4, start.getY() + StrongholdPieces.STAIRS_HEIGHT - 1, start.getZ() + 4);
        builder.addPiece(new StrongholdPieces.StartPiece(previous));
        // One unbranched run of pieces; the game's stronghold grows branching corridors, crossings
        // and rooms from the stairs.
        int main = random.nextInt(4);
        int corridors = 3 + random.nextInt(4);
        for (int i = 0; i < corridors; i++) {
            previous = ahead(previous, random.nextBoolean() ? main : (main + 1) % 4, 5, 5, 5 + random.nextInt(5));
            builder.addPiece(new StrongholdPieces.StraightCorridor(previous));
        }
        builder.addPiece(new StrongholdPieces.PortalRoom(ahead(previous, main, 11, 8, 16)));
    }

    /**
     * A box right past {@code previous}'s face in the direction (0 east, 1 south, 2 west, 3 north), centred across on it,
     * on its floor.
     */
    private static BoundingBox ahead(BoundingBox previous, int direction, int width, int height, int length) {
        BlockPos centre = previous.getCenter();
        int y = previous.minY();
        int top = y + height - 1;
        int x = centre.getX() - width / 2;
        int z = centre.getZ() - width / 2;
        return switch (direction) {
            case 0 -> new BoundingBox(previous.maxX() + 1, y, z, previous.maxX() + length, top, z + width - 1);
            case 1 -> new BoundingBox(x, y, previous.maxZ() + 1, x + width - 1, top, previous.maxZ() + length);
            case 2 -> new BoundingBox(previous.minX() - length, y, z, previous.minX() - 1, top, z + width - 1);
            default -> new BoundingBox(x, y, previous.minZ() - length, x + width - 1, top, previous.minZ() - 1);
        };
    }
}
