package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.policy;

import java.util.EnumMap;
import java.util.Map;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/** The built-in island-anchor policies; only the categories placed on a host island have one. */
public final class StructurePlacementPolicies {
    private static final Map<StructurePlacementCategory, StructurePlacementPolicy> POLICIES =
            new EnumMap<>(StructurePlacementCategory.class);

    static {
        POLICIES.put(StructurePlacementCategory.DEFAULT, new StructurePlacementPolicy(96, 16));
        POLICIES.put(StructurePlacementCategory.SURFACE_SKY, new StructurePlacementPolicy(128, 24));
        POLICIES.put(StructurePlacementCategory.SMALL_SKY, new StructurePlacementPolicy(96, 12));
        POLICIES.put(StructurePlacementCategory.HAMLET_SKY, new StructurePlacementPolicy(160, 32));
        POLICIES.put(StructurePlacementCategory.UNDERGROUND, new StructurePlacementPolicy(128, 24));
    }

    private StructurePlacementPolicies() {
    }

    /** Null for a category without an island-anchor policy. */
    public static StructurePlacementPolicy forCategory(StructurePlacementCategory category) {
        return category == null ? null : POLICIES.get(category);
    }
}
