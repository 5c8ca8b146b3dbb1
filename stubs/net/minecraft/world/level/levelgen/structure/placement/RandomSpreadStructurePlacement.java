// Stand-in for net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement (Minecraft 1.21.1): one
// potential chunk per square region of `spacing` chunks, at a seeded offset that keeps `separation` chunks between regions.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;

    public RandomSpreadStructurePlacement(int spacing, int separation, float frequency, int salt) {
        super(frequency, salt);
        if (separation >= spacing) {
            throw new IllegalArgumentException("Spacing has to be larger than separation");
        }
        this.spacing = spacing;
        this.separation = separation;
    }

    public int spacing() {
        return spacing;
    }

    /** The potential chunk of the region holding chunk (x, z). */
    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int regionX = Math.floorDiv(x, spacing);
        int regionZ = Math.floorDiv(z, spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureWithSalt(seed, regionX, regionZ, salt());
        // The real class draws each offset through its spread type, which can also be triangular,
        // the mean of two such draws; this stub always draws linearly.
        int offsetX = random.nextInt(spacing - separation);
        int offsetZ = random.nextInt(spacing - separation);
        return new ChunkPos(regionX * spacing + offsetX, regionZ * spacing + offsetZ);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos potential = getPotentialStructureChunk(state.getLevelSeed(), x, z);
        return potential.x == x && potential.z == z;
    }
}
