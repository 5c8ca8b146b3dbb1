/*
 * Exercises the structure benchmark tooling as a whole and in parts. The first test sets benchmark
 * system properties, registers StructureBenchmarkRunner on the global NeoForge bus, starts a
 * dedicated server on the mod's sky world preset, and then reads the JSON report the runner wrote
 * to the output path. The second test drives StructureBenchmarkRecorder directly through one
 * underground attempt and asks it for a report. The third checks which game tests get registered.
 * System properties and NeoForge.EVENT_BUS are shared by the whole JVM, so the first test undoes
 * both in its finally block.
 */
package org.lorrevia.sky_archipelago.worldgen.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.GameData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground.UndergroundSearchContext;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground.UndergroundStrategySelector;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground.UndergroundWorkBudget;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

class StructureBenchmarkRunnerTest {
    /**
     * A fixed seed lets the report's seed and every sample's seed be matched against one known
     * value.
     */
    private static final long SEED = 17L;

    @TempDir
    Path dir;

    /** A dedicated server started with the benchmark properties: the runner writes the full report of its targets. */
    @Test
    void serverStartWritesTheReportWithItsTargetsAndTheirSamples() throws IOException {
        IEventBus modBus = BusBuilder.builder().build();
        new SkyArchipelago(modBus, new ModContainer(SkyArchipelago.MOD_ID, modBus));
        // Fires the registry events on the mod bus before the vanilla registry access is created
        // and the server is built.
        GameData.postRegisterEvents(modBus);
        RegistryAccess.Frozen registries = VanillaRegistries.createRegistryAccess();
        Path output = dir.resolve("report.json");
        // Each key here is set as a system property with the prefix
        // "skyarchipelago.structureBenchmark.": profile "ci", perCategory 1, searchRadiusChunks
        // 16, and the output path the test reads afterwards.
        Map<String, String> properties = Map.of("profile", "ci", "perCategory", "1", "searchRadiusChunks", "16",
                "output", output.toString());
        properties.forEach((key, value) -> System.setProperty("skyarchipelago.structureBenchmark." + key, value));
        NeoForge.EVENT_BUS.register(StructureBenchmarkRunner.class);
        try {
            // The report is expected to exist once start returns, because the test reads the
            // output file straight after this call.
            new DedicatedServer(dir.resolve("world"), registries, WorldPresets.load(registries, ResourceKey.create(Registries.WORLD_PRESET,
                    ResourceLocation.fromNamespaceAndPath(SkyArchipelago.MOD_ID, "sky"))).createWorldDimensions(), SEED).start();
        } finally {
            // Unregistering the runner and clearing each property keeps this setup from affecting
            // later tests in the same JVM.
            NeoForge.EVENT_BUS.unregister(StructureBenchmarkRunner.class);
            properties.keySet().forEach(key -> System.clearProperty("skyarchipelago.structureBenchmark." + key));
        }
        StructureBenchmarkRecorder.Report report = new Gson().fromJson(Files.readString(output), StructureBenchmarkRecorder.Report.class);
        assertEquals(SEED, report.seed());
        assertFalse(report.targets().isEmpty());
        for (StructureBenchmarkRecorder.Target target : report.targets()) {
            // Every target needs at least one sample with the same seed and chunk coordinates. The
            // message names any target that has none.
            assertTrue(report.samples().stream().anyMatch(sample -> sample.seed() == SEED && sample.chunkX() == target.chunkX()
                    && sample.chunkZ() == target.chunkZ()), "no sample for " + target);
        }
    }

    /** An accepted underground attempt whose work came with no strategy is counted under UNCLASSIFIED. */
    @Test
    void reportCountsAnAcceptedUndergroundAttemptWithNoStrategy() {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("mineshaft");
        try (StructureBenchmarkRecorder.Attempt attempt = StructureBenchmarkRecorder.begin(SEED, new ChunkPos(0, 0), id,
                StructurePlacementCategory.UNDERGROUND)) {
            // The work is recorded with a null first argument and the outcome "accepted". Its
            // snapshot comes from a search context built on a DYNAMIC_MINESHAFT budget for the
            // mineshaft id.
            StructureBenchmarkRecorder.undergroundWork(null, "accepted", new UndergroundSearchContext(
                    UndergroundWorkBudget.forPlacement(id, UndergroundStrategySelector.Strategy.DYNAMIC_MINESHAFT)).snapshot());
            // finish marks the attempt accepted, and the try block then closes it before the
            // report is requested.
            attempt.finish(true, "accepted");
        }
        // The report is built from empty target and sample lists yet still contains the accepted
        // attempt under UNCLASSIFIED. This shows that the recorder keeps recorded attempts in its
        // own state between begin and report.
        assertTrue(StructureBenchmarkRecorder.report("ci", SEED, List.of(), Map.of()).summary()
                .undergroundAcceptedByStrategy().containsKey("UNCLASSIFIED"));
    }

    @Test
    void registeringGameTestsCollectsTheThreeChecks() {
        IEventBus modBus = BusBuilder.builder().build();
        // Registering the class subscribes its static handlers. Posting the event then collects
        // the test functions they add.
        modBus.register(StructureBenchmarkGameTests.class);
        RegisterGameTestsEvent event = new RegisterGameTestsEvent();
        modBus.post(event);
        // The three names are compared as an ordered list, so the registration order matters too.
        assertEquals(List.of("sky_archipelago.budget_determinism", "sky_archipelago.reservation_overlap",
                "sky_archipelago.reservation_concurrent_single_winner"), event.testFunctions().stream().map(TestFunction::testName).toList());
    }
}
