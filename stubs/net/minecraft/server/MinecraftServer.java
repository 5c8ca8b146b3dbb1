// Stand-in for net.minecraft.server.MinecraftServer (Minecraft 1.21.1): holds a world's levels, runs on the thread that
// starts it (tasks from other threads wait in a queue for that thread), saves the world settings.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class MinecraftServer implements Executor {
    private final Path worldDirectory;
    private final WorldDimensions dimensions;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;

    /** Creates a level for every dimension, under the dimension key of the same id. */
    protected MinecraftServer(Path worldDirectory, RegistryAccess registryAccess, WorldDimensions dimensions, long seed) {
        this.worldDirectory = worldDirectory;
        this.dimensions = dimensions;
        this.seed = seed;
        dimensions.dimensions().forEach((key, stem) -> {
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, key.location());
            levels.put(dimension, new ServerLevel(this, dimension, stem, registryAccess, seed));
        });
    }

    public abstract boolean isDedicatedServer();

    /** Starts the server on the calling thread, which becomes the server thread, and posts ServerStartedEvent on the game bus. */
    public void start() {
        serverThread = Thread.currentThread();
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        runAllTasks();
    }

    /** Stops the server; there is no separate server thread to wait for. */
    public void halt(boolean wait) {
        // wait is ignored here; the game joins its server thread when wait is true.
        if (ServerLifecycleHooks.getCurrentServer() == this) {
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    /** Runs the task now when called on the server thread, else queues it for the server thread. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks (call on the server thread). */
    public void runAllTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /**
     * Writes the world settings (seed and every dimension with its generator, through the codecs) to level.json in the
     * world directory. Returns whether they were written.
     */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        // The game saves levels, players and an NBT level.dat; here only this JSON is written, and
        // all three flags are ignored.
        JsonObject world = new JsonObject();
        world.addProperty("seed", seed);
        JsonObject encoded = new JsonObject();
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : dimensions.dimensions().entrySet()) {
            DataResult<JsonElement> stem = LevelStem.CODEC.encode(entry.getValue());
            if (stem.isError()) {
                return false;
            }
            encoded.add(entry.getKey().location().toString(), stem.getOrThrow());
        }
        world.add("dimensions", encoded);
        try {
            Files.createDirectories(worldDirectory);
            Files.writeString(worldDirectory.resolve("level.json"), new GsonBuilder().setPrettyPrinting().create().toJson(world));
            return true;
        } catch (IOException exception) {
            return false;
        }
    }
}
