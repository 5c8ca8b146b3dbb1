/*
 * Loads real TOML files through the NeoForge config tracker and checks the settings the mod
 * derives from them. Each test builds the mod entry class on a fresh event bus, writes files into
 * a temporary directory, loads them, and then asserts on SkyIslandConfig results. Common settings
 * come from the directory root, and server settings come from a serverconfig subdirectory loaded
 * with the SERVER type. Every test ends by reloading each config type it loaded from a path with
 * no files, so the values written here do not carry over into other tests that share the tracker.
 */
package org.lorrevia.sky_archipelago.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

class SkyIslandConfigTest {
    @TempDir
    Path dir;

    @Test
    void configFilesGiveNewWorldSettingsAndServerSwitches() throws IOException {
        IEventBus bus = BusBuilder.builder().build();
        new SkyArchipelago(bus, new ModContainer(SkyArchipelago.MOD_ID, bus));
        // Most groups get one changed key. The clusterSpacing of 99999 is outside its allowed
        // range, and the assertion below expects the default 160 to stay in its place instead of a
        // clamped value.
        Files.writeString(dir.resolve("sky_archipelago-common.toml"), """
                [terrain]
                islandDensity = 0.25
                maxIslandY = 300
                [islandSize.large]
                weight = 3
                [spacing]
                clusterSpacing = 99999
                [ocean]
                oceanEnabled = false
                oceanBlock = "lava"
                [smallSky]
                searchRadiusChunks = 3
                [structureRules]
                structureCategoryOverrides = ["minecraft:igloo=sky"]
                """);
        Files.createDirectories(dir.resolve("serverconfig"));
        // The server file turns on the structure debug switch, which is read through
        // SkyIslandServerConfig and not through the generator settings.
        Files.writeString(dir.resolve("serverconfig/sky_archipelago-server.toml"), "[structures]\nstructureDebugEnabled = true\n");
        try {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, dir);
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, dir.resolve("serverconfig"));
            // No settings are embedded in a world yet, so the new-world settings are built from
            // the config values just loaded.
            SkyIslandGeneratorSettings settings = SkyIslandConfig.settingsForNewWorldEmbedding(Optional.empty());
            assertEquals(0.25, settings.terrain().islandDensity());
            assertEquals(300, settings.terrain().maxIslandY());
            assertEquals(3.0, settings.terrain().islandSize().largeIslandSizeBand().weight());
            assertEquals(160, settings.terrain().spacing().clusterSpacing(), "out of range keeps the default");
            assertFalse(settings.terrain().ocean().oceanEnabled());
            assertEquals(OceanBlockType.LAVA, settings.advanced().oceanBlockType());
            assertEquals(3, settings.smallSky().searchRadiusChunks());
            // The override "minecraft:igloo=sky" shows up only through the structure placement
            // policy of the runtime settings, so igloo is looked up there and must map to SKY.
            assertEquals(StructurePlacementCategory.SKY, settings.toRuntimeSettings().advanced().structurePlacementPolicy()
                    .categoryFor(ResourceLocation.withDefaultNamespace("igloo")));
            SkyIslandGeneratorSettings embedded = SkyIslandConfig.generatorSettings();
            // When a world already carries embedded settings, that same instance is returned
            // rather than a copy rebuilt from the config.
            assertSame(embedded, SkyIslandConfig.settingsForNewWorldEmbedding(Optional.of(embedded)));
            assertTrue(SkyIslandServerConfig.structureDebugEnabled());
        } finally {
            // Loading from a missing directory replaces the values written above before the next
            // test runs.
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, dir.resolve("absent"));
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, dir.resolve("absent"));
        }
    }

    @Test
    void anUnusedInvertedSpacingIsSavedAsGivenAndAMalformedOceanBlockKeepsTheDefault() throws IOException {
        IEventBus bus = BusBuilder.builder().build();
        new SkyArchipelago(bus, new ModContainer(SkyArchipelago.MOD_ID, bus));
        // The minClusterSpacing of 300 is accepted from the file as given. The malformed
        // oceanBlock does not throw the way fromSerializedName does; the loaded settings keep
        // WATER.
        Files.writeString(dir.resolve("sky_archipelago-common.toml"), """
                [spacing]
                minClusterSpacing = 300
                [ocean]
                oceanBlock = "Not A Block!"
                """);
        try {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, dir);
            SkyIslandGeneratorSettings settings = SkyIslandConfig.generatorSettings();
            assertEquals(OceanBlockType.WATER, settings.advanced().oceanBlockType());
            // Encoding and then decoding shows that the codec accepts the 300 and stores it
            // unchanged.
            SkyIslandGeneratorSettings saved = SkyIslandGeneratorSettings.CODEC.decode(
                    SkyIslandGeneratorSettings.CODEC.encode(settings).getOrThrow()).getOrThrow();
            assertEquals(300, saved.terrain().spacing().minClusterSpacing());
        } finally {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, dir.resolve("absent"));
        }
    }
}
