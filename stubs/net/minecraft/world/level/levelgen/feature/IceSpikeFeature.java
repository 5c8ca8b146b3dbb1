// Stand-in for net.minecraft.world.level.levelgen.feature.IceSpikeFeature (Minecraft 1.21.1): a tapering spike of packed
// ice standing on snow.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class IceSpikeFeature extends Feature<NoneFeatureConfiguration> {
    /** Drops from the origin to the ground; on snow, raises a cone of packed ice 6 to 11 blocks high through air, snow and dirt. */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos ground = context.origin();
        while (level.isEmptyBlock(ground) && ground.getY() > level.getMinBuildHeight() + 1) {
            ground = ground.below();
        }
        if (!level.getBlockState(ground).is(Blocks.SNOW_BLOCK)) {
            return false;
        }
        int height = 6 + random.nextInt(6);
        int baseRadius = 1 + random.nextInt(2);
        for (int dy = 0; dy < height; dy++) {
            int radius = baseRadius * (height - dy) / height;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = ground.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (dx * dx + dz * dz <= radius * radius && (state.isAir() || state.is(Blocks.SNOW_BLOCK) || isDirt(state))) {
                        level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
        return true;
    }
}
