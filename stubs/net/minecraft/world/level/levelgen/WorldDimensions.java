// Stand-in for net.minecraft.world.level.levelgen.WorldDimensions (Minecraft 1.21.1): the dimensions a world is created with.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public ChunkGenerator overworld() {
        LevelStem overworld = dimensions.get(LevelStem.OVERWORLD);
        if (overworld == null) {
            throw new IllegalStateException("Overworld settings missing");
        }
        return overworld.generator();
    }

    /** A copy whose overworld uses this generator (keeping its dimension type). */
    public WorldDimensions replaceOverworldGenerator(RegistryAccess registries, ChunkGenerator generator) {
        // Without an overworld entry this throws, and the registries go unused; the game's method
        // falls back to their overworld dimension type.
        LevelStem replaced = new LevelStem(dimensions.get(LevelStem.OVERWORLD).type(), generator);
        Map<ResourceKey<LevelStem>, LevelStem> updated = new LinkedHashMap<>(dimensions);
        updated.put(LevelStem.OVERWORLD, replaced);
        return new WorldDimensions(Collections.unmodifiableMap(updated));
    }
}
