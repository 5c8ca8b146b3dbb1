package org.lorrevia.sky_archipelago;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.lorrevia.sky_archipelago.config.SkyIslandConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mod entry point: the loader constructs it with the mod's event bus and container. */
@Mod(SkyArchipelago.MOD_ID)
public final class SkyArchipelago {
    public static final String MOD_ID = "sky_archipelago";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public SkyArchipelago(IEventBus modEventBus, ModContainer container) {
        LOGGER.info("Loading {}", MOD_ID);
        container.registerConfig(ModConfig.Type.COMMON, SkyIslandConfig.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, SkyIslandServerConfig.SPEC);
    }
}
