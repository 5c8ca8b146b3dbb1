// Stand-in for net.minecraft.world.level.NoiseColumn (Minecraft 1.21.1): the blocks a generator would put in one column;
// nothing in the build reads them back.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Drops the column; the game's NoiseColumn keeps it for getBlock.
 */
public final class NoiseColumn {
    public NoiseColumn(int minY, BlockState[] column) {
    }
}
