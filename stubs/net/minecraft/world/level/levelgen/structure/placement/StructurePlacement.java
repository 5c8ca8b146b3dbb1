// Stand-in for net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (Minecraft 1.21.1): decides in
// which chunks a structure set may start.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public abstract class StructurePlacement {
    private final float frequency;
    private final int salt;

    protected StructurePlacement(float frequency, int salt) {
        this.frequency = frequency;
        this.salt = salt;
    }

    public int salt() {
        return salt;
    }

    /** True when the chunk is one of the placement's chunks and passes its frequency roll (seeded by seed, chunk, salt). */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        // No exclusion zone and no choice of frequency reduction method here, unlike Minecraft's
        // placement.
        if (!isPlacementChunk(state, x, z)) {
            return false;
        }
        if (frequency >= 1.0F) {
            return true;
        }
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureWithSalt(state.getLevelSeed(), x, z, salt);
        return random.nextFloat() < frequency;
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z);
}
