// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator (Minecraft 1.21.1): generates a dimension's chunks step by
// step (structure starts and references, biomes, terrain, surface, structure placement); saved under the "type" id of
// its codec in BuiltInRegistries.CHUNK_GENERATOR.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class ChunkGenerator {
    /** Lazy: the registry's built-in entries are subclasses, initialised after this class. */
    public static final Codec<ChunkGenerator> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
            .dispatch("type", ChunkGenerator::codec, codec -> codec));
    /** Chunks this far around (in chunks) may hold starts whose pieces reach into a chunk. */
    private static final int STRUCTURE_REFERENCE_RADIUS = 8;
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public ChunkGeneratorStructureState createState(List<Holder<StructureSet>> structureSets, RandomState randomState, long seed) {
        return ChunkGeneratorStructureState.createForNormal(randomState, seed, biomeSource, structureSets);
    }

    public abstract CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk);

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenLevel level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk);

    /** The heightmap value (first free Y) this generator gives the column before any chunk exists. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState);

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState) - 1;
    }

    public abstract int getSeaLevel();

    public abstract int getMinY();

    /** The structure pass of this chunk; the game's own pass is not rebuilt here, generators override it. */
    public abstract void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                          StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templateManager);

    /** References every valid start within 8 chunks whose bounding box reaches into this chunk's columns. */
    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        SectionPos sectionPos = SectionPos.bottomOf(chunk);
        for (int x = pos.x - STRUCTURE_REFERENCE_RADIUS; x <= pos.x + STRUCTURE_REFERENCE_RADIUS; x++) {
            for (int z = pos.z - STRUCTURE_REFERENCE_RADIUS; z <= pos.z + STRUCTURE_REFERENCE_RADIUS; z++) {
                long source = ChunkPos.asLong(x, z);
                for (StructureStart start : level.getChunk(x, z, ChunkStatus.STRUCTURE_STARTS).getAllStarts().values()) {
                    BoundingBox box = start.isValid() ? start.getBoundingBox() : null;
                    if (box != null && box.maxX() >= pos.getMinBlockX() && box.minX() <= pos.getMaxBlockX()
                            && box.maxZ() >= pos.getMinBlockZ() && box.minZ() <= pos.getMaxBlockZ()) {
                        structureManager.addReferenceForStructure(sectionPos, start.getStructure(), source, chunk);
                    }
                }
            }
        }
    }

    /** Places the part inside this chunk of every start the chunk references, earlier generation steps first. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // This places structures only; the game's pass also places each biome's features, such as
        // ores and trees, step by step.
        ChunkPos pos = chunk.getPos();
        BoundingBox chunkBox = new BoundingBox(pos.getMinBlockX(), chunk.getMinBuildHeight(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), chunk.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
        List<StructureStart> starts = structureManager.startsForStructure(pos);
        starts.sort(Comparator.comparing(start -> start.getStructure().step()));
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        for (int index = 0; index < starts.size(); index++) {
            // The game seeds per step and feature from a decoration seed, so placements here
            // differ from real worlds.
            random.setLargeFeatureWithSalt(level.getSeed(), pos.x, pos.z, index);
            starts.get(index).placeInChunk(level, structureManager, this, random, chunkBox, pos);
        }
    }
}
