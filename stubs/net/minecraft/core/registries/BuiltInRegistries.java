// Stand-in for net.minecraft.core.registries.BuiltInRegistries (Minecraft 1.21.1): the static game registries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    /** Unknown ids resolve to air, as in the game. */
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));

    static {
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
