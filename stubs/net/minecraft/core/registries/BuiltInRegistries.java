// Stand-in for net.minecraft.core.registries.BuiltInRegistries (Minecraft 1.21.1): the static game registries.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

public final class BuiltInRegistries {
    /** Unknown ids resolve to air, as in the game. */
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    /** The codecs of the chunk generator types, by the "type" id a generator is saved under; mods add theirs. */
    public static final MappedRegistry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = new MappedRegistry<>(Registries.CHUNK_GENERATOR);
    public static final MappedRegistry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = new MappedRegistry<>(Registries.BIOME_SOURCE);

    static {
        Blocks.bootstrap();
        // Only these two are registered here; the game also registers flat, debug, fixed,
        // checkerboard and the_end.
        CHUNK_GENERATOR.register(ResourceLocation.withDefaultNamespace("noise"), NoiseBasedChunkGenerator.CODEC);
        BIOME_SOURCE.register(ResourceLocation.withDefaultNamespace("multi_noise"), MultiNoiseBiomeSource.CODEC);
    }

    private BuiltInRegistries() {
    }
}
