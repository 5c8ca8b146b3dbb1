// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (Minecraft 1.21.1): a chunk column with its generation status,
// biomes per quart, heightmaps, structure starts and structure references.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class ChunkAccess implements LevelHeightAccessor, StructureAccess {
    protected final ChunkPos chunkPos;
    private final LevelHeightAccessor levelHeightAccessor;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    // Structures are compared by identity (they do not override equals); insertion order keeps generation deterministic.
    private final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();
    private final Map<Structure, Set<Long>> structureReferences = new LinkedHashMap<>();
    private Holder<Biome>[] biomes;
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public ChunkStatus getStatus() {
        return status;
    }

    public void setStatus(ChunkStatus status) {
        this.status = status;
    }

    public abstract BlockState getBlockState(BlockPos pos);

    /** Sets a block of this chunk (x and z are taken within the chunk) and returns the state it replaced. */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moved);

    /** The chunk's heightmap of this type, built from the blocks already there when first asked for. */
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, ignored -> new Heightmap(this, type));
    }

    /** Fills the biome of every quart cell of the chunk from the resolver. */
    @SuppressWarnings("unchecked")
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int minQuartY = QuartPos.fromBlock(getMinBuildHeight());
        int quartHeight = QuartPos.fromBlock(getHeight());
        int minQuartX = QuartPos.fromBlock(chunkPos.getMinBlockX());
        int minQuartZ = QuartPos.fromBlock(chunkPos.getMinBlockZ());
        Holder<Biome>[] filled = new Holder[16 * quartHeight];
        for (int y = 0; y < quartHeight; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    filled[(y * 4 + z) * 4 + x] = resolver.getNoiseBiome(minQuartX + x, minQuartY + y, minQuartZ + z, sampler);
                }
            }
        }
        biomes = filled;
    }

    /** The biome of the quart cell (absolute quart coordinates; x and z are taken within the chunk, y is clamped). */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        if (biomes == null) {
            // This stub throws; in the game, chunk sections start with a default biome and return
            // it before any biome is filled.
            throw new IllegalStateException("Biomes of chunk " + chunkPos + " are not filled yet");
        }
        int y = Mth.clamp(quartY - QuartPos.fromBlock(getMinBuildHeight()), 0, biomes.length / 16 - 1);
        return biomes[(y * 4 + (quartZ & 3)) * 4 + (quartX & 3)];
    }

    @Override
    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    @Override
    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(structureStarts);
    }

    @Override
    public void addReferenceForStructure(Structure structure, long chunkPosLong) {
        structureReferences.computeIfAbsent(structure, ignored -> new LinkedHashSet<>()).add(chunkPosLong);
    }

    public Map<Structure, ? extends Collection<Long>> getAllReferences() {
        return Collections.unmodifiableMap(structureReferences);
    }
}
