// Stand-in for net.neoforged.fml.config.ModConfig (NeoForge 21.1): one registered config of a mod.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

public record ModConfig(Type type, IConfigSpec spec, ModContainer container) {
    public String getFileName() {
        return container.getModId() + "-" + type.extension() + ".toml";
    }

    public enum Type {
        COMMON,
        SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
