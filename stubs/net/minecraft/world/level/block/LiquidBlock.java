// Stand-in for net.minecraft.world.level.block.LiquidBlock (Minecraft 1.21.1): a block whose default state is a fluid source.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid) {
        this.fluid = fluid;
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // The state is ignored, so this is always the source; the game picks the fluid state by
        // the LEVEL value.
        return fluid.defaultFluidState();
    }

    @Override
    public boolean isSolid() {
        return false;
    }
}
