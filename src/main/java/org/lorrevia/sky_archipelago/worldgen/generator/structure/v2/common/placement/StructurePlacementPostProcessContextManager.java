/*
 * Stores placement settings for each StructureStart when it is generated, and returns them to
 * later post-processing of that start. registerStart keeps a descriptor in a weak map keyed by the
 * start object. It also indexes the descriptor strongly by the start's physical shape: structure,
 * chunk and bounds, with or without Y. That way a different start object with the same shape can
 * still find it. activateFor puts the found settings in a thread-local context that the returned
 * Scope clears, and active() reads it. A shared claim registry, limited by age and size,
 * deduplicates place-in-chunk work per final chunk, while each descriptor holds its own
 * single-post-process claims.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;

/**
 * All state is static and shared by every thread, except the active context, which is per thread.
 */
public final class StructurePlacementPostProcessContextManager {
    /**
     * WeakHashMap is not thread-safe by itself, hence the synchronized wrapper. Entries disappear
     * once their start is collected, because the descriptor refers back to the start only weakly.
     */
    private static final Map<StructureStart, PlacementDescriptor> DESCRIPTORS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The secondary indexes hold descriptors strongly. Entries whose owner is gone are pruned
     * when a fallback lookup meets them, when the same start registers again, or at the next
     * registration after the owner is collected.
     */
    private static final Map<DescriptorKey, PlacementDescriptor> DESCRIPTORS_BY_KEY = new ConcurrentHashMap<>();
    /**
     * Holds only descriptors whose adapter requires a pre-commit terrain height anchor. Their keys
     * leave out Y, so a start that moved vertically still matches.
     */
    private static final Map<LooseDescriptorKey, PlacementDescriptor> DESCRIPTORS_BY_LOOSE_KEY = new ConcurrentHashMap<>();
    /**
     * Maps a shape, without id, dimension or source chunk, to the exact keys registered for it.
     * Each value is an immutable set that is replaced as a whole, never changed in place.
     */
    private static final Map<PhysicalDescriptorKey, Set<DescriptorKey>> PHYSICAL_EXACT_KEYS = new ConcurrentHashMap<>();
    private static final Map<PhysicalLooseDescriptorKey, Set<LooseDescriptorKey>> PHYSICAL_LOOSE_KEYS = new ConcurrentHashMap<>();
    /** Receives each descriptor's owner reference once its StructureStart is collected. */
    private static final ReferenceQueue<StructureStart> COLLECTED_OWNERS = new ReferenceQueue<>();
    /**
     * One registry for all starts, so a duplicate is caught even when it comes through a different
     * start object.
     */
    private static final PlaceInChunkClaimRegistry PLACE_IN_CHUNK_CLAIMS = new PlaceInChunkClaimRegistry();
    /**
     * Set by activateFor and removed by Scope.close, only ever for the calling thread.
     */
    private static final ThreadLocal<StructurePlacementPostProcessContext> ACTIVE = new ThreadLocal<>();

    /**
     * One shared instance of each policy; activateFor picks one per activation from the
     * descriptor's yLockEnabled flag.
     */
    private static final PostProcessDriftPolicy LOCKED_POLICY = new LockedYClampPolicy();
    private static final PostProcessDriftPolicy DEFAULT_POLICY = new DefaultPostProcessDriftPolicy();

    private StructurePlacementPostProcessContextManager() {
    }

    /**
     * Registers without a terrain reanchor Y and without a column fill depth.
     */
    public static void registerStart(StructureStart structureStart, ResourceLocation structureId, ChunkPos sourceChunk,
                                     ResourceKey<Level> dimension, int authorityAnchorY, boolean yLockEnabled) {
        registerStart(structureStart, structureId, sourceChunk, dimension, authorityAnchorY, null, yLockEnabled);
    }

    /**
     * Registers without a column fill depth.
     */
    public static void registerStart(StructureStart structureStart, ResourceLocation structureId, ChunkPos sourceChunk,
                                     ResourceKey<Level> dimension, int authorityAnchorY,
                                     Integer terrainHeightReanchorY, boolean yLockEnabled) {
        registerStart(structureStart, structureId, sourceChunk, dimension, authorityAnchorY,
                terrainHeightReanchorY, null, yLockEnabled);
    }

