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
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec().dispatch("type", ChunkGenerator::codec, codec -> codec);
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

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState);
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState) - 1;
    }

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public abstract int getGenDepth();

    /**
     * One attempt per structure set whose placement picks this chunk and none of whose structures already has a valid
     * start here: a set with one entry tries it; otherwise entries are drawn by weight without replacement (seeded by the
     * level seed and chunk) until one generates a valid start, which is stored in the chunk.
     */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, StructureManager structureManager,
                                 ChunkAccess chunk, StructureTemplateManager templateManager) {
        ChunkPos chunkPos = chunk.getPos();
        SectionPos sectionPos = SectionPos.bottomOf(chunk);
        for (Holder<StructureSet> set : structureState.possibleStructureSets()) {
            List<StructureSet.StructureSelectionEntry> entries = set.value().structures();
            boolean started = entries.stream().anyMatch(entry -> {
                StructureStart existing = structureManager.getStartForStructure(sectionPos, entry.structure().value(), chunk);
                return existing != null && existing.isValid();
            });
            if (started || !set.value().placement().isStructureChunk(structureState, chunkPos.x, chunkPos.z)) {
                continue;
            }
            if (entries.size() == 1) {
                tryGenerateStructure(entries.getFirst(), structureManager, registryAccess, structureState, templateManager, chunk, sectionPos);
                continue;
            }
            List<StructureSet.StructureSelectionEntry> candidates = new ArrayList<>(entries);
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(structureState.getLevelSeed(), chunkPos.x, chunkPos.z);
            int totalWeight = candidates.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
            while (!candidates.isEmpty()) {
                int cursor = random.nextInt(totalWeight);
                int index = 0;
                while (index < candidates.size()) {
                    cursor -= candidates.get(index).weight();
                    if (cursor < 0) {
                        break;
                    }
                    index++;
                }
                StructureSet.StructureSelectionEntry entry = candidates.get(index);
                if (tryGenerateStructure(entry, structureManager, registryAccess, structureState, templateManager, chunk, sectionPos)) {
                    break;
                }
                candidates.remove(index);
                totalWeight -= entry.weight();
            }
        }
    }

    private boolean tryGenerateStructure(StructureSet.StructureSelectionEntry entry, StructureManager structureManager, RegistryAccess registryAccess,
                                         ChunkGeneratorStructureState structureState, StructureTemplateManager templateManager,
                                         ChunkAccess chunk, SectionPos sectionPos) {
        Structure structure = entry.structure().value();
        StructureStart existing = structureManager.getStartForStructure(sectionPos, structure, chunk);
        int references = existing != null ? existing.getReferences() : 0;
        StructureStart start = structure.generate(registryAccess, this, biomeSource, structureState.randomState(), templateManager,
                structureState.getLevelSeed(), chunk.getPos(), references, chunk, structure.biomes()::contains);
        if (!start.isValid()) {
            return false;
        }
        structureManager.setStartForStructure(sectionPos, structure, start, chunk);
        return true;
    }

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
        ChunkPos pos = chunk.getPos();
        BoundingBox chunkBox = new BoundingBox(pos.getMinBlockX(), chunk.getMinBuildHeight(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), chunk.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
        List<StructureStart> starts = structureManager.startsForStructure(pos, structure -> true);
        starts.sort(Comparator.comparing(start -> start.getStructure().step()));
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        for (int index = 0; index < starts.size(); index++) {
            random.setLargeFeatureWithSalt(level.getSeed(), pos.x, pos.z, index);
            starts.get(index).placeInChunk(level, structureManager, this, random, chunkBox, pos);
        }
    }
}
