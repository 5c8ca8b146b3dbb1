package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.ground;

import net.minecraft.resources.ResourceLocation;

/**
 * Igloo placement. Only the predicate that tells which structures are igloos is part of this
 * program; igloos take the native route.
 */
public final class IglooPlacementEngine {
    /**
     * Only the vanilla id matches; an igloo from another namespace does not.
     */
    private static final ResourceLocation IGLOO = ResourceLocation.withDefaultNamespace("igloo");

    private IglooPlacementEngine() {
    }

    /**
     * A null id is false.
     */
    public static boolean supports(ResourceLocation structureId) {
        return IGLOO.equals(structureId);
    }
}
