/*
 * Replaces the findNearestMapStructure call inside the villager treasure-map trade's getOffer with
 * a lookup through SkyVillagerTradeLocateCache. The cache's decision picks one of three outcomes:
 * return its match, return null, or run the original search.
 */
package org.lorrevia.sky_archipelago.mixin.trade;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.SkyVillagerTradeLocateCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects only the treasure-map worldgen-structure search through the v2 locate cache. Other
 * structure-search consumers remain on vanilla.
 */
@Mixin(targets = "net.minecraft.world.entity.npc.VillagerTrades$TreasureMapForEmeralds")
public abstract class VillagerTreasureMapTradeMixin {
  @Redirect(
      method = "getOffer",
      at = @At(
          value = "INVOKE",
          target =
              "Lnet/minecraft/server/level/ServerLevel;"
                  + "findNearestMapStructure("
                  + "Lnet/minecraft/tags/TagKey;"
                  + "Lnet/minecraft/core/BlockPos;"
                  + "IZ)"
                  + "Lnet/minecraft/core/BlockPos;"))
  private BlockPos sky_archipelago$redirectTreasureMapLocate(
      ServerLevel level,
      TagKey<Structure> destination,
      BlockPos origin,
      int searchRadius,
      boolean skipKnownStructures) {
    SkyVillagerTradeLocateCache.LocateResult result = SkyVillagerTradeLocateCache.resolve(
        level, destination, origin, searchRadius, skipKnownStructures);
    // The switch expression has no default, so it must name every decision constant; adding a
    // constant without a branch here fails to compile.
    return switch (result.decision()) {
      case HIT -> result.match();
      // Both miss kinds give getOffer null, the same value the vanilla search returns when it
      // finds nothing.
      case MISS_NO_MATCH, MISS_NOT_READY -> null;
      // DELEGATE runs the original search with the unchanged arguments, so this trade then behaves
      // as in vanilla.
      case DELEGATE -> level.findNearestMapStructure(
          destination, origin, searchRadius, skipKnownStructures);
    };
  }
}
