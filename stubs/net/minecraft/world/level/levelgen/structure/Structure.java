// Stand-in for net.minecraft.world.level.levelgen.structure.Structure (Minecraft 1.21.1): a structure type that finds where
// it starts in a chunk, checks the biome there and builds its pieces into a StructureStart.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

public abstract class Structure {
    private final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    /** The start of this structure for the chunk, or {@link StructureStart#INVALID_START} when it has no place there. */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
                                   RandomState randomState, StructureTemplateManager templateManager, long seed,
                                   ChunkPos chunkPos, int references, LevelHeightAccessor heightAccessor,
                                   Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState,
                templateManager, seed, chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isPresent()) {
            StructureStart start = new StructureStart(this, chunkPos, references, stub.get().getPiecesBuilder().build());
            if (start.isValid()) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    /** The generation point, kept only when the biome at its position passes the context's biome test. */
    protected Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context).filter(stub -> {
            BlockPos pos = stub.position();
            return context.validBiome().test(context.biomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                    QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()), context.randomState().sampler()));
        });
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** Runs once per chunk after the pieces that touch the chunk were placed. */
    public void afterPlace(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                           RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, PiecesContainer pieces) {
    }

    /** The first occupied height at the chunk's centre on the heightmap, island or void alike. */
    protected static int centreHeight(GenerationContext context, Heightmap.Types type) {
        return context.chunkGenerator().getFirstOccupiedHeight(context.chunkPos().getMiddleBlockX(),
                context.chunkPos().getMiddleBlockZ(), type, context.heightAccessor(), context.randomState());
    }

    /**
     * The lowest first occupied height among the four corners of the footprint; below the generator's min Y when one of them
     * has no ground.
     */
    protected static int lowestCorner(GenerationContext context, Heightmap.Types type, int minX, int minZ, int xSpan,
                                      int zSpan) {
        int lowest = Integer.MAX_VALUE;
        for (int x : new int[] {minX, minX + xSpan - 1}) {
            for (int z : new int[] {minZ, minZ + zSpan - 1}) {
                lowest = Math.min(lowest, context.chunkGenerator().getFirstOccupiedHeight(x, z, type,
                        context.heightAccessor(), context.randomState()));
            }
        }
        return lowest;
    }

    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager structureTemplateManager,
                                    WorldgenRandom random, long seed, ChunkPos chunkPos,
                                    LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        /** The random is seeded from the world seed and the chunk, so a chunk always draws the same structure. */
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                 RandomState randomState, StructureTemplateManager structureTemplateManager, long seed,
                                 ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
                                 Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeSource, randomState, structureTemplateManager,
                    makeRandom(seed, chunkPos), seed, chunkPos, heightAccessor, validBiome);
        }

        private static WorldgenRandom makeRandom(long seed, ChunkPos chunkPos) {
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(seed, chunkPos.x, chunkPos.z);
            return random;
        }
    }

    /** Where a structure starts and how its pieces are laid out from there. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        /** A new builder holding the pieces the generator lays out; each call runs the generator again. */
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
