// Stand-in for net.minecraft.world.level.levelgen.Heightmap (Minecraft 1.21.1): per column of a chunk, the first free Y above
// the highest block that the heightmap type counts (the chunk's minimum Y when there is none).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

import java.util.function.Predicate;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] firstAvailable = new int[256];

    /** Builds the heightmap from the blocks the chunk already holds. */
    public Heightmap(ChunkAccess chunk, Types type) {
        // This scans the chunk here; the game's constructor leaves every column unset until
        // primeHeightfields fills it.
        this.chunk = chunk;
        this.type = type;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                firstAvailable[z << 4 | x] = scanDown(x, chunk.getMaxBuildHeight() - 1, z);
            }
        }
    }

    /** Takes in a block just set at chunk-local x, z. */
    public void update(int x, int y, int z, BlockState state) {
        int index = (z & 15) << 4 | x & 15;
        int current = firstAvailable[index];
        if (type.isOpaque().test(state)) {
            firstAvailable[index] = Math.max(current, y + 1);
        } else if (y == current - 1) {
            firstAvailable[index] = scanDown(x, y - 1, z);
        }
    }

    public int getFirstAvailable(int x, int z) {
        return firstAvailable[(z & 15) << 4 | x & 15];
    }

    private int scanDown(int x, int fromY, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(chunk.getPos().getMinBlockX() + x, fromY, chunk.getPos().getMinBlockZ() + z);
        for (int y = fromY; y >= chunk.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(chunk.getBlockState(pos.setY(y)))) {
                return y + 1;
            }
        }
        return chunk.getMinBuildHeight();
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::isSolid);

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        /** Whether a block counts for this heightmap. */
        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
