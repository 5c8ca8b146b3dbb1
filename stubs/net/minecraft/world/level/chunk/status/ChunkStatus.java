package net.minecraft.world.level.chunk.status;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

public class ChunkStatus {
  public static final ChunkStatus FULL = null;
}
