/*
 * Builds SkyIslandChunkGenerator instances over vanilla registries and checks the blocks,
 * heightmaps, fluids and biomes they produce, and how per-world settings are embedded and saved.
 * The helpers chain together. generator encodes the config's settings, lets a test edit the JSON,
 * decodes it and attaches it to the preset generator. bind creates a RandomState and passes it to
 * createState, and every test calls it before filling or profiling. column scans along x using
 * profile, and fill runs noise generation for the chunk that holds the chosen column. All chunks
 * use the same overworld height range and seed.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.junit.jupiter.api.Test;
import org.lorrevia.sky_archipelago.client.SkyIslandWorldCreationSettings;
import org.lorrevia.sky_archipelago.config.SkyIslandConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandGeneratorSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;

class SkyIslandChunkGeneratorTest {
    /**
     * Built once and shared. Biomes, noise settings and structures therefore all come from the
     * vanilla data.
     */
    private static final RegistryAccess.Frozen REGISTRIES = VanillaRegistries.createRegistryAccess();
    /**
     * LevelHeightAccessor.create takes a minimum Y and a height, so blocks span y -64 to 319 and
     * getMaxBuildHeight is 320.
     */
    private static final LevelHeightAccessor OVERWORLD = LevelHeightAccessor.create(-64, 384);
    private static final long SEED = 42L;

    /** The generator of the Sky preset, which embeds no settings. */
    private static SkyIslandChunkGenerator preset() {
        // Passes no embedded settings. The world creation test shows that such a generator writes
        // no sky_island_settings key.
        return new SkyIslandChunkGenerator(MultiNoiseBiomeSource.overworld(REGISTRIES.registryOrThrow(Registries.BIOME)),
                REGISTRIES.<NoiseGeneratorSettings>registryOrThrow(Registries.NOISE_SETTINGS)
                        .getHolder(NoiseGeneratorSettings.OVERWORLD).orElseThrow(), Optional.empty());
    }

    /** The preset generator carrying the config's settings, edited as saved JSON. */
    private static SkyIslandChunkGenerator generator(Consumer<JsonObject> edit) {
        // Encoding the config's current settings gives a complete JSON object, so a test's edit
        // changes only the keys it touches.
        JsonObject json = SkyIslandGeneratorSettings.CODEC.encode(SkyIslandConfig.generatorSettings()).getOrThrow().getAsJsonObject();
        edit.accept(json);
        // Decoding runs the codec's range checks, so an edit with an invalid value fails here
        // instead of producing a generator.
        return preset().withSkyIslandSettings(SkyIslandGeneratorSettings.CODEC.decode(json).getOrThrow());
    }

    /** A random state bound to the generator as the host binds it. */
    private static RandomState bind(SkyIslandChunkGenerator generator) {
        // The random state uses the generator's own noise settings and SEED. It is then handed to
        // createState with an empty list and the same seed before any profile or fill query.
        RandomState randomState = RandomState.create(generator.generatorSettings().value(), SEED);
        generator.createState(List.of(), randomState, SEED);
        return randomState;
    }

    private static ProtoChunk fill(SkyIslandChunkGenerator generator, RandomState randomState, BlockPos column) {
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(column), OVERWORLD);
        // join blocks until the future completes, so the returned chunk is already filled. The
        // structure manager argument is null here.
        generator.fillFromNoise(Blender.empty(), randomState, null, chunk).join();
        return chunk;
    }

    private static IslandField.ColumnProfile profile(SkyIslandChunkGenerator generator, RandomState randomState, int x, int z) {
        // Profiles are sampled with the world's max build height, which is 320 for this height
        // range.
        return generator.columnProfileForBiomeProjection(randomState, x, z, OVERWORLD.getMaxBuildHeight());
    }

    /** The first column along the x axis with (or without) an island. */
    private static BlockPos column(SkyIslandChunkGenerator generator, RandomState randomState, boolean island) {
        // Tries x = 0, 8, 16 and so on along z = 0 and returns the first column whose profile
        // existence matches the flag.
        for (int x = 0; ; x += 8) {
            if (profile(generator, randomState, x, 0).exists() == island) {
                return new BlockPos(x, 0, 0);
            }
        }
    }

    @Test
    void islandColumnsAreRockFromBottomToTopWithAirAbove() {
        // Setting deepslate_start_y to 100 puts the rock boundary at a known height: the loop
        // below expects deepslate under y 100 and stone from 100 up.
        SkyIslandChunkGenerator generator = generator(json -> json.getAsJsonObject("advanced").addProperty("deepslate_start_y", 100));
        RandomState randomState = bind(generator);
        ProtoChunk chunk = fill(generator, randomState, column(generator, randomState, true));
        int islandColumns = 0;
        // Visits all 16 by 16 columns of the chunk and skips those whose terrain column does not
        // exist.
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                TerrainColumn column = profile(generator, randomState, x, z).terrainColumn();
                if (!column.exists()) {
                    continue;
                }
                islandColumns++;
                // Every block from bottomY to topY inclusive must be rock, so an island column has
                // no gaps.
                for (int y = column.bottomY(); y <= column.topY(); y++) {
                    assertTrue(chunk.getBlockState(new BlockPos(x, y, z)).is(y < 100 ? Blocks.DEEPSLATE : Blocks.STONE));
                }
                assertTrue(chunk.getBlockState(new BlockPos(x, column.topY() + 1, z)).isAir());
                // The generator's base height and the heightmap written during the fill both give
                // topY + 1 as the first free block.
                assertEquals(column.topY() + 1, generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, chunk, randomState));
                assertEquals(column.topY() + 1, chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG).getFirstAvailable(x, z));
            }
        }
        // Guards against a chunk that held no island columns, in which case the loop would check
        // nothing.
        assertTrue(islandColumns > 0);
    }

    @Test
    void oceanHoldsTheChosenFluidOnlyWhileOn() {
        // Sets the ocean fluid through the saved ocean_block key in the advanced group.
        SkyIslandChunkGenerator lava = generator(json -> json.getAsJsonObject("advanced").addProperty("ocean_block", "minecraft:lava"));
        RandomState randomState = bind(lava);
        BlockPos open = column(lava, randomState, false);
        ProtoChunk chunk = fill(lava, randomState, open);
        int level = lava.resolvedSkyIslandSettings().terrain().ocean().oceanLevelY();
        // The ocean floor lies oceanFloorBaseOffset blocks below the ocean level. For example, a
        // level of 63 with an offset of 20 gives a floor at 43.
        int floor = level - lava.resolvedSkyIslandSettings().terrain().ocean().oceanFloorBaseOffset();
        // Sea level follows the configured ocean level while the ocean is on.
        assertEquals(level, lava.getSeaLevel());
        assertEquals(level, lava.getBaseHeight(open.getX(), 0, Heightmap.Types.WORLD_SURFACE_WG, chunk, randomState));
        // OCEAN_FLOOR_WG looks through the fluid, so its first free block is the floor, the lowest
        // lava block above the deepslate. WORLD_SURFACE_WG stops at level, just above the top lava
        // block.
        assertEquals(floor, lava.getBaseHeight(open.getX(), 0, Heightmap.Types.OCEAN_FLOOR_WG, chunk, randomState));
        assertEquals(floor, chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG).getFirstAvailable(open.getX(), 0));
        // Lava fills every y from floor up to level - 1. Deepslate lies below the floor, and level
        // itself is air.
        assertTrue(chunk.getBlockState(new BlockPos(open.getX(), level - 1, 0)).is(Blocks.LAVA));
        assertTrue(chunk.getBlockState(new BlockPos(open.getX(), floor, 0)).is(Blocks.LAVA));
        assertTrue(chunk.getBlockState(new BlockPos(open.getX(), floor - 1, 0)).is(Blocks.DEEPSLATE));
        assertTrue(chunk.getBlockState(new BlockPos(open.getX(), level, 0)).isAir());

        // Switches the ocean off in the terrain group and leaves the fluid at its default.
        SkyIslandChunkGenerator off = generator(json -> json.getAsJsonObject("terrain").getAsJsonObject("ocean").addProperty("ocean_enabled", false));
        RandomState offState = bind(off);
        BlockPos empty = column(off, offState, false);
        ProtoChunk dry = fill(off, offState, empty);
        // With no ocean, the sea level and an empty column's base height both drop to the
        // generator's minimum Y.
        assertEquals(off.getMinY(), off.getSeaLevel());
        assertEquals(off.getMinY(), off.getBaseHeight(empty.getX(), 0, Heightmap.Types.WORLD_SURFACE_WG, dry, offState));
        // The heightmap reports the chunk's minimum build height, so the empty column holds no
        // blocks at all.
        assertEquals(dry.getMinBuildHeight(), dry.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG).getFirstAvailable(empty.getX(), 0));
    }

    @Test
    void deepDarkReachesOnlyTheLowerBandOfAnchorPlateaus() {
        // An edit that does nothing gives the config's settings unchanged.
        SkyIslandChunkGenerator generator = generator(json -> { });
        RandomState randomState = bind(generator);
        BiomeSource source = generator.getBiomeSource();
        Climate.Sampler sampler = randomState.sampler();
        // A thick anchor-plateau column where the source places deep dark deep underground.
        int x = 0;
        IslandField.ColumnProfile profile = profile(generator, randomState, x, 0);
        // Looks for a column of the ANCHOR_PLATEAU family that is at least 24 blocks thick and
        // where the plain source gives deep dark at block y -48. QuartPos.fromBlock shifts right
        // by 2, so -48 becomes quart -12.
        while (profile.family() != IslandField.IslandFamily.ANCHOR_PLATEAU || profile.terrainColumn().thickness() < 24
                || !source.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(-48), 0, sampler).is(Biomes.DEEP_DARK)) {
            x += 8;
            profile = profile(generator, randomState, x, 0);
        }
        int qx = QuartPos.fromBlock(x);
        // low is one quart above the quart holding bottomY, and high is one quart below the quart
        // holding topY, so both sample inside the column. For example, a bottomY of 40 gives quart
        // 10 and then low 11, which covers blocks 44 to 47.
        int low = QuartPos.fromBlock(profile.bottomY()) + 1;
        int high = QuartPos.fromBlock(profile.terrainColumn().topY()) - 1;
        // A column without an island, sampled at the same quart height, checks that projection
        // ignores open air.
        int qVoid = QuartPos.fromBlock(column(generator, randomState, false).getX());
        Holder<Biome> lowBiome = source.getNoiseBiome(qx, low, 0, sampler);
        Holder<Biome> highBiome = source.getNoiseBiome(qx, high, 0, sampler);
        Holder<Biome> voidBiome = source.getNoiseBiome(qVoid, low, 0, sampler);
        // Left to itself the source does not give deep dark at low. Outside any scope, project
        // returns the given biome unchanged.
        assertFalse(lowBiome.is(Biomes.DEEP_DARK));
        assertSame(lowBiome, SkyIslandDeepDarkBiomeProjector.project(source, lowBiome, qx, low, 0, sampler));
        Registry<Structure> structures = REGISTRIES.registryOrThrow(Registries.STRUCTURE);
        // Shifting a quart x right by 2 gives its chunk x, since a chunk is four quarts wide.
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(qx >> 2, 0), OVERWORLD);
        // A structure that cannot stand in deep dark opens no scope.
        try (SkyIslandDeepDarkBiomeProjector.Scope ignored = SkyIslandDeepDarkBiomeProjector.activateForStructureGeneration(
                generator, randomState, chunk, structures.get(ResourceLocation.withDefaultNamespace("swamp_hut")))) {
            // Inside a scope for a structure that cannot stand in deep dark, the biome is still
            // returned unchanged.
            assertSame(lowBiome, SkyIslandDeepDarkBiomeProjector.project(source, lowBiome, qx, low, 0, sampler));
        }
        try (SkyIslandDeepDarkBiomeProjector.Scope ignored = SkyIslandDeepDarkBiomeProjector.activateForStructureGeneration(
                generator, randomState, chunk, structures.get(ResourceLocation.withDefaultNamespace("ancient_city")))) {
            // Inside the ancient_city scope, only the lower band of the island column becomes deep
            // dark. The upper quart and the open column keep their own biomes.
            assertTrue(SkyIslandDeepDarkBiomeProjector.project(source, lowBiome, qx, low, 0, sampler).is(Biomes.DEEP_DARK));
            assertSame(highBiome, SkyIslandDeepDarkBiomeProjector.project(source, highBiome, qx, high, 0, sampler));
            assertSame(voidBiome, SkyIslandDeepDarkBiomeProjector.project(source, voidBiome, qVoid, low, 0, sampler));
        }
        // Biome fill: the fill mixin hands the resolver's biome to the projector inside the biome-creation scope.
        try (SkyIslandDeepDarkBiomeProjector.Scope ignored = SkyIslandDeepDarkBiomeProjector.activateForBiomeCreation(generator, randomState, chunk)) {
            // The cast selects the BiomeResolver overload of project, which is the path used while
            // biomes are being filled.
            assertTrue(SkyIslandDeepDarkBiomeProjector.project((BiomeResolver) source, lowBiome, qx, low, 0, sampler).is(Biomes.DEEP_DARK));
        }
    }

    @Test
    void settingsEmbeddedAtWorldCreationSurviveTheCodec() {
        WorldCreationContext normal = new WorldCreationContext(WorldPresets.normal(REGISTRIES).createWorldDimensions(), REGISTRIES);
        // A world on the normal preset is returned as the same instance, with no settings
        // embedded.
        assertSame(normal, SkyIslandWorldCreationSettings.embedConcreteSettingsForSkyIslandWorld(normal));
        WorldCreationContext sky = new WorldCreationContext(
                normal.selectedDimensions().replaceOverworldGenerator(REGISTRIES, preset()), REGISTRIES);
        SkyIslandChunkGenerator created = (SkyIslandChunkGenerator) SkyIslandWorldCreationSettings
                .embedConcreteSettingsForSkyIslandWorld(sky).selectedDimensions().overworld();
        // The embedded settings equal the config's settings as they were when the world was
        // created.
        assertEquals(Optional.of(SkyIslandConfig.generatorSettings()), created.embeddedSettings());

        JsonObject saved = SkyIslandChunkGenerator.CODEC.encode(created, new JsonObject()).getOrThrow();
        SkyIslandChunkGenerator loaded = SkyIslandChunkGenerator.CODEC.decode(saved).getOrThrow();
        assertEquals(created.embeddedSettings(), loaded.embeddedSettings());
        // After a codec round trip, the embedded settings are equal and the noise settings resolve
        // to the same registry object.
        assertSame(created.generatorSettings().value(), loaded.generatorSettings().value());
        // A generator without embedded settings writes no sky_island_settings key at all.
        assertFalse(SkyIslandChunkGenerator.CODEC.encode(preset(), new JsonObject()).getOrThrow().has("sky_island_settings"));
        // A deepslate_start_y of 99_999 is out of range, so loading a saved world with it fails
        // rather than clamping the value.
        saved.getAsJsonObject("sky_island_settings").getAsJsonObject("advanced").addProperty("deepslate_start_y", 99_999);
        assertTrue(SkyIslandChunkGenerator.CODEC.decode(saved).isError());
    }
}
