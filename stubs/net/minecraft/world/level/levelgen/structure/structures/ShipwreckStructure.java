// Stand-in for net.minecraft.world.level.levelgen.structure.structures.ShipwreckStructure (Minecraft 1.21.1): a wrecked
// ship on the ocean floor, or beached on the shore.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

import java.util.Optional;

public class ShipwreckStructure extends Structure {
    private final boolean isBeached;

    public ShipwreckStructure(StructureSettings settings, boolean isBeached) {
        super(settings);
        this.isBeached = isBeached;
    }

    /**
     * At the chunk's corner, lying along x or z, on the ground height (ocean floor for the ocean wreck) at the chunk's
     * centre.
     */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        boolean alongX = context.random().nextBoolean();
        int xSpan = alongX ? ShipwreckPieces.LENGTH : ShipwreckPieces.WIDTH;
        int zSpan = alongX ? ShipwreckPieces.WIDTH : ShipwreckPieces.LENGTH;
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        int ground = centreHeight(context, ShipwreckPieces.heightmap(isBeached));
        BlockPos pos = new BlockPos(x, ground + 1, z);
        return Optional.of(new GenerationStub(pos, builder -> builder.addPiece(new ShipwreckPieces.ShipwreckPiece(
                new BoundingBox(x, pos.getY(), z, x + xSpan - 1, pos.getY() + ShipwreckPieces.HEIGHT - 1, z + zSpan - 1),
                isBeached))));
    }
}
