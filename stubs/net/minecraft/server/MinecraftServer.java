package net.minecraft.server;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.server.level.ServerLevel;

public abstract class MinecraftServer implements java.util.concurrent.Executor {
  public boolean isDedicatedServer() { throw null; }
  public void halt(boolean wait) { throw null; }
  public ServerLevel getLevel(ResourceKey<Level> key) { throw null; }
  public boolean saveEverything(boolean a, boolean b, boolean c) { throw null; }
  public void execute(Runnable r) { throw null; }
}
