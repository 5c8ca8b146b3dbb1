// Stand-in for net.minecraft.world.level.levelgen.WorldgenRandom (Minecraft 1.21.1): a seedable random with the game's
// feature and large-feature seeding.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    public WorldgenRandom(RandomSource source) {
        // Seeds itself once from the source, where the game's class forwards each draw and reseed
        // to it.
        super(source.nextLong());
    }

    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ seed);
    }

    public void setLargeFeatureWithSalt(long seed, int x, int z, int salt) {
        setSeed((long) x * 341873128712L + (long) z * 132897987541L + seed + (long) salt);
    }
}
