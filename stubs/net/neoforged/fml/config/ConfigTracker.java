// Stand-in for net.neoforged.fml.config.ConfigTracker (NeoForge 21.1): the registered configs, loaded from their TOML files when the host says so.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    private ConfigTracker() {
    }

    public void trackConfig(ModConfig config) {
        configs.add(config);
    }

    /**
     * Loads every registered config of the type from its file in the directory: the host calls this
     * with the config directory for COMMON after constructing the mods, and with
     * {@code <world>/serverconfig} for SERVER when a server starts. An absent file gives the defaults.
     */
    public void loadConfigs(ModConfig.Type type, Path directory) {
        for (ModConfig config : configs) {
            if (config.type() == type) {
                // An absent file is only read as empty and is not created; the host writes one
                // with the defaults.
                config.spec().acceptConfig(TomlFormat.instance().createParser()
                        .parse(directory.resolve(config.getFileName()), FileNotFoundAction.READ_NOTHING));
            }
        }
    }
}