    /**
     * If the start, id, chunk or dimension is null, the call silently does nothing. Registering
     * the same start again replaces its descriptor, and with it that descriptor's
     * single-post-process claims.
     */
    public static void registerStart(StructureStart structureStart, ResourceLocation structureId, ChunkPos sourceChunk,
                                     ResourceKey<Level> dimension, int authorityAnchorY,
                                     Integer terrainHeightReanchorY, Integer columnFillMaxDepth,
                                     boolean yLockEnabled) {
        if (structureStart == null || structureId == null || sourceChunk == null || dimension == null) {
            return;
        }
        // Prune the index entries of every start collected since the last registration, so the
        // strong indexes do not grow with starts that no lookup meets again.
        for (Reference<? extends StructureStart> collected; (collected = COLLECTED_OWNERS.poll()) != null; ) {
            // The cast holds because OwnerReference is the only reference ever created with this
            // queue.
            removeIndexes(((OwnerReference) collected).descriptor);
        }

        // The old descriptor's keys are dropped first. Otherwise a start whose bounds changed
        // since it last registered would leave its old shape indexed to a descriptor that is still
        // live.
        PlacementDescriptor previous = DESCRIPTORS.get(structureStart);
        if (previous != null) {
            removeIndexes(previous);
        }

        PlacementDescriptor descriptor = new PlacementDescriptor(structureStart, structureId, sourceChunk,
                dimension, authorityAnchorY, terrainHeightReanchorY, columnFillMaxDepth, yLockEnabled);

        DESCRIPTORS.put(structureStart, descriptor);
        // The key is null only when the start has no chunk position or no bounding box; such a
        // start can be found by identity alone.
        DescriptorKey key = DescriptorKey.from(structureStart, descriptor);
        if (key != null) {
            // The key is remembered on the descriptor so that removeIndexes can later remove
            // exactly this entry.
            descriptor.exactKey = key;
            DESCRIPTORS_BY_KEY.put(key, descriptor);
            indexPhysicalExact(PhysicalDescriptorKey.from(structureStart), key);
        }
        LooseDescriptorKey looseKey = LooseDescriptorKey.from(structureStart, descriptor);
        // Starts that do not need terrain anchoring never get a loose entry, so they can only be
        // found by identity or by exact shape.
        if (looseKey != null && descriptor.usesLooseDescriptorKey()) {
            descriptor.looseKey = looseKey;
            DESCRIPTORS_BY_LOOSE_KEY.put(looseKey, descriptor);
            indexPhysicalLoose(PhysicalLooseDescriptorKey.from(structureStart), looseKey);
        }
    }

    /**
     * Meant for try-with-resources. With no descriptor it returns a no-op scope and leaves the
     * thread's current context as it is. Closing an active scope removes the context; it does not
     * restore an earlier one.
     */
    public static Scope activateFor(StructureStart structureStart) {
        // Passing true logs a fallback hit when structure debugging is on.
        PlacementDescriptor descriptor = lookupDescriptor(structureStart, true);
        if (descriptor == null) {
            return Scope.noop();
        }

        PostProcessDriftPolicy policy = descriptor.yLockEnabled() ? LOCKED_POLICY : DEFAULT_POLICY;
        StructurePlacementPostProcessContext context = new StructurePlacementPostProcessContext(
                descriptor.structureId(),
                descriptor.sourceChunk(),
                descriptor.dimension(),
                descriptor.authorityAnchorY(),
                descriptor.terrainHeightReanchorY(),
                descriptor.columnFillMaxDepth(),
                descriptor.yLockEnabled(),
                policy,
                StructurePlacementAdapterRegistry.adapterFor(descriptor.structureId())
        );

        // Replaces any context this thread already had.
        ACTIVE.set(context);
        return Scope.active();
    }

    /**
     * The token is thrown away, so a claim made through this overload is never released. It lasts
     * until the registry expires or evicts it.
     */
    public static boolean claimPlaceInChunk(StructureStart structureStart, ChunkPos finalChunk) {
        return claimPlaceInChunkToken(structureStart, finalChunk, null, null).claimed();
    }

    public static boolean claimPlaceInChunk(StructureStart structureStart, ChunkPos finalChunk,
                                            ResourceLocation fallbackStructureId,
                                            ResourceKey<Level> fallbackDimension) {
        return claimPlaceInChunkToken(structureStart, finalChunk, fallbackStructureId, fallbackDimension).claimed();
    }

    /**
     * An untracked token comes back when there is no start chunk, no bounds, or no id from either
     * the descriptor or the fallback. It reports claimed() as true, so the caller goes ahead
     * without deduplication.
     */
    public static PlaceInChunkClaimToken claimPlaceInChunkToken(StructureStart structureStart, ChunkPos finalChunk,
                                                                ResourceLocation fallbackStructureId,
                                                                ResourceKey<Level> fallbackDimension) {
        PlaceInChunkClaim claim = placeInChunkClaim(structureStart, finalChunk, fallbackStructureId, fallbackDimension);
        if (claim == null) {
            return PlaceInChunkClaimToken.untracked();
        }

        // Checking and recording happen in one step under the registry's lock, so only one of two
        // racing callers gets true.
        boolean claimed = PLACE_IN_CHUNK_CLAIMS.claim(claim.key());
        if (!claimed && SkyIslandServerConfig.structureDebugEnabled()) {
            PlaceInChunkClaimKey key = claim.key();
            SkyArchipelago.LOGGER.warn(
                    "PLACE_IN_CHUNK_DUPLICATE_SUPPRESSED id={} finalChunk=[{}, {}] sourceChunk=[{}, {}] startChunk=[{}, {}] bounds=[{}, {}, {} -> {}, {}, {}] claimSource={}",
                    key.structureId(), key.finalChunkX(), key.finalChunkZ(),
                    claim.sourceChunkX(), claim.sourceChunkZ(),
                    key.startChunkX(), key.startChunkZ(),
                    key.minX(), claim.minY(), key.minZ(), key.maxX(), claim.maxY(), key.maxZ(),
                    claim.descriptorBacked() ? "descriptor" : "fallback");
        }
        return claimed ? PlaceInChunkClaimToken.claimed(claim.key()) : PlaceInChunkClaimToken.duplicate(claim.key());
    }

