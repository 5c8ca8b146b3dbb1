package org.lorrevia.sky_archipelago.example;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.SkyVillagerTradeLocateCache;

/**
 * What a cartographer's swamp explorer map trade finds once VillagerTreasureMapTradeMixin redirects
 * its search: the locate cache's decision, and the map's target as the mixin turns it into one (the
 * host's own search on DELEGATE). The map leads to swamp huts, which the pass places on islands.
 */
final class VillagerMapExample {
    /** The trade searches this many chunks around the villager and skips structures already mapped. */
    private static final int TRADE_SEARCH_RADIUS = 100;
    private static final BlockPos CARTOGRAPHER = new BlockPos(0, 100, 0);

    private VillagerMapExample() {
    }

    static void print(ServerLevel level) {
        TagKey<Structure> tag = StructureTags.ON_SWAMP_EXPLORER_MAPS;
        SkyVillagerTradeLocateCache.LocateResult result =
                SkyVillagerTradeLocateCache.resolve(level, tag, CARTOGRAPHER, TRADE_SEARCH_RADIUS, true);
        // This switch has no default, so a new decision constant stops it compiling until that
        // case is handled here.
        BlockPos target = switch (result.decision()) {
            case HIT -> result.match();
            // Both kinds of miss offer no map, even though a swamp hut might lie in range.
            case MISS_NO_MATCH, MISS_NOT_READY -> null;
            // Only on DELEGATE does the host's own search run, with the same tag, origin, radius
            // and skip flag.
            case DELEGATE -> level.findNearestMapStructure(tag, CARTOGRAPHER, TRADE_SEARCH_RADIUS, true);
        };
        System.out.printf("%nMap trade of a cartographer at %d,%d,%d for %s (search %d chunks): %s, map leads to %s%n",
                CARTOGRAPHER.getX(), CARTOGRAPHER.getY(), CARTOGRAPHER.getZ(), tag.location(), TRADE_SEARCH_RADIUS,
                result.decision(), target == null ? "nothing (no map offered)" : target.getX() + "," + target.getY() + "," + target.getZ());
    }
}
