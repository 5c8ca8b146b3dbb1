/*
 * Counts three independent kinds of placement work (hosts, site offsets and generations) against
 * limits fixed at construction. Each try method consumes one unit only while its limit is not yet
 * reached and reports whether it did, and the exhausted checks read the same counters without
 * changing them. Integer.MAX_VALUE stands for no limit, and no method lowers a counter, so an
 * instance cannot be reset.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common;

import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class StructurePlacementBudget {
    private static final int UNLIMITED = Integer.MAX_VALUE;

    private final int hostLimit;
    private final int siteOffsetLimit;
    private final int generationLimit;

    private int hostsUsed;
    private int siteOffsetsUsed;
    private int generationsUsed;

    private StructurePlacementBudget(int hostLimit, int siteOffsetLimit, int generationLimit) {
        this.hostLimit = hostLimit;
        this.siteOffsetLimit = siteOffsetLimit;
        this.generationLimit = generationLimit;
    }

    /**
     * A null category, or any category not listed, falls back to unlimited. For example, SKY
     * allows 1 host, 24 site offsets and 4 generations.
     */
    public static StructurePlacementBudget forCategory(StructurePlacementCategory category) {
        if (category == null) {
            return unlimited();
        }
        return switch (category) {
            case SKY -> new StructurePlacementBudget(1, 24, 4);
            case SMALL_SKY -> new StructurePlacementBudget(24, 256, 4);
            case SURFACE_SKY -> new StructurePlacementBudget(32, 160, 8);
            case HAMLET_SKY -> new StructurePlacementBudget(32, 384, 8);
            case GROUND_VILLAGE -> new StructurePlacementBudget(32, 512, 8);
            case DEEP_DARK_SURFACE -> new StructurePlacementBudget(32, 768, 24);
            case UNDERGROUND -> new StructurePlacementBudget(32, 768, 24);
            case STRONGHOLD -> new StructurePlacementBudget(32, 256, 24);
            default -> unlimited();
        };
    }

    public static StructurePlacementBudget unlimited() {
        return new StructurePlacementBudget(UNLIMITED, UNLIMITED, UNLIMITED);
    }

    /**
     * Zero or negative limits mean no limit, so limited(0, 100, 0) caps only the site offsets, at
     * 100.
     */
    public static StructurePlacementBudget limited(int hostLimit, int siteOffsetLimit, int generationLimit) {
        return new StructurePlacementBudget(
            hostLimit <= 0 ? UNLIMITED : hostLimit,
            siteOffsetLimit <= 0 ? UNLIMITED : siteOffsetLimit,
            generationLimit <= 0 ? UNLIMITED : generationLimit
        );
    }

    public boolean tryHost() {
        if (hostsUsed >= hostLimit) {
            return false;
        }
        hostsUsed++;
        return true;
    }

    public boolean trySiteOffset() {
        if (siteOffsetsUsed >= siteOffsetLimit) {
            return false;
        }
        siteOffsetsUsed++;
        return true;
    }

    public boolean tryGeneration() {
        if (generationsUsed >= generationLimit) {
            return false;
        }
        generationsUsed++;
        return true;
    }

    public boolean hostExhausted() {
        return hostsUsed >= hostLimit;
    }

    public boolean siteOffsetExhausted() {
        return siteOffsetsUsed >= siteOffsetLimit;
    }

    public boolean generationExhausted() {
        return generationsUsed >= generationLimit;
    }

    public int hostsUsed() {
        return hostsUsed;
    }

    public int siteOffsetsUsed() {
        return siteOffsetsUsed;
    }

    /**
     * An unlimited limit is returned as MAX_VALUE without subtracting usage; a finite one is
     * clamped at 0.
     */
    public int remainingSiteOffsets() {
        if (siteOffsetLimit == UNLIMITED) {
            return UNLIMITED;
        }
        return Math.max(0, siteOffsetLimit - siteOffsetsUsed);
    }

    /**
     * A non-positive count is ignored. With a finite limit the counter is clamped to that limit,
     * so with a limit of 24, 20 used and a count of 10, the counter becomes 24.
     */
    public void consumeSiteOffsets(int count) {
        if (count <= 0) {
            return;
        }
        if (siteOffsetLimit == UNLIMITED) {
            siteOffsetsUsed += count;
            return;
        }
        siteOffsetsUsed = Math.min(siteOffsetLimit, siteOffsetsUsed + count);
    }
}