    /**
     * Builds the same key a claim would, but does not touch the registry, so calling it has no
     * side effects on claims.
     */
    public static PlaceInChunkClaimPreview previewPlaceInChunkClaim(StructureStart structureStart, ChunkPos finalChunk,
                                                                    ResourceLocation fallbackStructureId,
                                                                    ResourceKey<Level> fallbackDimension) {
        PlaceInChunkClaim claim = placeInChunkClaim(structureStart, finalChunk, fallbackStructureId, fallbackDimension);
        return claim == null
                ? PlaceInChunkClaimPreview.untracked()
                : new PlaceInChunkClaimPreview(claim.key().structureId(), claim.descriptorBacked(),
                claim.rawStartChunkSummary(), claim.keyStartChunkSummary(), claim.key().toSummary());
    }

    public static ResourceLocation descriptorStructureId(StructureStart structureStart) {
        PlacementDescriptor descriptor = lookupDescriptor(structureStart, false);
        return descriptor == null ? null : descriptor.structureId();
    }

    /**
     * The lookup runs without logging. A null descriptor makes the claim use the fallback id and
     * dimension.
     */
    private static PlaceInChunkClaim placeInChunkClaim(StructureStart structureStart, ChunkPos finalChunk,
                                                       ResourceLocation fallbackStructureId,
                                                       ResourceKey<Level> fallbackDimension) {
        PlacementDescriptor descriptor = lookupDescriptor(structureStart, false);
        return PlaceInChunkClaim.from(descriptor, structureStart, finalChunk, fallbackStructureId, fallbackDimension);
    }

    /**
     * Null when no active scope is open on this thread.
     */
    public static StructurePlacementPostProcessContext active() {
        return ACTIVE.get();
    }

    /**
     * A start with no descriptor cannot claim, so the result is false. Claims live on the
     * descriptor, so registering again starts from empty.
     */
    public static boolean claimSinglePostProcess(StructureStart structureStart, Object claimKey) {
        PlacementDescriptor descriptor = lookupDescriptor(structureStart, false);
        return descriptor != null && descriptor.claim(claimKey);
    }

    public static void releaseSinglePostProcess(StructureStart structureStart, Object claimKey) {
        PlacementDescriptor descriptor = lookupDescriptor(structureStart, false);
        if (descriptor != null) {
            descriptor.release(claimKey);
        }
    }

    /**
     * Clears the shared maps for every thread, but the active context only for the calling thread.
     * The reference queue is not drained. Later polls then call removeIndexes on descriptors whose
     * keys are gone, and the conditional removes find nothing to remove.
     */
    public static void clearForTests() {
        DESCRIPTORS.clear();
        DESCRIPTORS_BY_KEY.clear();
        DESCRIPTORS_BY_LOOSE_KEY.clear();
        PHYSICAL_EXACT_KEYS.clear();
        PHYSICAL_LOOSE_KEYS.clear();
        PLACE_IN_CHUNK_CLAIMS.clear();
        ACTIVE.remove();
    }

    // Identity lookup first, then the exact physical index, then the loose (Y-agnostic) index.
    private static PlacementDescriptor lookupDescriptor(StructureStart structureStart, boolean logFallback) {
        // An identity hit wins even when a fallback would also match.
        PlacementDescriptor descriptor = DESCRIPTORS.get(structureStart);
        if (descriptor != null) {
            return descriptor;
        }

        descriptor = lookupExactFallback(structureStart);
        if (descriptor != null && logFallback && SkyIslandServerConfig.structureDebugEnabled()) {
            SkyArchipelago.LOGGER.info(
                    "postprocess_descriptor_fallback_used id={} sourceChunk=[{}, {}] startChunk={} bounds={} fallbackMode=exact",
                    descriptor.structureId(), descriptor.sourceChunk().x, descriptor.sourceChunk().z,
                    structureStart.getChunkPos(), structureStart.getBoundingBox());
        }
        if (descriptor != null) {
            return descriptor;
        }

        // Also reached when the exact fallback returned null because its match was ambiguous.
        descriptor = lookupLooseFallback(structureStart);
        if (descriptor != null && logFallback && SkyIslandServerConfig.structureDebugEnabled()) {
            SkyArchipelago.LOGGER.info(
                    "postprocess_descriptor_fallback_used id={} sourceChunk=[{}, {}] startChunk={} bounds={} fallbackMode=loose",
                    descriptor.structureId(), descriptor.sourceChunk().x, descriptor.sourceChunk().z,
                    structureStart.getChunkPos(), structureStart.getBoundingBox());
        }
        return descriptor;
    }

