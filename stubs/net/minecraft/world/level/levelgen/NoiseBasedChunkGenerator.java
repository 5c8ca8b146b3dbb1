// Stand-in for net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (Minecraft 1.21.1, "minecraft:noise"): the
// overworld generator. Its terrain is a plain height field that follows the climate's continentalness (so the sea lies
// where the biome source puts oceans), filled with the settings' default block and fluid. Not final, so the mod may extend it.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

import java.util.concurrent.CompletableFuture;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings)
    ).apply(instance, instance.stable(NoiseBasedChunkGenerator::new)));
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
        doCreateBiomes(blender, randomState, structureManager, chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    private void doCreateBiomes(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(getBiomeSource(), randomState.sampler());
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = Math.max(getMinY(), chunk.getMinBuildHeight());
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                int top = terrainTop(x, z, randomState);
                int maxY = Math.min(Math.max(top, getSeaLevel() - 1), chunk.getMaxBuildHeight() - 1);
                for (int y = minY; y <= maxY; y++) {
                    chunk.setBlockState(pos.set(x, y, z), stateAt(y, top), false);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** Covers each column's top default block: snow, sand or mycelium by biome, else grass, over three blocks of filler. */
    @Override
    public void buildSurface(WorldGenLevel level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState defaultBlock = settings.value().defaultBlock();
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                int top = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG).getFirstAvailable(x, z) - 1;
                if (top < chunk.getMinBuildHeight() || chunk.getBlockState(pos.set(x, top, z)) != defaultBlock) {
                    continue;
                }
                Holder<Biome> biome = chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(top), QuartPos.fromBlock(z));
                boolean sandy = top < getSeaLevel() - 1 || biome.is(Biomes.DESERT) || biome.is(Biomes.BEACH) || biome.is(Biomes.BADLANDS);
                Block surface = sandy ? Blocks.SAND
                        : biome.is(Biomes.SNOWY_PLAINS) || biome.is(Biomes.ICE_SPIKES) || biome.is(Biomes.SNOWY_TAIGA) || biome.is(Biomes.GROVE) ? Blocks.SNOW_BLOCK
                        : biome.is(Biomes.MUSHROOM_FIELDS) ? Blocks.MYCELIUM : Blocks.GRASS_BLOCK;
                chunk.setBlockState(pos, surface.defaultBlockState(), false);
                for (int y = top - 1; y >= top - 3 && chunk.getBlockState(pos.set(x, y, z)) == defaultBlock; y--) {
                    chunk.setBlockState(pos, (sandy ? Blocks.SAND : Blocks.DIRT).defaultBlockState(), false);
                }
            }
        }
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        int top = terrainTop(x, z, randomState);
        for (int y = Math.min(Math.max(top, getSeaLevel() - 1), level.getMaxBuildHeight() - 1); y >= level.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(stateAt(y, top))) {
                return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int top = terrainTop(x, z, randomState);
        BlockState[] column = new BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) {
            column[i] = stateAt(level.getMinBuildHeight() + i, top);
        }
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    /** The highest solid Y of the column: sea level at the coast (continentalness -0.25), 40 blocks more per unit. */
    private int terrainTop(int x, int z, RandomState randomState) {
        double continentalness = randomState.sampler().continentalness(x, z);
        return Mth.clamp(getSeaLevel() + Mth.floor((continentalness + 0.25) * 40.0), getMinY(), getMinY() + getGenDepth() - 1);
    }

    private BlockState stateAt(int y, int top) {
        if (y < getMinY() || y >= getMinY() + getGenDepth()) {
            return Blocks.AIR.defaultBlockState();
        }
        return y <= top ? settings.value().defaultBlock() : y < getSeaLevel() ? settings.value().defaultFluid() : Blocks.AIR.defaultBlockState();
    }
}
