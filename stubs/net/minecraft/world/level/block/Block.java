// Stand-in for net.minecraft.world.level.block.Block (Minecraft 1.21.1): a block type with one default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    public static final int UPDATE_ALL = 3;
    /**
     * One state per block; real blocks can have many.
     */
    private final BlockState defaultState = new BlockState(this);

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The fluid this block holds; solid and air blocks hold none. */
    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    public boolean isAir() {
        return false;
    }

    public boolean isSolid() {
        return true;
    }

    @Override
    public String toString() {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