    /**
     * The physical key leaves out id, dimension and source chunk, so descriptors registered by
     * different callers for the same shape share one set.
     */
    private static PlacementDescriptor lookupExactFallback(StructureStart structureStart) {
        PhysicalDescriptorKey physicalKey = PhysicalDescriptorKey.from(structureStart);
        if (physicalKey == null) {
            return null;
        }

        Set<DescriptorKey> keys = PHYSICAL_EXACT_KEYS.get(physicalKey);
        if (keys == null || keys.isEmpty()) {
            return null;
        }

        PlacementDescriptor match = null;
        // The loop walks an immutable snapshot. removeIndexes replaces the map's value rather than
        // changing this set, so pruning inside the loop is harmless.
        for (DescriptorKey key : keys) {
            PlacementDescriptor descriptor = DESCRIPTORS_BY_KEY.get(key);
            if (descriptor == null) {
                continue;
            }
            // Descriptors whose start is gone are unindexed here and are never returned.
            if (!descriptor.ownerAlive()) {
                removeIndexes(descriptor);
                continue;
            }
            // Ambiguous: more than one live descriptor shares this physical key.
            if (match != null) {
                // Two live descriptors with the same shape mean neither is chosen, and the caller
                // treats the start as unregistered.
                return null;
            }
            match = descriptor;
        }
        return match;
    }

    /**
     * Works like the exact fallback, but on the Y-free shape, so it only sees descriptors that
     * registered a loose key.
     */
    private static PlacementDescriptor lookupLooseFallback(StructureStart structureStart) {
        PhysicalLooseDescriptorKey physicalKey = PhysicalLooseDescriptorKey.from(structureStart);
        if (physicalKey == null) {
            return null;
        }

        Set<LooseDescriptorKey> keys = PHYSICAL_LOOSE_KEYS.get(physicalKey);
        if (keys == null || keys.isEmpty()) {
            return null;
        }

        PlacementDescriptor match = null;
        for (LooseDescriptorKey key : keys) {
            PlacementDescriptor descriptor = DESCRIPTORS_BY_LOOSE_KEY.get(key);
            if (descriptor == null) {
                continue;
            }
            if (!descriptor.ownerAlive()) {
                removeIndexes(descriptor);
                continue;
            }
            // Ambiguous: more than one live descriptor shares this physical key.
            if (match != null) {
                return null;
            }
            match = descriptor;
        }
        return match;
    }

    /**
     * ConcurrentHashMap.compute is atomic per key. Building a fresh set and storing an
     * unmodifiable copy means a reader never sees a set being changed.
     */
    private static void indexPhysicalExact(PhysicalDescriptorKey physicalKey, DescriptorKey key) {
        if (physicalKey == null || key == null) {
            return;
        }
        PHYSICAL_EXACT_KEYS.compute(physicalKey, (ignored, keys) -> {
            Set<DescriptorKey> updated = keys == null ? new HashSet<>() : new HashSet<>(keys);
            updated.add(key);
            return Set.copyOf(updated);
        });
    }

    private static void indexPhysicalLoose(PhysicalLooseDescriptorKey physicalKey, LooseDescriptorKey key) {
        if (physicalKey == null || key == null) {
            return;
        }
        PHYSICAL_LOOSE_KEYS.compute(physicalKey, (ignored, keys) -> {
            Set<LooseDescriptorKey> updated = keys == null ? new HashSet<>() : new HashSet<>(keys);
            updated.add(key);
            return Set.copyOf(updated);
        });
    }

    /**
     * Calling this again does nothing, because the conditional removes fail once the entries are
     * gone; the key fields themselves are never cleared.
     */
    private static void removeIndexes(PlacementDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        // A key that a later descriptor took over stays indexed for that descriptor.
        if (descriptor.exactKey != null && DESCRIPTORS_BY_KEY.remove(descriptor.exactKey, descriptor)) {
            // The physical set is trimmed only when this descriptor still owned the key.
            removePhysicalExact(descriptor.exactKey);
        }
        if (descriptor.looseKey != null && DESCRIPTORS_BY_LOOSE_KEY.remove(descriptor.looseKey, descriptor)) {
            removePhysicalLoose(descriptor.looseKey);
        }
    }

    /**
     * Returning null from computeIfPresent deletes the mapping, so a shape with no keys left has
     * no entry at all.
     */
    private static void removePhysicalExact(DescriptorKey key) {
        PhysicalDescriptorKey physicalKey = PhysicalDescriptorKey.from(key);
        if (physicalKey == null) {
            return;
        }
        PHYSICAL_EXACT_KEYS.computeIfPresent(physicalKey, (ignored, keys) -> {
            Set<DescriptorKey> updated = new HashSet<>(keys);
            updated.remove(key);
            return updated.isEmpty() ? null : Set.copyOf(updated);
        });
    }

