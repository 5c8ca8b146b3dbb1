package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * First-come-first-served store of reserved structure volumes, indexed by the chunks their boxes
 * cover. Checking for a conflict and recording happen under one lock, so of two overlapping
 * reservations made at once exactly one wins. At most MAX_ENTRIES (20,000) reservations are kept;
 * the oldest go first.
 */
public final class ReservationStore implements ReservationReader {
    /**
     * Once evicted, a reservation no longer blocks anything, so after 20,000 newer entries an old
     * volume can be claimed again.
     */
    static final int MAX_ENTRIES = 20_000;

    /**
     * A placement is listed under every chunk its box touches, so one placement can sit in several
     * cells.
     */
    private final Map<Long, List<ReservedPlacement>> byChunk = new HashMap<>();
    /**
     * Each accepted placement appears here exactly once, which is what drives eviction.
     */
    private final ArrayDeque<ReservedPlacement> insertionOrder = new ArrayDeque<>();

    /**
     * Returns null when the placement was recorded, or the existing reservation it conflicts with.
     */
    public synchronized ReservedPlacement reserveIfNoConflict(ReservedPlacement placement, OverlapPolicy policy) {
        // The check and the insert share this lock, and firstConflict re-enters it. Splitting them
        // would let two overlapping placements both pass.
        ReservedPlacement conflict = firstConflict(placement.bounds(), placement.category(),
                placement.layoutSeed(), placement.levelSeed(), policy);
        if (conflict != null) {
            return conflict;
        }
        forEachChunk(placement.bounds(), key -> byChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(placement));
        insertionOrder.addLast(placement);
        while (insertionOrder.size() > MAX_ENTRIES) {
            ReservedPlacement oldest = insertionOrder.removeFirst();
            forEachChunk(oldest.bounds(), key -> {
                List<ReservedPlacement> cell = byChunk.get(key);
                // A cell left empty is dropped so that the map does not keep keys for chunks with
                // no reservation.
                if (cell != null && cell.remove(oldest) && cell.isEmpty()) {
                    byChunk.remove(key);
                }
            });
        }
        // Records the peak store size for the benchmark after eviction, so it never exceeds
        // MAX_ENTRIES.
        StructureBenchmarkRecorder.cacheMaximum("reservation", insertionOrder.size());
        return null;
    }

    /**
     * The first reservation of the same world that the policy says may not coexist with the box.
     */
    public synchronized ReservedPlacement firstConflict(BoundingBox bounds,
                                                       StructurePlacementCategory category,
                                                       long layoutSeed,
                                                       long levelSeed,
                                                       OverlapPolicy policy) {
        for (ReservedPlacement existing : candidatesForBounds(bounds)) {
            if (existing.sameWorld(layoutSeed, levelSeed)
                    && policy.conflicts(bounds, category, existing.bounds(), existing.category())) {
                return existing;
            }
        }
        return null;
    }

    @Override
    public synchronized List<ReservedPlacement> candidatesForBounds(BoundingBox bounds) {
        // A placement spanning several scanned chunks is found once per chunk. The set keeps it
        // once, in first-seen order.
        Set<ReservedPlacement> found = new LinkedHashSet<>();
        forEachChunk(bounds, key -> {
            List<ReservedPlacement> cell = byChunk.get(key);
            if (cell != null) {
                found.addAll(cell);
            }
        });
        // An immutable snapshot, so callers can iterate it after the lock is released.
        return List.copyOf(found);
    }

    private static void forEachChunk(BoundingBox bounds, LongConsumer action) {
        // The shift is floor division by 16, so negative coordinates land in the right chunk. For
        // example, x from -5 to 20 covers chunks -1, 0 and 1.
        for (int chunkX = bounds.minX() >> 4; chunkX <= bounds.maxX() >> 4; chunkX++) {
            for (int chunkZ = bounds.minZ() >> 4; chunkZ <= bounds.maxZ() >> 4; chunkZ++) {
                action.accept(ChunkPos.asLong(chunkX, chunkZ));
            }
        }
    }
}
