// Stand-in for net.neoforged.neoforge.server.ServerLifecycleHooks (NeoForge 21.1): the running server, if any.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Set by the server when it starts and cleared when it stops. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