    private static void removePhysicalLoose(LooseDescriptorKey key) {
        PhysicalLooseDescriptorKey physicalKey = PhysicalLooseDescriptorKey.from(key);
        if (physicalKey == null) {
            return;
        }
        PHYSICAL_LOOSE_KEYS.computeIfPresent(physicalKey, (ignored, keys) -> {
            Set<LooseDescriptorKey> updated = new HashSet<>(keys);
            updated.remove(key);
            return updated.isEmpty() ? null : Set.copyOf(updated);
        });
    }

    /**
     * Holds one start's settings, the index keys it registered under, and its own
     * single-post-process claims.
     */
    private static final class PlacementDescriptor {
        /**
         * Weak, because the strong indexes keep the descriptor alive. A strong link would keep the
         * start alive too, and neither the weak map nor the queue would ever release it.
         */
        private final WeakReference<StructureStart> owner;
        private final ResourceLocation structureId;
        private final ChunkPos sourceChunk;
        private final ResourceKey<Level> dimension;
        private final int authorityAnchorY;
        private final Integer terrainHeightReanchorY;
        private final Integer columnFillMaxDepth;
        private final boolean yLockEnabled;
        /**
         * Guarded by this descriptor's monitor through claim and release.
         */
        private final SinglePostProcessClaimRegistry singlePostProcessClaims = new SinglePostProcessClaimRegistry();
        /**
         * Not final because the keys are built from the descriptor after it is constructed. Stays
         * null when the start had no chunk position or bounds.
         */
        private DescriptorKey exactKey;
        private LooseDescriptorKey looseKey;

        private PlacementDescriptor(StructureStart owner, ResourceLocation structureId, ChunkPos sourceChunk,
                                    ResourceKey<Level> dimension, int authorityAnchorY, Integer terrainHeightReanchorY,
                                    Integer columnFillMaxDepth, boolean yLockEnabled) {
            // The reference carries a link back to this descriptor, so a queue poll knows which
            // indexes to drop.
            this.owner = new OwnerReference(owner, this);
            this.structureId = structureId;
            this.sourceChunk = sourceChunk;
            this.dimension = dimension;
            this.authorityAnchorY = authorityAnchorY;
            this.terrainHeightReanchorY = terrainHeightReanchorY;
            this.columnFillMaxDepth = columnFillMaxDepth;
            this.yLockEnabled = yLockEnabled;
        }

        private ResourceLocation structureId() { return structureId; }
        private ChunkPos sourceChunk() { return sourceChunk; }
        private ResourceKey<Level> dimension() { return dimension; }
        private int authorityAnchorY() { return authorityAnchorY; }
        private Integer terrainHeightReanchorY() { return terrainHeightReanchorY; }
        private Integer columnFillMaxDepth() { return columnFillMaxDepth; }
        private boolean yLockEnabled() { return yLockEnabled; }

        private boolean ownerAlive() {
            return owner.get() != null;
        }

        /**
         * Uses the same adapter test as PlaceInChunkClaim, so the loose index and Y-free claim
         * keys apply to the same structures.
         */
        private boolean usesLooseDescriptorKey() {
            return StructurePlacementAdapterRegistry.adapterFor(structureId).requiresPreCommitTerrainHeightAnchor();
        }

        private synchronized boolean claim(Object claimKey) {
            return singlePostProcessClaims.claim(claimKey);
        }

        private synchronized void release(Object claimKey) {
            singlePostProcessClaims.release(claimKey);
        }
    }

    /** Weak owner link that is queued, with its descriptor, once the StructureStart is collected. */
    private static final class OwnerReference extends WeakReference<StructureStart> {
        /**
         * A strong back-link, read only after the start is collected.
         */
        private final PlacementDescriptor descriptor;

        private OwnerReference(StructureStart owner, PlacementDescriptor descriptor) {
            // Registering with the shared queue is what makes the collected reference show up in
            // registerStart's pruning loop.
            super(owner, COLLECTED_OWNERS);
            this.descriptor = descriptor;
        }
    }

    /**
     * Each key is remembered with its claim time. Entries expire after ten minutes, and the oldest
     * are dropped beyond 20,000. Eviction runs only inside claim, so expired entries stay until
     * the next claim.
     */
    private static final class PlaceInChunkClaimRegistry {
        private static final long TTL_NANOS = TimeUnit.MINUTES.toNanos(10L);
        private static final int MAX_ENTRIES = 20_000;

        /**
         * Every access goes through the registry's synchronized methods, which also keeps this map
         * in step with the deque.
         */
        private final Map<PlaceInChunkClaimKey, Long> claimedAt = new ConcurrentHashMap<>();
        /**
         * Keys in claim order, oldest first. A key is added only when its claim succeeds, and
         * removed together with its map entry.
         */
        private final ArrayDeque<PlaceInChunkClaimKey> insertionOrder = new ArrayDeque<>();

