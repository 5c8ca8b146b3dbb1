package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * First-come-first-served 3D overlap guard. Every guard made with the no-argument constructor
 * shares one process-wide ReservationStore, so site searches see what commits have reserved.
 */
public final class StructureOverlapGuard {
    /** Stage of a placement refused because an earlier reservation holds part of its volume. */
    public static final String OVERLAP_STAGE = "fcfs_3d_overlap";
    /**
     * Static, so every guard in the process shares one store. Worlds are kept apart only by the
     * seeds in each reservation.
     */
    private static final ReservationStore SHARED_STORE = new ReservationStore();

    private final ReservationStore store = SHARED_STORE;
    private final OverlapPolicy policy = new OverlapPolicy3D();

    /**
     * Read-only check: whether the box would conflict with a reservation of the same world.
     */
    public boolean overlapsReservation(BoundingBox bounds, StructurePlacementCategory category, long layoutSeed, long levelSeed) {
        // Only a snapshot. A later reserve can still return a conflict, and its answer is the one
        // that counts.
        return store.firstConflict(bounds, category, layoutSeed, levelSeed, policy) != null;
    }

    /**
     * Reserves the placement's volume atomically. Returns null when it was reserved, or the
     * earlier reservation that holds part of it; callers then reject with OVERLAP_STAGE.
     */
    public ReservedPlacement reserve(ReservedPlacement placement) {
        // Two overlapping callers racing here get exactly one null.
        return store.reserveIfNoConflict(placement, policy);
    }
}
