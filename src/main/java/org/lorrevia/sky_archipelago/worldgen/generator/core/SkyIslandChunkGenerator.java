package org.lorrevia.sky_archipelago.worldgen.generator.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.lorrevia.sky_archipelago.config.SkyIslandConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandGeneratorSettings;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.config.settings.OceanSettings;
import org.lorrevia.sky_archipelago.worldgen.compat.valhelsia.ValhelsiaSpawnerPocketCompatibility;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.StructurePlacementPassContext;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.StructurePlacementPipeline;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.NativeStructureReferenceRegistry;

/**
 * The sky world generator ({@code sky_archipelago:sky_archipelago}): floating islands from the
 * {@link IslandField} instead of noise terrain, over an optional ocean of the chosen fluid. Biome
 * creation stays the parent's, so the deep-dark biome mixin applies. Structure starts come from the
 * placement pipeline, which puts structures on the islands.
 *
 * <p>The island layout needs the world seed, which the generator only sees in
 * {@link #createState}. That call binds one field to the level's {@link RandomState} (held weakly;
 * random states compare by identity), and every later member looks the field up by the random
 * state it is given. A random state that was never bound is an error.
 *
 * <p>The ocean's fluid fills the blocks below {@code oceanLevelY}, which is the sea level, as in
 * vanilla. Its floor lies {@code oceanFloorBaseOffset} blocks of fluid deep, varied by the floor
 * noise when that is on, and held within the floor's minimum and maximum depth.
 */