        synchronized boolean claim(PlaceInChunkClaimKey key) {
            long now = System.nanoTime();
            // Expired entries are removed first, so an old key can be claimed again. For example,
            // a key claimed eleven minutes ago is evicted, and putIfAbsent then succeeds.
            evictExpired(now);
            Long previous = this.claimedAt.putIfAbsent(key, now);
            if (previous != null) {
                return false;
            }
            this.insertionOrder.addLast(key);
            // With 20,000 entries, a new claim brings the count to 20,001, and the single oldest
            // key is dropped.
            evictBySize();
            return true;
        }

        synchronized void clear() {
            this.claimedAt.clear();
            this.insertionOrder.clear();
        }

        /**
         * The deque entry goes with the map entry, so a key claimed again later is queued only at
         * its new claim time.
         */
        synchronized void release(PlaceInChunkClaimKey key) {
            this.claimedAt.remove(key);
            // A linear scan of the deque.
            this.insertionOrder.remove(key);
        }

        /**
         * Claim times never decrease along the deque, so the first live entry that has not expired
         * ends the sweep.
         */
        private void evictExpired(long now) {
            while (!this.insertionOrder.isEmpty()) {
                PlaceInChunkClaimKey key = this.insertionOrder.peekFirst();
                Long claimed = this.claimedAt.get(key);
                // A deque entry with no timestamp in the map is stale and is just dropped.
                if (claimed == null) {
                    this.insertionOrder.removeFirst();
                    continue;
                }
                // Comparing the difference of nanoTime values keeps this correct if the counter
                // wraps. An entry exactly TTL old is kept.
                if (now - claimed <= TTL_NANOS) {
                    break;
                }
                this.insertionOrder.removeFirst();
                // Removes the entry only if its timestamp still matches the one read above.
                this.claimedAt.remove(key, claimed);
            }
        }

        private void evictBySize() {
            // The deque check stops the loop if the map and deque ever disagree in size.
            while (this.claimedAt.size() > MAX_ENTRIES && !this.insertionOrder.isEmpty()) {
                PlaceInChunkClaimKey key = this.insertionOrder.removeFirst();
                this.claimedAt.remove(key);
            }
        }
    }

    /**
     * The result of one place-in-chunk claim. Closing it releases the claim, so a failed placement
     * does not block a retry. release is idempotent and does nothing for untracked or duplicate
     * tokens.
     */
    public static final class PlaceInChunkClaimToken implements AutoCloseable {
        /**
         * Shared and reports claimed, so callers go ahead. release does nothing for it because its
         * key is null.
         */
        private static final PlaceInChunkClaimToken UNTRACKED = new PlaceInChunkClaimToken(null, true, false);

        private final PlaceInChunkClaimKey key;
        private final boolean claimed;
        private final boolean duplicate;
        private boolean released;

        private PlaceInChunkClaimToken(PlaceInChunkClaimKey key, boolean claimed, boolean duplicate) {
            this.key = key;
            this.claimed = claimed;
            this.duplicate = duplicate;
        }

        private static PlaceInChunkClaimToken untracked() {
            return UNTRACKED;
        }

        private static PlaceInChunkClaimToken claimed(PlaceInChunkClaimKey key) {
            return new PlaceInChunkClaimToken(key, true, false);
        }

        /**
         * A duplicate token still carries the key for its summary. Releasing it does nothing, so
         * the winning caller keeps its claim.
         */
        private static PlaceInChunkClaimToken duplicate(PlaceInChunkClaimKey key) {
            return new PlaceInChunkClaimToken(key, false, true);
        }

        public boolean claimed() {
            return this.claimed;
        }

        public boolean duplicate() {
            return this.duplicate;
        }

        /**
         * Reports "untracked" when there is no key.
         */
        public String keySummary() {
            return this.key == null ? "untracked" : this.key.toSummary();
        }

        /**
         * Returns early for an untracked token, a duplicate, or a token already released.
         */
        public void release() {
            if (this.key == null || !this.claimed || this.released) {
                return;
            }
            PLACE_IN_CHUNK_CLAIMS.release(this.key);
            this.released = true;
        }

        @Override
        public void close() {
            this.release();
        }
    }

    /**
     * canonicalStartChunkSummary is the start chunk actually used in the key. For terrain-anchored
     * structures it can differ from the raw one.
     */
    public record PlaceInChunkClaimPreview(ResourceLocation structureId, boolean descriptorBacked,
                                           String rawStartChunkSummary, String canonicalStartChunkSummary,
                                           String keySummary) {
        /**
         * A null id is what makes tracked() return false.
         */
        private static PlaceInChunkClaimPreview untracked() {
            return new PlaceInChunkClaimPreview(null, false, "untracked", "untracked", "untracked");
        }

        public boolean tracked() {
            return this.structureId != null;
        }
    }

