/*
 * Acts as a thin front for IslandFirstFinalTargetRegistry that fixes the placement category to
 * UNDERGROUND. Each method forwards its seed, dimension, settings, field and target block
 * unchanged. Claiming, checking and releasing a final target therefore share state with the
 * underlying registry under that category. The booleans from claim and isClaimed are whatever that
 * registry returns.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class UndergroundFinalTargetRegistry {
    private UndergroundFinalTargetRegistry() {
    }

    public static boolean claim(long seed,
                                ResourceKey<Level> dimension,
                                SkyIslandSettings settings,
                                IslandField field,
                                BlockPos target) {
        return IslandFirstFinalTargetRegistry.claim(
                StructurePlacementCategory.UNDERGROUND,
                seed,
                dimension,
                settings,
                field,
                target
        );
    }

    public static boolean isClaimed(long seed,
                                    ResourceKey<Level> dimension,
                                    SkyIslandSettings settings,
                                    IslandField field,
                                    BlockPos target) {
        return IslandFirstFinalTargetRegistry.isClaimed(
                StructurePlacementCategory.UNDERGROUND,
                seed,
                dimension,
                settings,
                field,
                target
        );
    }

    /**
     * Forwards with the same UNDERGROUND category as claim, so it addresses the entry made by a
     * claim with equal arguments.
     */
    public static void release(long seed,
                               ResourceKey<Level> dimension,
                               SkyIslandSettings settings,
                               IslandField field,
                               BlockPos target) {
        IslandFirstFinalTargetRegistry.release(
                StructurePlacementCategory.UNDERGROUND,
                seed,
                dimension,
                settings,
                field,
                target
        );
    }

    /**
     * No category is passed, so this calls the shared registry's clearForTests rather than
     * anything limited to underground targets.
     */
    public static void clearForTests() {
        IslandFirstFinalTargetRegistry.clearForTests();
    }
}
