/*
 * Records which final target positions have been reserved, grouped per world by category, level
 * seed, dimension, settings key and layout seed. claim reserves a position and reports whether it
 * was new, isClaimed tests one, and release frees one and drops its group once the group is empty.
 * Each group's set is created or removed only inside compute calls on that group's key.
 */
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

public final class IslandFirstFinalTargetRegistry {
    private static final ConcurrentMap<WorldKey, Set<BlockPos>> CLAIMS = new ConcurrentHashMap<>();

    private IslandFirstFinalTargetRegistry() {
    }

    /**
     * Returns true only for the first claim of a position in its group; a repeated claim returns
     * false and changes nothing.
     */
    public static boolean claim(
            StructurePlacementCategory category,
            long levelSeed,
            ResourceKey<Level> dimension,
            SkyIslandSettings settings,
            IslandField islandField,
            BlockPos target
    ) {
        // The one-element array lets the lambda hand back the result of add, since a lambda cannot
        // assign a local variable.
        boolean[] added = new boolean[1];
        // add returns false when the position is already taken. The immutable copy keeps a mutable
        // position from changing inside the set after insertion. It runs inside compute, so a
        // release that drops the emptied set cannot drop this claim with it.
        CLAIMS.compute(WorldKey.from(category, levelSeed, dimension, settings, islandField), (ignored, claims) -> {
            Set<BlockPos> updated = claims == null ? ConcurrentHashMap.newKeySet() : claims;
            added[0] = updated.add(target.immutable());
            return updated;
        });
        return added[0];
    }

    public static boolean isClaimed(
            StructurePlacementCategory category,
            long levelSeed,
            ResourceKey<Level> dimension,
            SkyIslandSettings settings,
            IslandField islandField,
            BlockPos target
    ) {
        // Runs without a compute call; a group never claimed, or dropped by release, reads as
        // unclaimed.
        Set<BlockPos> claims = CLAIMS.get(WorldKey.from(category, levelSeed, dimension, settings, islandField));
        return claims != null && claims.contains(target);
    }

    /**
     * Releasing a position that was never claimed, or one in an unknown group, leaves the map
     * unchanged.
     */
    public static void release(
            StructurePlacementCategory category,
            long levelSeed,
            ResourceKey<Level> dimension,
            SkyIslandSettings settings,
            IslandField islandField,
            BlockPos target
    ) {
        // Drops the set once empty. Both steps run inside computeIfPresent, so a claim added
        // concurrently is never lost with it.
        CLAIMS.computeIfPresent(WorldKey.from(category, levelSeed, dimension, settings, islandField), (ignored, claims) -> {
            claims.remove(target);
            return claims.isEmpty() ? null : claims;
        });
    }

    /**
     * Removes every group, so all positions become claimable again.
     */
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
            // A null dimension counts as the overworld, so null and Level.OVERWORLD share claims;
            // islandField must not be null.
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