    /**
     * The same fields as DescriptorKey, without minY and maxY.
     */
    private record LooseDescriptorKey(
            ResourceLocation structureId,
            ResourceKey<Level> dimension,
            int sourceChunkX,
            int sourceChunkZ,
            Structure structure,
            int chunkX,
            int chunkZ,
            int minX,
            int minZ,
            int maxX,
            int maxZ
    ) {
        /**
         * Null when the start has no chunk position or no bounding box.
         */
        private static LooseDescriptorKey from(StructureStart start, PlacementDescriptor descriptor) {
            if (start == null || descriptor == null || start.getChunkPos() == null || start.getBoundingBox() == null) {
                return null;
            }

            ChunkPos chunkPos = start.getChunkPos();
            BoundingBox bounds = start.getBoundingBox();
            return new LooseDescriptorKey(
                    descriptor.structureId(),
                    descriptor.dimension(),
                    descriptor.sourceChunk().x,
                    descriptor.sourceChunk().z,
                    start.getStructure(),
                    chunkPos.x,
                    chunkPos.z,
                    bounds.minX(),
                    bounds.minZ(),
                    bounds.maxX(),
                    bounds.maxZ());
        }
    }

    /**
     * The shape of a start: structure, chunk and horizontal bounds only.
     */
    private record PhysicalLooseDescriptorKey(
            Structure structure,
            int chunkX,
            int chunkZ,
            int minX,
            int minZ,
            int maxX,
            int maxZ) {
        private static PhysicalLooseDescriptorKey from(StructureStart start) {
            if (start == null || start.getChunkPos() == null || start.getBoundingBox() == null) {
                return null;
            }

            ChunkPos chunkPos = start.getChunkPos();
            BoundingBox bounds = start.getBoundingBox();
            return new PhysicalLooseDescriptorKey(
                    start.getStructure(),
                    chunkPos.x,
                    chunkPos.z,
                    bounds.minX(),
                    bounds.minZ(),
                    bounds.maxX(),
                    bounds.maxZ());
        }

        /**
         * Derives the same fields the start gave at registration, so removal reaches the set the
         * key was added to.
         */
        private static PhysicalLooseDescriptorKey from(LooseDescriptorKey key) {
            return key == null ? null : new PhysicalLooseDescriptorKey(
                    key.structure(),
                    key.chunkX(),
                    key.chunkZ(),
                    key.minX(),
                    key.minZ(),
                    key.maxX(),
                    key.maxZ());
        }
    }

    /**
     * The full-bounds shape that the exact index groups keys under.
     */
    private record PhysicalDescriptorKey(
            Structure structure,
            int chunkX,
            int chunkZ,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) {
        private static PhysicalDescriptorKey from(StructureStart start) {
            if (start == null || start.getChunkPos() == null || start.getBoundingBox() == null) {
                return null;
            }

            ChunkPos chunkPos = start.getChunkPos();
            BoundingBox bounds = start.getBoundingBox();
            return new PhysicalDescriptorKey(
                    start.getStructure(),
                    chunkPos.x,
                    chunkPos.z,
                    bounds.minX(),
                    bounds.minY(),
                    bounds.minZ(),
                    bounds.maxX(),
                    bounds.maxY(),
                    bounds.maxZ());
        }

        /**
         * Matches PhysicalDescriptorKey.from(start) for the start the key came from, which
         * removePhysicalExact relies on.
         */
        private static PhysicalDescriptorKey from(DescriptorKey key) {
            return key == null ? null : new PhysicalDescriptorKey(
                    key.structure(),
                    key.chunkX(),
                    key.chunkZ(),
                    key.minX(),
                    key.minY(),
                    key.minZ(),
                    key.maxX(),
                    key.maxY(),
                    key.maxZ());
        }
    }

    /**
     * Always returned by activateFor, so it can go in a try-with-resources whether or not a
     * descriptor was found.
     */
    public static final class Scope implements AutoCloseable {
        private final boolean active;

        private Scope(boolean active) {
            this.active = active;
        }

        private static Scope active() {
            return new Scope(true);
        }

        private static Scope noop() {
            return new Scope(false);
        }

        @Override
        public void close() {
            // A no-op scope never touches the thread-local, so closing it leaves a context set
            // elsewhere in place.
            if (this.active) {
                ACTIVE.remove();
            }
        }
    }

    /**
     * Equal only when the id, dimension, source chunk, structure, start chunk and all six bounds
     * match.
     */
    private record DescriptorKey(
            ResourceLocation structureId,
            ResourceKey<Level> dimension,
            int sourceChunkX,
            int sourceChunkZ,
            Structure structure,
            int chunkX,
            int chunkZ,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ
    ) {
        private static DescriptorKey from(StructureStart start, PlacementDescriptor descriptor) {
            if (start == null || descriptor == null || start.getChunkPos() == null || start.getBoundingBox() == null) {
                return null;
            }

            ChunkPos chunkPos = start.getChunkPos();
            BoundingBox bounds = start.getBoundingBox();
            return new DescriptorKey(
                    descriptor.structureId(),
                    descriptor.dimension(),
                    descriptor.sourceChunk().x,
                    descriptor.sourceChunk().z,
                    start.getStructure(),
                    chunkPos.x,
                    chunkPos.z,
                    bounds.minX(),
                    bounds.minY(),
                    bounds.minZ(),
                    bounds.maxX(),
                    bounds.maxY(),
                    bounds.maxZ());
        }
    }

