/*
 * Looks up biome rules for structure ids from a fixed table whose only entries map the two vanilla
 * shipwreck ids to ANY. Those entries take effect only when the caller passes the shipwreck flag
 * as true; otherwise the lookup returns empty, so the one-argument overloads never report ANY.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class StructureBiomeRules {
    private static final Map<ResourceLocation, StructureBiomeRule> DEFAULT_RULES = Map.of(
        ResourceLocation.withDefaultNamespace("shipwreck"), StructureBiomeRule.ANY,
        ResourceLocation.withDefaultNamespace("shipwreck_beached"), StructureBiomeRule.ANY
    );

    private StructureBiomeRules() {}

    public static Optional<StructureBiomeRule> ruleFor(ResourceLocation structureId) {
        return ruleFor(structureId, false);
    }

    public static Optional<StructureBiomeRule> ruleFor(
        ResourceLocation structureId,
        boolean shipwrecksAllowedInAnyBiome
    ) {
        // A null id yields no rule here, because maps built by Map.of throw on a null lookup key.
        StructureBiomeRule rule = structureId == null ? null : DEFAULT_RULES.get(structureId);
        if (rule == StructureBiomeRule.ANY
            && !shipwrecksAllowedInAnyBiome
            && isShipwreck(structureId)) {
            return Optional.empty();
        }
        return Optional.ofNullable(rule);
    }

    public static boolean allowsAnyBiome(ResourceLocation structureId) {
        return allowsAnyBiome(structureId, false);
    }

    public static boolean allowsAnyBiome(ResourceLocation structureId, boolean shipwrecksAllowedInAnyBiome) {
        // This is true only when the lookup yields ANY; an empty result maps to null and compares
        // false.
        return ruleFor(structureId, shipwrecksAllowedInAnyBiome).orElse(null) == StructureBiomeRule.ANY;
    }

    private static boolean isShipwreck(ResourceLocation structureId) {
        return ResourceLocation.withDefaultNamespace("shipwreck").equals(structureId)
            || ResourceLocation.withDefaultNamespace("shipwreck_beached").equals(structureId);
    }
}
