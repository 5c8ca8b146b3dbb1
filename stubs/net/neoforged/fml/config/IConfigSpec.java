// Stand-in for net.neoforged.fml.config.IConfigSpec (NeoForge 21.1): a config specification the loader fills from a file.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
