// Stand-in for net.minecraft.world.level.levelgen.blending.Blender (Minecraft 1.21.1): blends new terrain into old chunks;
// this world has no old chunks, so there is only the empty blender.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() {
        return EMPTY;
    }
}
