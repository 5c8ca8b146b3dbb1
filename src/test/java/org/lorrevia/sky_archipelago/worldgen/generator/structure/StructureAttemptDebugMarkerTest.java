package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureGenerationAttemptService;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

class StructureAttemptDebugMarkerTest {
    private static final long SEED = 7L;

    @TempDir
    Path dir;

    /** Attempts recorded in the pass become wool pillars when their chunk loads, only while the server config enables them. */
    @Test
    void chunkLoadPlacesThePillarsOfRecordedAttempts() throws IOException {
        IEventBus modBus = BusBuilder.builder().build();
        new SkyArchipelago(modBus, new ModContainer(SkyArchipelago.MOD_ID, modBus));
        IEventBus gameBus = BusBuilder.builder().build();
        gameBus.register(StructureAttemptDebugMarker.class);
        RegistryAccess.Frozen registries = VanillaRegistries.createRegistryAccess();
        SkyIslandChunkGenerator generator = new SkyIslandChunkGenerator(MultiNoiseBiomeSource.overworld(registries.registryOrThrow(Registries.BIOME)),
                registries.<NoiseGeneratorSettings>registryOrThrow(Registries.NOISE_SETTINGS).getHolder(NoiseGeneratorSettings.OVERWORLD).orElseThrow(),
                Optional.empty());
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, new LevelStem(registries.<DimensionType>registryOrThrow(Registries.DIMENSION_TYPE)
                .getHolder(DimensionType.OVERWORLD).orElseThrow(), generator), registries, SEED);
        SkyIslandSettings settings = SkyIslandConfig.generatorSettings().toRuntimeSettings();
        IslandField field = new IslandField(SEED, null, new Climate.Sampler(SEED));

        Files.writeString(dir.resolve("sky_archipelago-server.toml"), "[structures]\nstructureAttemptPillarsEnabled = true\n");
        try {
            assertEquals(0, pillarBlocks(attemptThenLoad(gameBus, level, field, settings, new ChunkPos(3, 3))), "pillars are off by default");
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, dir);
            assertEquals(8, pillarBlocks(attemptThenLoad(gameBus, level, field, settings, new ChunkPos(4, 4))));
        } finally {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, dir.resolve("absent"));
        }
    }

    private static ProtoChunk attemptThenLoad(IEventBus gameBus, ServerLevel level, IslandField field, SkyIslandSettings settings, ChunkPos chunkPos) {
        try (StructureAttemptDebugMarker.Scope ignored = StructureAttemptDebugMarker.begin(
                ResourceLocation.withDefaultNamespace("swamp_hut"), StructurePlacementCategory.SURFACE_SKY, SEED, field, settings)) {
            StructureAttemptDebugMarker.record(chunkPos, StructureGenerationAttemptService.Outcome.INVALID,
                    StructureGenerationAttemptService.NativeInvalidCause.STRUCTURE_BIOME_REJECTED);
        }
        ProtoChunk chunk = new ProtoChunk(chunkPos, LevelHeightAccessor.create(-64, 384));
        gameBus.post(new ChunkEvent.Load(chunk, level));
        return chunk;
    }

    private static int pillarBlocks(ProtoChunk chunk) {
        int count = 0;
        for (int y = -64; y < 320; y++) {
            if (chunk.getBlockState(new BlockPos(chunk.getPos().getMiddleBlockX(), y, chunk.getPos().getMiddleBlockZ())).is(Blocks.GREEN_WOOL)) {
                count++;
            }
        }
        return count;
    }
}
