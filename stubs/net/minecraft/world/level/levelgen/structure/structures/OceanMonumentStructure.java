// Stand-in for net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure (Minecraft 1.21.1): the
// ocean monument, a large water-filled building standing on the ocean floor.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

import java.util.Optional;

public class OceanMonumentStructure extends Structure {
    public OceanMonumentStructure(StructureSettings settings) {
        super(settings);
    }

    /** Centred on the chunk. */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int centreX = context.chunkPos().getMiddleBlockX();
        int centreZ = context.chunkPos().getMiddleBlockZ();
        int minX = centreX - OceanMonumentPieces.WIDTH / 2;
        int minZ = centreZ - OceanMonumentPieces.WIDTH / 2;
        // The real building sits at a fixed height of 39, after a check of the surrounding biomes;
        // here it rests on the ocean floor.
        int bottom = centreHeight(context, Heightmap.Types.OCEAN_FLOOR_WG) + 1;
        BoundingBox box = new BoundingBox(minX, bottom, minZ, minX + OceanMonumentPieces.WIDTH - 1,
                bottom + OceanMonumentPieces.HEIGHT - 1, minZ + OceanMonumentPieces.WIDTH - 1);
        return Optional.of(new GenerationStub(new BlockPos(centreX, bottom, centreZ),
                builder -> builder.addPiece(new OceanMonumentPieces.MonumentBuilding(box))));
    }
}