    /**
     * Only the key decides whether two claims collide. The source chunk, raw start chunk and real
     * Y range are kept for logs and previews.
     */
    private record PlaceInChunkClaim(
            PlaceInChunkClaimKey key,
            int sourceChunkX,
            int sourceChunkZ,
            int rawStartChunkX,
            int rawStartChunkZ,
            int minY,
            int maxY,
            boolean descriptorBacked
    ) {
        private static PlaceInChunkClaim from(PlacementDescriptor descriptor, StructureStart start, ChunkPos finalChunk,
                                              ResourceLocation fallbackStructureId,
                                              ResourceKey<Level> fallbackDimension) {
            // Null when the start or the final chunk is missing, or the start has no chunk
            // position or bounds.
            if (start == null || finalChunk == null || start.getChunkPos() == null || start.getBoundingBox() == null) {
                return null;
            }

            // A descriptor's id takes precedence over the fallback id.
            ResourceLocation structureId = descriptor == null ? fallbackStructureId : descriptor.structureId();
            if (structureId == null) {
                return null;
            }

            ResourceKey<Level> dimension = descriptor == null ? fallbackDimension : descriptor.dimension();
            if (dimension == null) {
                // With no descriptor and no fallback dimension, the key uses the overworld.
                dimension = Level.OVERWORLD;
            }

            ChunkPos rawStartChunk = start.getChunkPos();
            // With no descriptor, the source chunk is taken to be the start's own chunk.
            ChunkPos sourceChunk = descriptor == null ? rawStartChunk : descriptor.sourceChunk();
            BoundingBox bounds = start.getBoundingBox();
            // Terrain-anchored structures may shift vertically, so their key ignores Y and uses the bounds' chunk.
            boolean looseVerticalIdentity = StructurePlacementAdapterRegistry.adapterFor(structureId)
                    .requiresPreCommitTerrainHeightAnchor();
            // Bounds with minX -5 and minZ 40 give key chunk [-1, 2], whatever chunk the start
            // reports.
            ChunkPos keyStartChunk = looseVerticalIdentity ? canonicalPhysicalStartChunk(bounds) : rawStartChunk;
            // The full int range stands in for Y, so every vertical placement of the same shape
            // gets one key.
            int keyMinY = looseVerticalIdentity ? Integer.MIN_VALUE : bounds.minY();
            int keyMaxY = looseVerticalIdentity ? Integer.MAX_VALUE : bounds.maxY();
            return new PlaceInChunkClaim(
                    new PlaceInChunkClaimKey(
                            structureId,
                            dimension,
                            finalChunk.x,
                            finalChunk.z,
                            keyStartChunk.x,
                            keyStartChunk.z,
                            bounds.minX(),
                            keyMinY,
                            bounds.minZ(),
                            bounds.maxX(),
                            keyMaxY,
                            bounds.maxZ()),
                    sourceChunk.x,
                    sourceChunk.z,
                    rawStartChunk.x,
                    rawStartChunk.z,
                    bounds.minY(),
                    bounds.maxY(),
                    descriptor != null);
        }

        /**
         * floorDiv rounds toward negative infinity, so -5 maps to chunk -1; plain division would
         * give 0.
         */
        private static ChunkPos canonicalPhysicalStartChunk(BoundingBox bounds) {
            return new ChunkPos(Math.floorDiv(bounds.minX(), 16), Math.floorDiv(bounds.minZ(), 16));
        }

        private String rawStartChunkSummary() {
            return "[" + rawStartChunkX + "," + rawStartChunkZ + "]";
        }

        private String keyStartChunkSummary() {
            // Reads from the key, so it shows the canonical chunk when Y-free identity applies.
            return "[" + key.startChunkX() + "," + key.startChunkZ() + "]";
        }
    }

    /**
     * Equality covers all fields, so the same start processed for two different final chunks
     * claims twice.
     */
    private record PlaceInChunkClaimKey(
            ResourceLocation structureId,
            ResourceKey<Level> dimension,
            int finalChunkX,
            int finalChunkZ,
            int startChunkX,
            int startChunkZ,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ
    ) {
        /**
         * The dimension is never null here, because PlaceInChunkClaim.from defaults it to the
         * overworld.
         */
        private String toSummary() {
            return "id=" + structureId
                    + ",dimension=" + dimension.location()
                    + ",finalChunk=[" + finalChunkX + "," + finalChunkZ + "]"
                    + ",startChunk=[" + startChunkX + "," + startChunkZ + "]"
                    + ",bounds=[" + minX + "," + minY + "," + minZ
                    + " -> " + maxX + "," + maxY + "," + maxZ + "]";
        }
    }
}
