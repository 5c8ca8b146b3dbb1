// Stand-in for net.neoforged.fml.loading.FMLEnvironment (NeoForge 21.1): whether this is a production (not development) run.
package net.neoforged.fml.loading;

public class FMLEnvironment {
    public static boolean production;
}
