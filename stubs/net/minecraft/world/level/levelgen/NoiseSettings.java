// Stand-in for net.minecraft.world.level.levelgen.NoiseSettings (Minecraft 1.21.1): the vertical range a generator fills.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height) {
}
