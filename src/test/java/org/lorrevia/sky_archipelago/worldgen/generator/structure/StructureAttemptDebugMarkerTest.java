/*
 * Runs a dedicated server on the mod's sky world preset to check StructureAttemptDebugMarker,
 * which turns recorded structure attempts into green wool pillars. Each attempt is recorded inside
 * a begin scope for one chunk. For a loaded chunk the test expects the pillar in the level at
 * once. For an unloaded chunk it expects the pillar to be written when a ChunkEvent.Load for that
 * chunk is posted on the game bus. Pillars are expected only after a server config turning them on
 * has been loaded.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.registries.GameData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureGenerationAttemptService;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

class StructureAttemptDebugMarkerTest {
    /**
     * The server, the IslandField and each begin call all use this seed, so they all see one
     * island layout.
     */
    private static final long SEED = 7L;

    @TempDir
    Path dir;

    /**
     * Attempts become wool pillars above the island top, at once in a loaded chunk and on chunk load
     * in an unloaded one, only while the server config enables them.
     */
    @Test
    void attemptsBecomePillarsAboveTheIslandOnlyWhileEnabled() throws IOException {
        // The mod is built on its own mod bus, and its register events are posted before the sky
        // preset, a key in the mod's namespace, is loaded.
        IEventBus modBus = BusBuilder.builder().build();
        new SkyArchipelago(modBus, new ModContainer(SkyArchipelago.MOD_ID, modBus));
        GameData.postRegisterEvents(modBus);
        IEventBus gameBus = BusBuilder.builder().build();
        // Registering the class puts the marker's static handlers on a separate game bus, the one
        // attemptThenLoad posts load events to.
        gameBus.register(StructureAttemptDebugMarker.class);
        RegistryAccess.Frozen registries = VanillaRegistries.createRegistryAccess();
        ResourceKey<net.minecraft.world.level.levelgen.presets.WorldPreset> sky = ResourceKey.create(Registries.WORLD_PRESET,
                ResourceLocation.fromNamespaceAndPath(SkyArchipelago.MOD_ID, "sky"));
        DedicatedServer server = new DedicatedServer(dir.resolve("world"), registries,
                WorldPresets.load(registries, sky).createWorldDimensions(), SEED);
        server.start();
        // The toml turning pillars on is written now but is only read at loadConfigs below. So the
        // first check still runs with pillars off.
        Files.writeString(dir.resolve("sky_archipelago-server.toml"), "[structures]\nstructureAttemptPillarsEnabled = true\n");
        try {
            ServerLevel level = server.getLevel(Level.OVERWORLD);
            SkyIslandChunkGenerator generator = (SkyIslandChunkGenerator) level.getChunkSource().getGenerator();
            SkyIslandSettings settings = generator.resolvedSkyIslandSettings();
            IslandField field = new IslandField(SEED, generator.getBiomeSource(), level.getChunkSource().randomState().sampler());
            // Chunk (30, 30) is never loaded beforehand, so this attempt takes the load-event
            // path. The empty list means no wool at all.
            assertEquals(List.of(), pillar(attemptThenLoad(gameBus, level, field, settings, new ChunkPos(30, 30))), "pillars are off by default");

            ChunkPos island = new ChunkPos(0, 0);
            // Steps one chunk east along chunk z = 0 until the chunk's middle column holds island
            // terrain. The loop has no bound.
            while (!field.sampleColumn(island.getMiddleBlockX(), island.getMiddleBlockZ(), settings).exists()) {
                island = new ChunkPos(island.x + 1, 0);
            }
            // Generating the island chunk to FULL first makes the attempt below take the
            // loaded-chunk path.
            level.getChunkSource().getChunk(island.x, island.z, ChunkStatus.FULL, true);
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, dir);
            attempt(field, settings, island);
            // The pillar must rest on this column's top block: eight wool blocks from top + 1 to
            // top + 8, with air at top + 9.
            TerrainColumn column = field.sampleColumn(island.getMiddleBlockX(), island.getMiddleBlockZ(), settings);
            BlockPos top = new BlockPos(island.getMiddleBlockX(), column.topY(), island.getMiddleBlockZ());
            assertTrue(level.getBlockState(top).isSolid() && !level.getBlockState(top).is(Blocks.GREEN_WOOL));
            for (int offset = 1; offset <= 8; offset++) {
                assertTrue(level.getBlockState(top.above(offset)).is(Blocks.GREEN_WOOL), "pillar block " + offset + " above the top");
            }
            assertTrue(level.getBlockState(top.above(9)).isAir());

            // Over the void the pillar starts 8 above the highest island Y.
            int base = settings.terrain().maxIslandY() + 8;
            // If maxIslandY is 200, the expected Ys are 208 through 215, since the end of
            // IntStream.range is excluded.
            assertEquals(IntStream.range(base, base + 8).boxed().toList(),
                    pillar(attemptThenLoad(gameBus, level, field, settings, new ChunkPos(31, 31))));
        } finally {
            // The server is halted even when an assertion fails. Configs are then loaded again
            // from a folder that holds no file, so the file written above is not read again.
            server.halt(false);
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, dir.resolve("absent"));
        }
    }

    /**
     * Opens a marker scope for a swamp hut attempt in the surface-sky category and records one
     * invalid, biome-rejected outcome for the chunk. Try-with-resources closes the scope right
     * after, so the record always falls inside it.
     */
    private static void attempt(IslandField field, SkyIslandSettings settings, ChunkPos chunkPos) {
        try (StructureAttemptDebugMarker.Scope ignored = StructureAttemptDebugMarker.begin(
                ResourceLocation.withDefaultNamespace("swamp_hut"), StructurePlacementCategory.SURFACE_SKY, SEED, field, settings)) {
            StructureAttemptDebugMarker.record(chunkPos, StructureGenerationAttemptService.Outcome.INVALID,
                    StructureGenerationAttemptService.NativeInvalidCause.STRUCTURE_BIOME_REJECTED);
        }
    }

    /** The attempt while the chunk is not loaded, then the load event a chunk of it posts. */
    private static ProtoChunk attemptThenLoad(IEventBus gameBus, ServerLevel level, IslandField field, SkyIslandSettings settings, ChunkPos chunkPos) {
        attempt(field, settings, chunkPos);
        // The chunk posted with the event is a new ProtoChunk with minimum Y -64 and 384 levels,
        // so Ys -64 to 319 exist. That is the range pillar scans.
        ProtoChunk chunk = new ProtoChunk(chunkPos, LevelHeightAccessor.create(-64, 384));
        gameBus.post(new ChunkEvent.Load(chunk, level));
        return chunk;
    }

    /** The Ys of the wool in the chunk's middle column. */
    private static List<Integer> pillar(ProtoChunk chunk) {
        // The upper end of 320 is excluded, so the scan covers Y -64 to 319 in the chunk's middle
        // column.
        return IntStream.range(-64, 320).filter(y -> chunk.getBlockState(new BlockPos(chunk.getPos().getMiddleBlockX(), y,
                chunk.getPos().getMiddleBlockZ())).is(Blocks.GREEN_WOOL)).boxed().toList();
    }
}
