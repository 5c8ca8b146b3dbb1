package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Underground placement. Only the mineshaft predicates the routing policy asks are part of this
 * program.
 */
public final class UndergroundV2PlacementEngine {
    private static final ResourceLocation MINESHAFT = ResourceLocation.withDefaultNamespace("mineshaft");
    private static final ResourceLocation MINESHAFT_MESA = ResourceLocation.withDefaultNamespace("mineshaft_mesa");

    private UndergroundV2PlacementEngine() {
    }

    /**
     * Exact ids only; a null id is false.
     */
    public static boolean isVanillaMineshaft(ResourceLocation structureId) {
        return MINESHAFT.equals(structureId) || MINESHAFT_MESA.equals(structureId);
    }

    /**
     * A structure from any namespace whose path names a mineshaft, other than the two vanilla ones.
     */
    public static boolean isMineshaftVariant(ResourceLocation structureId) {
        // This is a case-insensitive substring match, not a whole-word one, so a path such as
        // dark_mineshafts matches too.
        return structureId != null
                && !isVanillaMineshaft(structureId)
                && structureId.getPath().toLowerCase(Locale.ROOT).contains("mineshaft");
    }
}
