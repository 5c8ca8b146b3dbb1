// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft 1.21.1): the state of one block type.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

/**
 * Holds no property values; a game block can have many states.
 */
public class BlockState {
    private final Block owner;

    public BlockState(Block owner) {
        this.owner = owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean isAir() {
        return owner.isAir();
    }

    public boolean isSolid() {
        return owner.isSolid();
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    @Override
    public String toString() {
        return owner.toString();
    }
}
