// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.21.1): a fluid with its source flag.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's, it has no amount or level, so createLegacyBlock always gives the block's
 * default state.
 */
public final class FluidState {
    private final Fluid type;
    private final boolean source;
    private final boolean empty;

    FluidState(Fluid type, boolean source, boolean empty) {
        this.type = type;
        this.source = source;
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isSource() {
        return source;
    }

    public Fluid getType() {
        return type;
    }

    public BlockState createLegacyBlock() {
        return type.legacyBlock().defaultBlockState();
    }
}