public class SkyIslandChunkGenerator extends NoiseBasedChunkGenerator {
    /**
     * A world saved without sky_island_settings decodes with empty embedded settings and resolves
     * them from the common config on first use.
     */
    public static final MapCodec<SkyIslandChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings),
            SkyIslandGeneratorSettings.CODEC.optionalFieldOf("sky_island_settings").forGetter(SkyIslandChunkGenerator::embeddedSettings)
    ).apply(instance, instance.stable(SkyIslandChunkGenerator::new)));
    /**
     * The number of filler blocks under the surface block. The covering is at most 3 + 1 = 4
     * blocks thick.
     */
    private static final int SURFACE_DEPTH = 3;
    private static final List<ResourceKey<Biome>> SANDY_BIOMES = List.of(Biomes.DESERT, Biomes.BEACH, Biomes.BADLANDS);
    private static final List<ResourceKey<Biome>> SNOWY_BIOMES =
            List.of(Biomes.SNOWY_PLAINS, Biomes.ICE_SPIKES, Biomes.SNOWY_TAIGA, Biomes.GROVE);
    /**
     * Mixed into the layout seed so the floor noise is not seeded exactly as the layout seed.
     */
    private static final long FLOOR_NOISE_SALT = 0x0CEA_4F10_0D5EL;

    private final Optional<SkyIslandGeneratorSettings> embeddedSettings;
    /**
     * Weak keys let a random state that is no longer used be collected together with its field.
     * Synchronized because WeakHashMap is not thread-safe on its own.
     */
    private final Map<RandomState, IslandField> islandFields = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by layout seed, not by random state, so all random states with the same seed share one
     * noise.
     */
    private final Map<Long, SimplexNoise> floorNoises = new ConcurrentHashMap<>();
    /**
     * volatile, so any thread that reads a value sees it fully built. Two threads may both resolve
     * on first use, and the last write wins.
     */
    private volatile SkyIslandSettings resolvedSettings;
    private final StructurePlacementPipeline structurePipeline = new StructurePlacementPipeline();

    public SkyIslandChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings,
                                   Optional<SkyIslandGeneratorSettings> embeddedSettings) {
        super(biomeSource, settings);
        this.embeddedSettings = embeddedSettings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /** The settings saved with the world; empty for the preset, which takes the config's at creation. */
    public Optional<SkyIslandGeneratorSettings> embeddedSettings() {
        return embeddedSettings;
    }

    /** A copy with the same biome source and noise settings that carries these settings. */
    public SkyIslandChunkGenerator withSkyIslandSettings(SkyIslandGeneratorSettings settings) {
        // The copy starts with no resolved settings and no bound fields, so createState must bind
        // it again before any generation.
        return new SkyIslandChunkGenerator(getBiomeSource(), generatorSettings(), Optional.of(settings));
    }

    /** The runtime form of the embedded settings, else of the common config's; resolved once. */
    public SkyIslandSettings resolvedSkyIslandSettings() {
        // Read into a local, so the null check and the returned value refer to the same object.
        SkyIslandSettings settings = resolvedSettings;
        if (settings == null) {
            // The config is read only here. Config changes after the first call never reach this
            // generator.
            settings = embeddedSettings.orElseGet(SkyIslandConfig::generatorSettings).toRuntimeSettings();
            resolvedSettings = settings;
        }
        return settings;
    }

    /** Binds the island layout of this seed to the level's random state. */
    @Override
    public ChunkGeneratorStructureState createState(List<Holder<StructureSet>> structureSets, RandomState randomState, long seed) {
        // If createState runs again with the same random state, the first field is kept even when
        // the seed differs.
        islandFields.computeIfAbsent(randomState, state -> new IslandField(seed, getBiomeSource(), state.sampler()));
        return super.createState(structureSets, randomState, seed);
    }

    /** The structure pass: at most one structure per structure set, placed on the islands. */
    @Override
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                 StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templateManager) {
        // The field is looked up through the structure state's random state, which createState
        // bound when it made that state.
        structurePipeline.createStructures(new StructurePlacementPassContext(this, getBiomeSource(), registryAccess, structureState,
                structureManager, chunk, templateManager, resolvedSkyIslandSettings(), islandField(structureState.randomState())));
    }

    /**
     * The parent's references, plus those of starts stored in another chunk than the ones they
     * cover (placement records them for the overworld, as the structure pass knows no level).
     */
    @Override
    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        super.createReferences(level, structureManager, chunk);
        // Every pending reference is added at the chunk's bottom section.
        SectionPos sectionPos = SectionPos.bottomOf(chunk);
        for (NativeStructureReferenceRegistry.PendingReference reference
                : NativeStructureReferenceRegistry.takeReferences(Level.OVERWORLD, chunk.getPos())) {
            // The start chunk is passed packed into a long by ChunkPos.toLong.
            structureManager.addReferenceForStructure(sectionPos, reference.structure(),
                    reference.referenceStartChunk().toLong(), chunk);
        }
    }

    /** The island column at a block column, clipped to the blocks between getMinY() and maxBuildHeight. */
    public IslandField.ColumnProfile columnProfileForBiomeProjection(RandomState randomState, int blockX, int blockZ,
                                                                    int maxBuildHeight) {
        IslandField.ColumnProfile profile = islandField(randomState).sampleColumnProfile(blockX, blockZ, resolvedSkyIslandSettings());
        TerrainColumn column = profile.terrainColumn();
        int bottom = Math.max(column.bottomY(), getMinY());
        int top = Math.min(column.topY(), maxBuildHeight - 1);
        // An empty column, or one already inside the range, is returned as is with its family.
        if (!column.exists() || bottom == column.bottomY() && top == column.topY()) {
            return profile;
        }
        // Example: bottom 300, top 330 and maxBuildHeight 320 clip to 300..319. A column wholly
        // above or below the range becomes EMPTY and has no family.
        return bottom <= top
                ? new IslandField.ColumnProfile(new TerrainColumn(true, bottom, top), profile.family())
                : new IslandField.ColumnProfile(TerrainColumn.EMPTY, null);
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager,
                                                        ChunkAccess chunk) {
        SkyIslandSettings settings = resolvedSkyIslandSettings();
        IslandField field = islandField(randomState);
        ChunkPos pos = chunk.getPos();
        IslandField.ColumnSnapshot columns = field.sampleChunkColumns(pos.x, pos.z, 0, settings);
        // Created before filling, so the chunk keeps them up to date as blocks are set.
        chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        // The filled range is where the generator's height and the chunk's height overlap.
        // Example: getMinY -64, gen depth 384 and a chunk spanning 0..256 give y 0..255.
        int minY = Math.max(getMinY(), chunk.getMinBuildHeight());
        int maxY = Math.min(getMinY() + getGenDepth(), chunk.getMaxBuildHeight()) - 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
            for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                TerrainColumn column = columns.column(x, z);
                // Computed once per column, because the floor depends only on x and z.
                int floorTop = oceanFloorTop(field, x, z, settings);
                for (int y = minY; y <= maxY; y++) {
                    BlockState state = blockAt(field, settings, x, y, z, column, floorTop);
                    // Air is never written, so those blocks keep the chunk's default content.
                    if (!state.isAir()) {
                        chunk.setBlockState(cursor.set(x, y, z), state, false);
                    }
                }
            }
        }
        // The fill runs synchronously, so the returned future is already complete.
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Covers each island top with its biome's surface: sand over sand in sandy biomes, snow over
     * dirt in snowy ones, grass over dirt elsewhere. The ocean floor keeps its stone.
     */
    @Override
    public void buildSurface(WorldGenLevel level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        IslandField.ColumnSnapshot columns = islandField(randomState).sampleChunkColumns(pos.x, pos.z, 0, resolvedSkyIslandSettings());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
            for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                TerrainColumn column = columns.column(x, z);
                // The top is clipped to the chunk. Only a stone or deepslate top is covered, so a
                // pocket left as air is skipped, and so is a top that is already covered if this
                // runs again.
                int top = Math.min(column.topY(), chunk.getMaxBuildHeight() - 1);
                if (!column.exists() || top < chunk.getMinBuildHeight() || !isRock(chunk.getBlockState(cursor.set(x, top, z)))) {
                    continue;
                }
                // The biome is read at the top block's quart position, so the surface changes
                // biome only in 4-block steps.
                Holder<Biome> biome = chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(top), QuartPos.fromBlock(z));
                boolean sandy = SANDY_BIOMES.stream().anyMatch(biome::is);
                // The sandy check comes first. A biome in neither list gets grass.
                Block surface = sandy ? Blocks.SAND : SNOWY_BIOMES.stream().anyMatch(biome::is) ? Blocks.SNOW_BLOCK : Blocks.GRASS_BLOCK;
                chunk.setBlockState(cursor, surface.defaultBlockState(), false);
                BlockState filler = (sandy ? Blocks.SAND : Blocks.DIRT).defaultBlockState();
                // Stops after SURFACE_DEPTH blocks, at the column bottom, or at the first block
                // that is not rock, whichever comes first. The condition moves the cursor to y,
                // and the body then writes at that position.
                for (int y = top - 1; y >= Math.max(column.bottomY(), top - SURFACE_DEPTH) && isRock(chunk.getBlockState(cursor.setY(y))); y--) {
                    chunk.setBlockState(cursor, filler, false);
                }
            }
        }
    }

    /** One above the highest block the heightmap counts: island top, ocean surface or floor; the bottom over void. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        SkyIslandSettings settings = resolvedSkyIslandSettings();
        IslandField field = islandField(randomState);
        TerrainColumn column = field.sampleColumn(x, z, settings);
        int floorTop = oceanFloorTop(field, x, z, settings);
        OceanSettings ocean = settings.terrain().ocean();
        int minY = Math.max(getMinY(), level.getMinBuildHeight());
        // The scan starts at the highest block that could count: the island top, or the ocean
        // surface (oceanLevelY - 1) or floor top if higher. minY - 1 means there is none. Example:
        // oceanLevelY 63 with no island starts at 62.
        int highest = Math.max(column.exists() ? column.topY() : minY - 1, ocean.oceanEnabled() ? Math.max(floorTop, ocean.oceanLevelY() - 1) : minY - 1);
        // Clipped to the generator's and the level's heights. Each block is tested with the
        // heightmap type's own opacity rule, so fluid counts for some types and not for others.
        for (int y = Math.min(highest, Math.min(getMinY() + getGenDepth(), level.getMaxBuildHeight()) - 1); y >= minY; y--) {
            if (type.isOpaque().test(blockAt(field, settings, x, y, z, column, floorTop))) {
                return y + 1;
            }
        }
        return minY;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        SkyIslandSettings settings = resolvedSkyIslandSettings();
        IslandField field = islandField(randomState);
        TerrainColumn column = field.sampleColumn(x, z, settings);
        int floorTop = oceanFloorTop(field, x, z, settings);
        // The array covers the whole level height. Blocks outside the generator's range are air,
        // so index i is Y getMinBuildHeight() + i.
        BlockState[] states = new BlockState[level.getHeight()];
        for (int i = 0; i < states.length; i++) {
            int y = level.getMinBuildHeight() + i;
            states[i] = y < getMinY() || y >= getMinY() + getGenDepth()
                    ? Blocks.AIR.defaultBlockState() : blockAt(field, settings, x, y, z, column, floorTop);
        }
        return new NoiseColumn(level.getMinBuildHeight(), states);
    }

    /** The ocean level while the ocean is on; without it getMinY(), so no ground counts as under water. */
    @Override
    public int getSeaLevel() {
        OceanSettings ocean = resolvedSkyIslandSettings().terrain().ocean();
        return ocean.oceanEnabled() ? ocean.oceanLevelY() : getMinY();
    }

    private IslandField islandField(RandomState randomState) {
        IslandField field = islandFields.get(randomState);
        if (field == null) {
            throw new IllegalStateException("No island layout is bound to this random state: createState binds it");
        }
        return field;
    }

    /** Island rock (Valhelsia pockets left as air), else the ocean floor's rock, else the fluid below the ocean level, else air. */
    private static BlockState blockAt(IslandField field, SkyIslandSettings settings, int x, int y, int z, TerrainColumn column,
                                      int floorTop) {
        // Island blocks are checked before the floor and the fluid, so an island reaching below
        // the ocean level stays rock there.
        if (column.contains(y)) {
            return ValhelsiaSpawnerPocketCompatibility.isPocketAir(x, y, z, field, settings)
                    ? Blocks.AIR.defaultBlockState() : rock(y, settings);
        }
        // floorTop is Integer.MIN_VALUE when the ocean is off, so this never matches then.
        if (y <= floorTop) {
            return rock(y, settings);
        }
        OceanSettings ocean = settings.terrain().ocean();
        // Fluid fills from the block above the floor up to oceanLevelY - 1. oceanLevelY itself is
        // air.
        return ocean.oceanEnabled() && y < ocean.oceanLevelY()
                ? settings.advanced().oceanBlockType().blockState() : Blocks.AIR.defaultBlockState();
    }

    private static BlockState rock(int y, SkyIslandSettings settings) {
        // Blocks strictly below deepslateStartY are deepslate. deepslateStartY itself is stone.
        return (y < settings.advanced().deepslateStartY() ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
    }

    private static boolean isRock(BlockState state) {
        // Only the two blocks the fill generates count, so surface building never covers fluid,
        // air or any other block.
        return state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE);
    }

    /** The top Y of the ocean floor, or Integer.MIN_VALUE without an ocean. */
    private int oceanFloorTop(IslandField field, int x, int z, SkyIslandSettings settings) {
        OceanSettings ocean = settings.terrain().ocean();
        if (!ocean.oceanEnabled()) {
            return Integer.MIN_VALUE;
        }
        double depth = ocean.oceanFloorBaseOffset();
        if (ocean.oceanFloorNoiseEnabled()) {
            // Coordinates are scaled before sampling. A scale of 0 samples a single point and
            // gives the same depth everywhere.
            depth += ocean.oceanFloorNoiseAmplitude()
                    * floorNoise(field.layoutSeed(), x * ocean.oceanFloorNoiseScale(), z * ocean.oceanFloorNoiseScale());
        }
        // The bounds are ordered here, so a min and max saved the wrong way round still form a
        // valid range.
        int minDepth = Math.min(ocean.oceanFloorMinDepth(), ocean.oceanFloorMaxDepth());
        int maxDepth = Math.max(ocean.oceanFloorMinDepth(), ocean.oceanFloorMaxDepth());
        // Example: level 63, base 18, amplitude 10, noise 0.5 give depth 23, so the floor top is
        // 63 - 1 - 23 = 39. A depth of 0 leaves no fluid above the floor.
        return ocean.oceanLevelY() - 1 - Math.clamp(Math.round(depth), minDepth, maxDepth);
    }

    /** The floor's simplex noise in [-1, 1] for the layout seed, built once per seed. */
    private double floorNoise(long seed, double x, double z) {
        // computeIfAbsent on the concurrent map builds at most one noise per seed, even when
        // several threads ask for it at once.
        return floorNoises.computeIfAbsent(seed, key -> new SimplexNoise(new LegacyRandomSource(key ^ FLOOR_NOISE_SALT))).getValue(x, z);
    }
}
