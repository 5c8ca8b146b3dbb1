/*
 * Checks the sky-island ice spike placement on a real overworld level generated by
 * SkyIslandChunkGenerator. The test finds the first solid surface block along z = 8, stepping x by
 * 16. It places the feature from 30 blocks above that block, first with grass on top and then with
 * snow. It then scans a 9 by 9 square of columns around the top for packed ice, to bound how high
 * the spike rises and how far below the top it reaches.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.feature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.junit.jupiter.api.Test;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;

class SkyIslandIceSpikeFeatureTest {
    /** What the ice-spike mixin hands on for a sky world: a spike on snow whose lower half stays near the island, no root below. */
    @Test
    void spikeOnAnIslandKeepsItsMirroredBaseAndNeedsSnow() {
        RegistryAccess.Frozen registries = VanillaRegistries.createRegistryAccess();
        SkyIslandChunkGenerator generator = new SkyIslandChunkGenerator(MultiNoiseBiomeSource.overworld(registries.registryOrThrow(Registries.BIOME)),
                registries.<NoiseGeneratorSettings>registryOrThrow(Registries.NOISE_SETTINGS).getHolder(NoiseGeneratorSettings.OVERWORLD).orElseThrow(),
                Optional.empty());
        // The level seed of 11 fixes the terrain, so the search below finds the same top on every
        // run.
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, new LevelStem(registries.<DimensionType>registryOrThrow(Registries.DIMENSION_TYPE)
                .getHolder(DimensionType.OVERWORLD).orElseThrow(), generator), registries, 11L);
        BlockPos top = null;
        // The loop has no upper bound and ends only when a solid block is found. Each step moves
        // 16 blocks east, giving x = 8, 24, 40 and so on.
        for (int x = 8; top == null; x += 16) {
            // WORLD_SURFACE_WG gives the first free Y above the highest block, so minus one is
            // that block itself. Where the column is empty, the block found is not solid and the
            // loop moves on.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, 8) - 1;
            if (level.getBlockState(new BlockPos(x, y, 8)).isSolid()) {
                top = new BlockPos(x, y, 8);
            }
        }
        // The same context, and so the same random source seeded with 3, serves both calls below.
        // The random state the first call uses up carries into the second.
        FeaturePlaceContext<NoneFeatureConfiguration> context =
                new FeaturePlaceContext<>(level, generator, RandomSource.create(3L), top.above(30), new NoneFeatureConfiguration());
        // Overwriting the top block leaves the result depending only on this block, not on what
        // the generator put there.
        level.setBlock(top, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(SkyIslandIceSpikeFeature.placeWithoutVanillaRoot(context), "no snow, no spike");

        level.setBlock(top, Blocks.SNOW_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(SkyIslandIceSpikeFeature.placeWithoutVanillaRoot(context));
        int lowestIce = Integer.MAX_VALUE;
        int highestIce = Integer.MIN_VALUE;
        // If no packed ice is found, the bounds stay at MAX_VALUE and MIN_VALUE, and the first
        // assertion below fails.
        for (int y = level.getMinBuildHeight(); y < top.getY() + 60; y++) {
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    // The offset y - top.getY() makes the checked block's absolute Y equal y.
                    if (level.getBlockState(top.offset(dx, y - top.getY(), dz)).is(Blocks.PACKED_ICE)) {
                        lowestIce = Math.min(lowestIce, y);
                        highestIce = Math.max(highestIce, y);
                    }
                }
            }
        }
        // The spike must reach at least 6 above the top. For example, a top at Y 100 needs ice at
        // 106 or higher.
        assertTrue(highestIce >= top.getY() + 6, "highest ice at " + highestIce);
        // Ice under the snow comes only from the mirrored lower levels; none reaches far down as a root would.
        assertTrue(lowestIce < top.getY() && lowestIce >= top.getY() - 50, "lowest ice at " + lowestIce);
    }
}
