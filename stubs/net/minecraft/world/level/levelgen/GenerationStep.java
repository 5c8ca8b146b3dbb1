// Stand-in for net.minecraft.world.level.levelgen.GenerationStep (Minecraft 1.21.1): the decoration steps features and structures run in.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    /**
     * A subset, in the game's order.
     */
    public static enum Decoration { UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS, UNDERGROUND_DECORATION }
}
