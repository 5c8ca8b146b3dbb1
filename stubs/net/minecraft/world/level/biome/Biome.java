// Stand-in for net.minecraft.world.level.biome.Biome (Minecraft 1.21.1): a biome; known by its registry key and tags.
package net.minecraft.world.level.biome;

/**
 * Empty, unlike the game's Biome with climate, effects and generation settings.
 */
public final class Biome {
}
