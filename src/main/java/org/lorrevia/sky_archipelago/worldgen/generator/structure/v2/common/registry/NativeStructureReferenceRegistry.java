package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementRequest;

/**
 * Structure references for starts that are stored in their source chunk but may cover chunks
 * vanilla's reference scan does not reach. A commit registers every chunk the start's box touches;
 * the chunk generator takes each chunk's pending references in its references step, and a start
 * is ready once all its touched chunks hold their reference.
 */
public final class NativeStructureReferenceRegistry {
    /**
     * Never removed from. A repeat commit of the same start replaces the registration that isReady
     * reads.
     */
    private static final Map<StartKey, Registration> REGISTRATIONS = new ConcurrentHashMap<>();
    /**
     * A chunk's list is removed whole when its references are taken.
     */
    private static final Map<ChunkKey, List<Registration>> PENDING_BY_CHUNK = new ConcurrentHashMap<>();

    private NativeStructureReferenceRegistry() {
    }

    /**
     * Registers the chunks the bounds touch against the start stored in request.sourceChunk().
     * canonicalChunk is the chunk the start was generated at; it only goes into the debug log.
     */
    public static void registerTouchedChunks(
            PlacementRequest request,
            StructureStart start,
            BoundingBox bounds,
            ChunkPos canonicalChunk,
            String context
    ) {
        ChunkPos referenceStartChunk = request.sourceChunk();
        List<ChunkPos> touched = new ArrayList<>();
        // The ranges are inclusive and the shift floors. A box from x -5 to 20 touches chunks -1,
        // 0 and 1.
        for (int chunkX = bounds.minX() >> 4; chunkX <= bounds.maxX() >> 4; chunkX++) {
            for (int chunkZ = bounds.minZ() >> 4; chunkZ <= bounds.maxZ() >> 4; chunkZ++) {
                touched.add(new ChunkPos(chunkX, chunkZ));
            }
        }
        // remaining counts down from the touched-chunk count, and it reaches 0 once every touched
        // chunk has taken its reference.
        Registration registration = new Registration(request.structure(), referenceStartChunk, touched.size());
        StartKey key = new StartKey(request.structureId(), referenceStartChunk, request.dimension());
        // Chunk lists already pending from an earlier commit keep the earlier Registration object.
        REGISTRATIONS.put(key, registration);
        for (ChunkPos chunk : touched) {
            // One atomic step per chunk, so a concurrent takeReferences never loses an entry.
            PENDING_BY_CHUNK.compute(new ChunkKey(request.dimension(), chunk), (ignored, pending) -> {
                // The list is only changed inside compute and only handed out after remove, so no
                // other thread touches it while it grows.
                List<Registration> list = pending == null ? new ArrayList<>() : pending;
                list.add(registration);
                return list;
            });
        }
        if (SkyIslandServerConfig.structureDebugEnabled()) {
            SkyArchipelago.LOGGER.info("native_references context={} structure={} start={} holder={} generatedAt={} chunks={}",
                    context, request.structureId(), start == null ? null : start.getChunkPos(), referenceStartChunk,
                    canonicalChunk, touched.size());
        }
    }

    /**
     * Hands over, once, the references chunk must hold: for each, the structure and the chunk its
     * start is stored in. Called by the chunk generator's references step.
     */
    public static List<PendingReference> takeReferences(ResourceKey<Level> dimension, ChunkPos chunk) {
        // remove makes the hand-over one-shot. A second call for the same chunk gets an empty list
        // unless a new commit came in between.
        List<Registration> pending = PENDING_BY_CHUNK.remove(new ChunkKey(dimension, chunk));
        if (pending == null) {
            return List.of();
        }
        List<PendingReference> references = new ArrayList<>(pending.size());
        for (Registration registration : pending) {
            references.add(new PendingReference(registration.structure, registration.referenceStartChunk));
            // decrementAndGet returns 0 exactly once per registration, so each start is reported
            // ready only once.
            if (registration.remaining.decrementAndGet() == 0) {
                StructureBenchmarkRecorder.nativeReferenceReady(1, registration.touchedChunks);
            }
        }
        return references;
    }

    public static boolean isReady(ResourceLocation structureId, ChunkPos sourceChunk, ResourceKey<Level> dimension) {
        Registration registration = REGISTRATIONS.get(new StartKey(structureId, sourceChunk, dimension));
        // A start that was never registered is not ready.
        return registration != null && registration.remaining.get() <= 0;
    }

    public record PendingReference(Structure structure, ChunkPos referenceStartChunk) {
    }

    private record StartKey(ResourceLocation structureId, ChunkPos sourceChunk, ResourceKey<Level> dimension) {
    }

    private record ChunkKey(ResourceKey<Level> dimension, ChunkPos chunk) {
    }

    private static final class Registration {
        private final Structure structure;
        private final ChunkPos referenceStartChunk;
        private final int touchedChunks;
        private final AtomicInteger remaining;

        private Registration(Structure structure, ChunkPos referenceStartChunk, int touchedChunks) {
            this.structure = structure;
            this.referenceStartChunk = referenceStartChunk;
            this.touchedChunks = touchedChunks;
            this.remaining = new AtomicInteger(touchedChunks);
        }
    }
}
