// Stand-in for net.neoforged.fml.config.IConfigSpec (NeoForge 21.1): a config specification the loader fills from a file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec {
    /** Takes the values of a config file the loader has parsed. */
    void acceptConfig(UnmodifiableConfig config);
}
