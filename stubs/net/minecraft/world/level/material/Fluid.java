// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft 1.21.1): a fluid type; compared by identity.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;

import java.util.function.Supplier;

/**
 * One state per fluid, a source unless the fluid is empty; the game's fluids also have flowing
 * states with levels.
 */
public class Fluid {
    private final Supplier<Block> legacyBlock;
    private final FluidState source;

    public Fluid(Supplier<Block> legacyBlock, boolean empty) {
        this.legacyBlock = legacyBlock;
        this.source = new FluidState(this, !empty, empty);
    }

    public FluidState defaultFluidState() {
        return source;
    }

    Block legacyBlock() {
        return legacyBlock.get();
    }
}
