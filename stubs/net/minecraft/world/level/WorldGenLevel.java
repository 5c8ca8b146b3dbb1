// Stand-in for net.minecraft.world.level.WorldGenLevel (Minecraft 1.21.1): the level view that generation steps write into.
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
    long getSeed();
}
