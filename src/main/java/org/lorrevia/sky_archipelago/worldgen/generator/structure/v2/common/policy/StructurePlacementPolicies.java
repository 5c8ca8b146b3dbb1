package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.policy;

import java.util.EnumMap;
import java.util.Map;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/** The built-in island-anchor policies; only the categories placed on a host island have one. */
public final class StructurePlacementPolicies {
    /**
     * Filled only in the static block below and never written after. A category with no entry here
     * has no island-anchor policy, and builtInPolicy falls back to the DEFAULT entry for it.
     */
    private static final Map<StructurePlacementCategory, StructurePlacementPolicy> POLICIES =
            new EnumMap<>(StructurePlacementCategory.class);

    // The site values follow the surface-sky and small-sky category defaults (footprint inset ->
    // usable ratio, local search step and radius, grounded threshold, ground gap, host stable top
    // cells); DEFAULT, HAMLET_SKY and UNDERGROUND take the surface-sky ones, scaled to their host
    // radius. The diversity spacing is half the search radius. A world places SURFACE_SKY and
    // SMALL_SKY with its own settings (StructurePlacementPolicy.islandAnchorPolicyFor); their
    // entries here make them eligible for the island anchor.
    static {
        // The arguments are search radius in blocks, min host radius, usable ratio, local step,
        // local radius, grounded threshold, ground gap, stable top cells and diversity spacing. A
        // search radius of 96 is 6 chunks.
        POLICIES.put(StructurePlacementCategory.DEFAULT, new StructurePlacementPolicy(96, 16, 0.9D, 4, 24, 0.75D, 3, 24, 48));
        POLICIES.put(StructurePlacementCategory.SURFACE_SKY, new StructurePlacementPolicy(128, 24, 0.9D, 4, 24, 0.75D, 3, 48, 64));
        POLICIES.put(StructurePlacementCategory.SMALL_SKY, new StructurePlacementPolicy(96, 12, 0.95D, 2, 16, 0.65D, 2, 16, 48));
        POLICIES.put(StructurePlacementCategory.HAMLET_SKY, new StructurePlacementPolicy(160, 32, 0.9D, 4, 32, 0.75D, 3, 64, 80));
        POLICIES.put(StructurePlacementCategory.UNDERGROUND, new StructurePlacementPolicy(128, 24, 0.9D, 4, 24, 0.75D, 3, 48, 64));
    }

    private StructurePlacementPolicies() {
    }

    /** Null for a category without an island-anchor policy. */
    public static StructurePlacementPolicy forCategory(StructurePlacementCategory category) {
        return category == null ? null : POLICIES.get(category);
    }
}
