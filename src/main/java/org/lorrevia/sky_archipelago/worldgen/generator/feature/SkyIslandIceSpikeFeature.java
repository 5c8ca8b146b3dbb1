/*
 * Places a packed-ice spike. It walks down from the origin to the first non-empty block and
 * requires a snow block there, returning false and placing nothing otherwise. It then stacks
 * roughly circular layers that shrink toward the top and mirrors the wider layers downward into
 * the ground. Only air, dirt-like blocks, snow blocks and ice become packed ice; other blocks
 * inside the shape are left as they are.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class SkyIslandIceSpikeFeature {
    private SkyIslandIceSpikeFeature() {
    }

    public static boolean placeWithoutVanillaRoot(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        BlockPos basePos = context.origin();
        RandomSource random = context.random();
        WorldGenLevel level = context.level();

        // The descent stops at the first non-empty block or two blocks above the minimum build
        // height, whichever comes first.
        while (level.isEmptyBlock(basePos) && basePos.getY() > level.getMinBuildHeight() + 2) {
            basePos = basePos.below();
        }

        if (!level.getBlockState(basePos).is(Blocks.SNOW_BLOCK)) {
            return false;
        }

        // The spike base is lifted zero to three blocks above the snow.
        basePos = basePos.above(random.nextInt(4));
        // Height is 7 to 10, and radius is height / 4 (1 or 2) plus 0 or 1, so 1 to 3.
        int height = random.nextInt(4) + 7;
        int radius = height / 4 + random.nextInt(2);
        // A spike with radius 2 or more has a 1 in 60 chance to grow 10 to 39 blocks taller.
        if (radius > 1 && random.nextInt(60) == 0) {
            height += 10 + random.nextInt(30);
        }

        for (int yOffset = 0; yOffset < height; yOffset++) {
            // Radius falls linearly to zero at the top; e.g. height 8 and radius 2 give 1.0 at
            // yOffset 4.
            float radiusAtY = (1.0F - (float) yOffset / height) * radius;
            int ceilRadius = Mth.ceil(radiusAtY);

            for (int xOffset = -ceilRadius; xOffset <= ceilRadius; xOffset++) {
                float xDistance = Mth.abs(xOffset) - 0.25F;
                for (int zOffset = -ceilRadius; zOffset <= ceilRadius; zOffset++) {
                    float zDistance = Mth.abs(zOffset) - 0.25F;
                    // The center column is always filled; subtracting 0.25 from each offset pulls
                    // edge cells inward so layers look fuller.
                    if ((xOffset == 0 && zOffset == 0) || !(xDistance * xDistance + zDistance * zDistance > radiusAtY * radiusAtY)) {
                        // Cells on the outermost square ring are skipped with a 25 percent chance,
                        // roughening the outline.
                        if ((xOffset == -ceilRadius || xOffset == ceilRadius || zOffset == -ceilRadius || zOffset == ceilRadius) && random.nextFloat() > 0.75F) {
                            continue;
                        }

                        BlockPos upperPos = basePos.offset(xOffset, yOffset, zOffset);
                        BlockState upperState = level.getBlockState(upperPos);
                        if (canReplaceIceSpikeBlock(upperState)) {
                            setPackedIce(level, upperPos);
                        }

                        // The downward mirror skips yOffset 0, so the base layer is not placed
                        // twice, and skips layers with ceilRadius 1 or less, so the narrow tip is
                        // not mirrored.
                        if (yOffset != 0 && ceilRadius > 1) {
                            BlockPos lowerPos = basePos.offset(xOffset, -yOffset, zOffset);
                            BlockState lowerState = level.getBlockState(lowerPos);
                            if (canReplaceIceSpikeBlock(lowerState)) {
                                setPackedIce(level, lowerPos);
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Other blocks inside the spike's shape are kept.
     */
    private static boolean canReplaceIceSpikeBlock(BlockState state) {
        return state.isAir()
                || Feature.isDirt(state)
                || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.ICE);
    }

    private static void setPackedIce(WorldGenLevel level, BlockPos pos) {
        level.setBlock(pos, Blocks.PACKED_ICE.defaultBlockState(), Block.UPDATE_ALL);
    }
}
