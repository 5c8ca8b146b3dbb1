// Stand-in for net.neoforged.fml.ModContainer (NeoForge 21.1): a loaded mod with its event bus and its registered configs.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.IConfigSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Records its id as loaded when constructed and passes each config on to the tracker; unlike the
 * loader's containers, it does not keep the event bus.
 */
public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        ModList.get().markLoaded(modId);
    }

    public String getModId() {
        return modId;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        ModConfig config = new ModConfig(type, spec, this);
        configs.add(config);
        ConfigTracker.INSTANCE.trackConfig(config);
    }

    public List<ModConfig> configs() {
        return List.copyOf(configs);
    }
}
