// Stand-in for net.minecraft.world.level.levelgen.NoiseGeneratorSettings (Minecraft 1.21.1): a noise generator's range,
// default block and fluid, and sea level; saved by its registry id.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid, int seaLevel) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace("overworld"));
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = VanillaRegistries.holderCodec(Registries.NOISE_SETTINGS);

    /** The overworld: Y -64 up to 320, stone under water, sea level 63. */
    public static NoiseGeneratorSettings overworld() {
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384), Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), 63);
    }
}
