package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * Records final target positions per category and world layout so the same block is not chosen
 * twice. Entries never expire; they go only through release.
 */
public final class IslandFirstFinalTargetRegistry {
    private static final ConcurrentMap<WorldKey, Set<BlockPos>> CLAIMS = new ConcurrentHashMap<>();

    private IslandFirstFinalTargetRegistry() {
    }

    public static boolean claim(
            StructurePlacementCategory category,
            long levelSeed,
            ResourceKey<Level> dimension,
            SkyIslandSettings settings,
            IslandField islandField,
            BlockPos target
    ) {
        Set<BlockPos> claims = CLAIMS.computeIfAbsent(
                WorldKey.from(category, levelSeed, dimension, settings, islandField),
                ignored -> ConcurrentHashMap.newKeySet()
        );
        // add returns false when the position is already taken. The immutable copy keeps a mutable
        // position from changing inside the set after insertion.
        return claims.add(target.immutable());
    }

    public static boolean isClaimed(
            StructurePlacementCategory category,
            long levelSeed,
            ResourceKey<Level> dimension,
            SkyIslandSettings settings,
            IslandField islandField,
            BlockPos target
    ) {
        // Looks up without creating a set, so queries never add empty entries.
        Set<BlockPos> claims = CLAIMS.get(WorldKey.from(category, levelSeed, dimension, settings, islandField));
        return claims != null && claims.contains(target);
    }

    public static void release(
            StructurePlacementCategory category,
            long levelSeed,
            ResourceKey<Level> dimension,
            SkyIslandSettings settings,
            IslandField islandField,
            BlockPos target
    ) {
        WorldKey key = WorldKey.from(category, levelSeed, dimension, settings, islandField);
        Set<BlockPos> claims = CLAIMS.get(key);
        if (claims == null) {
            return;
        }
        claims.remove(target);
        // Drops the set once empty. remove(key, claims) removes only this same set, though a claim
        // added concurrently between the empty check and the removal can still be lost with it.
        if (claims.isEmpty()) {
            CLAIMS.remove(key, claims);
        }
    }

    public static void clearForTests() {
        CLAIMS.clear();
    }

    private record WorldKey(
            StructurePlacementCategory category,
            long levelSeed,
            ResourceKey<Level> dimension,
            IslandFieldSettingsKey settingsKey,
            long layoutSeed
    ) {
        static WorldKey from(
                StructurePlacementCategory category,
                long levelSeed,
                ResourceKey<Level> dimension,
                SkyIslandSettings settings,
                IslandField islandField
        ) {
            return new WorldKey(
                    category,
                    levelSeed,
                    dimension == null ? Level.OVERWORLD : dimension,
                    IslandFieldSettingsKey.from(settings),
                    islandField.layoutSeed()
            );
        }
    }
}
