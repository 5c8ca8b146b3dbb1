/*
 * Checks ReservationStore.reserveIfNoConflict, which returns null when it stores a placement and
 * otherwise returns the stored placement that blocks it. Placements are 11-block boxes that differ
 * only in their starting corner and level seed, so overlap, world separation and adjacency can
 * each be tested alone. A second test races two threads for the same box over many rounds and
 * counts the successful reservations.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

class ReservationStoreTest {
    @Test
    void overlappingReservationIsRefusedAndOtherWorldsOrSeparateBoxesAreNot() {
        ReservationStore store = new ReservationStore();
        ReservedPlacement first = placement("first", 0, 42L);
        assertNull(store.reserveIfNoConflict(first, new OverlapPolicy3D()));
        // The box from 4 to 14 shares x and z 4 to 10 with the first box, so the first placement
        // itself is returned.
        assertSame(first, store.reserveIfNoConflict(placement("second", 4, 42L), new OverlapPolicy3D()));
        // Level seed 43 marks a different world, so the same overlapping box is accepted there.
        assertNull(store.reserveIfNoConflict(placement("other_world", 4, 43L), new OverlapPolicy3D()));
        // BoundingBox bounds are inclusive, so a box starting at 11 begins one block past the
        // first box's edge at 10 and shares no block with it.
        assertNull(store.reserveIfNoConflict(placement("apart", 11, 42L), new OverlapPolicy3D()));
    }

    @Test
    void twoThreadsReservingTheSameBoxHaveExactlyOneWinner() {
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // Each of the 200 rounds uses a fresh store, so every round starts with nothing reserved.
        for (int round = 0; round < 200; round++) {
            ReservationStore store = new ReservationStore();
            // The barrier releases both tasks together, so the two reservations really compete.
            CyclicBarrier barrier = new CyclicBarrier(2);
            long winners = Stream.of("left", "right")
                    .map(name -> CompletableFuture.supplyAsync(() -> {
                        await(barrier);
                        return store.reserveIfNoConflict(placement(name, 0, 42L), new OverlapPolicy3D()) == null;
                    }, threads))
                    .toList().stream()
                    .filter(CompletableFuture::join)
                    .count();
            assertEquals(1, winners);
        }
        threads.shutdown();
    }

    /**
     * barrier.await throws checked exceptions, which the supplier lambda cannot throw, so they are
     * wrapped unchecked.
     */
    private static void await(CyclicBarrier barrier) {
        try {
            barrier.await();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Each box spans min to min + 10 on x and z and 0 to 10 on y, 11 blocks a side inclusive.
     */
    private static ReservedPlacement placement(String path, int min, long levelSeed) {
        return new ReservedPlacement(ResourceLocation.fromNamespaceAndPath("sky_archipelago", path), 0, 0,
                new BoundingBox(min, 0, min, min + 10, 10, min + 10), StructurePlacementCategory.SMALL_SKY, 0L, levelSeed);
    }
}
