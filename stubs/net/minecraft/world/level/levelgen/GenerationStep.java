package net.minecraft.world.level.levelgen;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

public class GenerationStep {
  public static enum Decoration { RAW_GENERATION, LAKES, LOCAL_MODIFICATIONS, UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS, UNDERGROUND_ORES, UNDERGROUND_DECORATION, FLUID_SPRINGS, VEGETAL_DECORATION, TOP_LAYER_MODIFICATION }
}
