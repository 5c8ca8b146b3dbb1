/*
 * Boots the mod on a fresh event bus and container, then checks that the chunk generator codec is
 * registered under sky_archipelago:sky_archipelago, that exactly the common and server configs
 * exist in that order with their specs, and that the mixin JSON lists exactly the classes found
 * under the mixin source folder. The file paths are relative, so the test must run with the
 * project root as its working directory.
 */
package org.lorrevia.sky_archipelago;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.GameData;

import org.junit.jupiter.api.Test;
import org.lorrevia.sky_archipelago.config.SkyIslandConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;

class SkyArchipelagoTest {
    @Test
    void loadingRegistersTheGeneratorCodecTheConfigsAndEveryMixin() throws IOException {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(SkyArchipelago.MOD_ID, modBus);
        new SkyArchipelago(modBus, container);
        // Registration events are posted after the constructor has used the bus, so the registry
        // lookup below sees what it registered.
        GameData.postRegisterEvents(modBus);

        assertSame(SkyIslandChunkGenerator.CODEC,
                BuiltInRegistries.CHUNK_GENERATOR.get(ResourceLocation.fromNamespaceAndPath("sky_archipelago", "sky_archipelago")));
        // The order is checked because the two spec assertions below pick configs by index 0 and
        // 1.
        assertEquals(List.of(ModConfig.Type.COMMON, ModConfig.Type.SERVER), container.configs().stream().map(ModConfig::type).toList());
        assertSame(SkyIslandConfig.SPEC, container.configs().get(0).spec());
        assertSame(SkyIslandServerConfig.SPEC, container.configs().get(1).spec());

        Path mixins = Path.of("src/main/java/org/lorrevia/sky_archipelago/mixin");
        Set<String> classes = new TreeSet<>();
        try (Stream<Path> files = Files.walk(mixins)) {
            // A file at a/B.java becomes a.B, the dotted form the mixin JSON lists.
            files.filter(file -> file.toString().endsWith(".java")).forEach(file ->
                    classes.add(mixins.relativize(file).toString().replace('/', '.').replace(".java", "")));
        }
        JsonObject config = JsonParser.parseString(Files.readString(Path.of("src/main/resources/sky_archipelago.mixins.json"))).getAsJsonObject();
        Set<String> listed = new TreeSet<>();
        config.getAsJsonArray("mixins").forEach(entry -> listed.add(entry.getAsString()));
        // Common and client entries go into one set, so the comparison only asks that each class
        // appears somewhere and nothing extra is listed.
        config.getAsJsonArray("client").forEach(entry -> listed.add(entry.getAsString()));
        assertEquals(classes, listed);
    }
}
