/*
 * Makes the mod known to the loader: the sky chunk generator's codec goes into the chunk generator
 * registry through a deferred register, and the common and server config specs go onto the mod's
 * container.
 */
package org.lorrevia.sky_archipelago;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.lorrevia.sky_archipelago.config.SkyIslandConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mod entry point: the loader constructs it with the mod's event bus and container. */
@Mod(SkyArchipelago.MOD_ID)
public final class SkyArchipelago {
    /**
     * The namespace for the registry entry, the logger's name and the config files.
     */
    public static final String MOD_ID = "sky_archipelago";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /** The sky generator's type, saved as "sky_archipelago:sky_archipelago". */
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, MOD_ID);

    static {
        // Runs at class initialisation, before the constructor attaches the register to a bus; the
        // supplier reads CODEC only when the registry events fire.
        CHUNK_GENERATORS.register(MOD_ID, () -> SkyIslandChunkGenerator.CODEC);
    }

    public SkyArchipelago(IEventBus modEventBus, ModContainer container) {
        LOGGER.info("Loading {}", MOD_ID);
        // Attaching the register to the mod bus is what makes it add its entry when the registry
        // events are posted, so this must happen before they are.
        CHUNK_GENERATORS.register(modEventBus);
        // The common spec holds the settings for new worlds, the server spec holds per-world
        // options such as structure debugging.
        container.registerConfig(ModConfig.Type.COMMON, SkyIslandConfig.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, SkyIslandServerConfig.SPEC);
    }
}
