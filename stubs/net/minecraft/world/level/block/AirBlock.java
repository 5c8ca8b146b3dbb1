// Stand-in for net.minecraft.world.level.block.AirBlock (Minecraft 1.21.1).
package net.minecraft.world.level.block;

public class AirBlock extends Block {
    @Override
    public boolean isAir() {
        return true;
    }

    @Override
    public boolean isSolid() {
        return false;
    }
}
