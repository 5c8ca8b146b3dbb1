// Stand-in for net.minecraft.world.level.levelgen.NoiseGeneratorSettings (Minecraft 1.21.1): a noise generator's range and
// sea level; saved by its registry id.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, int seaLevel) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace("overworld"));
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = VanillaRegistries.holderCodec(Registries.NOISE_SETTINGS);

    /** The overworld: Y -64 up to 320, sea level 63. */
    public static NoiseGeneratorSettings overworld() {
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384), 63);
    }
}
