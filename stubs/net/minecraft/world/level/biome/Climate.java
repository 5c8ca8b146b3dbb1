package net.minecraft.world.level.biome;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

public class Climate {
  public static record Sampler() {}
}
