package org.lorrevia.sky_archipelago.example;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRunner;

/**
 * The example's benchmark mode, on when -Dskyarchipelago.structureBenchmark=true is given: the host
 * puts the runner (an event-bus subscriber) on the game bus and starts a dedicated server on the sky
 * world; its ServerStartedEvent makes the runner write the report, save the world and halt.
 */
final class BenchmarkStart {
    private BenchmarkStart() {
    }

    /** Runs the benchmark server and returns true, or returns false when the benchmark switch is off. */
    static boolean start(Path run, RegistryAccess registries, WorldDimensions dimensions, long seed) {
        // With the switch off, nothing is registered and no server is made, so the caller goes on
        // with its normal run.
        if (!StructureBenchmarkRecorder.enabled()) {
            return false;
        }
        // The runner has to be on the game bus before start(); its ServerStartedEvent handler
        // writes the report and halts the server.
        NeoForge.EVENT_BUS.register(StructureBenchmarkRunner.class);
        // A world folder of its own, so a benchmark never opens or changes the example's
        // run/world.
        Path world = run.resolve("benchmark-world");
        // The host loads the world's server config (defaults when absent) as the server starts.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        new DedicatedServer(world, registries, dimensions, seed).start();
        return true;
    }
}
