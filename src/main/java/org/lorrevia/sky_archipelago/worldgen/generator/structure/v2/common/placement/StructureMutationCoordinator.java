package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.BitSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;

/**
 * Serializes placement-time mutation of shared Minecraft structure objects.
 *
 * <p>Mutations are guarded by a fixed set of JVM-wide fair locks, selected by hashing the affected
 * chunk positions. Serialization is only applied when enabled in the server config.
 */
public final class StructureMutationCoordinator {
    // Colliding spatial stripes only cause extra serialization.
    private static final int STRIPE_COUNT = 256;
    private static final ReentrantLock[] STRIPES = createStripes();
    private static final ThreadLocal<Integer> ACTIVE_SCOPE_DEPTH = ThreadLocal.withInitial(() -> 0);

    private StructureMutationCoordinator() {
    }

    public static <T> T run(String context, Supplier<T> action) {
        // Without a chunk or bounds only the fallback stripe is taken.
        return runInternal(null, null, action);
    }

    public static <T> T run(
            String context,
            ChunkPos sourceChunk,
            BoundingBox bounds,
            Supplier<T> action
    ) {
        return runInternal(sourceChunk, bounds, action);
    }

    private static <T> T runInternal(
            ChunkPos sourceChunk,
            BoundingBox bounds,
            Supplier<T> action
    ) {
        if (!SkyIslandServerConfig.serializeStructurePlacementForParallelWorldgen()) {
            return action.get();
        }
        // Scopes may nest. Only the outermost scope acquires locks, always in ascending stripe
        // order, so inner scopes never request additional stripes.
        if (ACTIVE_SCOPE_DEPTH.get() > 0) {
            return action.get();
        }
        // Stripes come back sorted ascending; taking them in this order on every thread keeps two
        // overlapping scopes from deadlocking.
        int[] stripes = stripesFor(sourceChunk, bounds);
        for (int stripe : stripes) {
            STRIPES[stripe].lock();
        }
        // Set only after all locks are held, so nested calls inside the action run without
        // requesting more stripes.
        ACTIVE_SCOPE_DEPTH.set(1);
        try {
            return action.get();
        } finally {
            // Cleared before unlocking, and unlocked in reverse order; the depth stays valid even
            // if the action throws.
            ACTIVE_SCOPE_DEPTH.remove();
            for (int i = stripes.length - 1; i >= 0; i--) {
                STRIPES[stripes[i]].unlock();
            }
        }
    }

    public static void run(String context, Runnable action) {
        run(context, () -> {
            action.run();
            return null;
        });
    }

    private static ReentrantLock[] createStripes() {
        ReentrantLock[] stripes = new ReentrantLock[STRIPE_COUNT];
        for (int i = 0; i < stripes.length; i++) {
            // Fair locks grant stripes in arrival order so a busy region cannot starve a waiting
            // thread.
            stripes[i] = new ReentrantLock(true);
        }
        return stripes;
    }

    private static int[] stripesFor(ChunkPos sourceChunk, BoundingBox bounds) {
        BitSet selected = new BitSet(STRIPE_COUNT);
        if (sourceChunk != null) {
            selected.set(stripe(sourceChunk.x, sourceChunk.z));
        }
        if (bounds != null) {
            // Block coordinates become chunks with floorDiv, so block -1 lands in chunk -1; the
            // max bounds are inclusive.
            int minChunkX = Math.floorDiv(bounds.minX(), 16);
            int maxChunkX = Math.floorDiv(bounds.maxX(), 16);
            int minChunkZ = Math.floorDiv(bounds.minZ(), 16);
            int maxChunkZ = Math.floorDiv(bounds.maxZ(), 16);
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    selected.set(stripe(chunkX, chunkZ));
                }
            }
        }
        // A scope with no chunk and no bounds still serializes on stripe 0.
        if (selected.isEmpty()) {
            selected.set(0);
        }
        return selected.stream().toArray();
    }

    private static int stripe(int chunkX, int chunkZ) {
        // The packed chunk position is mixed so neighbouring chunks spread across stripes; the low
        // 8 bits select one of 256.
        long mixed = ChunkPos.asLong(chunkX, chunkZ);
        mixed ^= mixed >>> 33;
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= mixed >>> 33;
        return (int) (mixed & 0xFF);
    }
}
