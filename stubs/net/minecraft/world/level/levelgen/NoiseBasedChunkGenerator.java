package net.minecraft.world.level.levelgen;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
}
