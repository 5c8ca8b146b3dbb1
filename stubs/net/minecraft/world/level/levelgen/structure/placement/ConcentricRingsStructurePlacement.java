// Stand-in for net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement (Minecraft 1.21.1):
// `count` starts on rings around the world origin, the first ring `distance` based; the positions come from the
// structure state.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

import java.util.List;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(int distance, int spread, int count, int salt) {
        // Frequency is fixed at 1 here; Minecraft takes it as a constructor argument.
        super(1.0F, salt);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int distance() {
        return distance;
    }

    public int spread() {
        return spread;
    }

    public int count() {
        return count;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        List<ChunkPos> positions = state.getRingPositionsFor(this);
        return positions != null && positions.contains(new ChunkPos(x, z));
    }
}
