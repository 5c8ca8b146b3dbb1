// Stand-in for net.minecraft.server.dedicated.DedicatedServer (Minecraft 1.21.1): a server with no player host.
package net.minecraft.server.dedicated;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.WorldDimensions;

import java.nio.file.Path;

public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path worldDirectory, RegistryAccess registryAccess, WorldDimensions dimensions, long seed) {
        super(worldDirectory, registryAccess, dimensions, seed);
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }
}
