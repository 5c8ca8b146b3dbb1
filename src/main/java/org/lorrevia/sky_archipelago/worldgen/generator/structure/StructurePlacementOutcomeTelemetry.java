/*
 * Counts accepted and rejected structure placement outcomes per structure id and category while
 * structure debugging is enabled. It keeps per-reason rejection counts and the latest outcome of
 * each kind. After each recorded outcome it logs a summary whenever that key's total number of
 * attempts reaches a multiple of the summary interval. All state is held in static concurrent maps
 * and adders, so recording can happen from many threads at once.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class StructurePlacementOutcomeTelemetry {
    /**
     * For example, 30 accepted plus 2 rejected makes 32 attempts, so that call logs a summary, and
     * the next one comes at 64.
     */
    private static final long SUMMARY_INTERVAL = 32L;
    private static final Map<Key, Counters> COUNTERS = new ConcurrentHashMap<>();

    private StructurePlacementOutcomeTelemetry() {
    }

    public static void recordAccepted(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos sourceChunk,
            ChunkPos finalChunk,
            String phase,
            String details
    ) {
        if (!SkyIslandServerConfig.structureDebugEnabled()) {
            return;
        }
        Counters counters = counters(structureId, category);
        counters.accepted.increment();
        // Only the most recent accepted outcome is kept. Each new one overwrites the last, as does
        // the rejected slot below.
        counters.lastAccepted.set(new Outcome(sourceChunk, finalChunk, normalize(phase), trim(details)));
        maybeLogSummary(structureId, category, counters);
    }

    public static void recordRejected(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            ChunkPos sourceChunk,
            ChunkPos finalChunk,
            String reason,
            String details
    ) {
        if (!SkyIslandServerConfig.structureDebugEnabled()) {
            return;
        }
        Counters counters = counters(structureId, category);
        String normalizedReason = normalize(reason);
        counters.rejected.increment();
        // Blank or null reasons are grouped under "unknown" before counting, so they share one
        // bucket.
        counters.rejectionsByReason.computeIfAbsent(normalizedReason, ignored -> new LongAdder()).increment();
        counters.lastRejected.set(new Outcome(sourceChunk, finalChunk, normalizedReason, trim(details)));
        maybeLogSummary(structureId, category, counters);
    }

    private static Counters counters(ResourceLocation structureId, StructurePlacementCategory category) {
        // Null ids and categories map to placeholder strings, so calls with missing data still
        // count under one shared key.
        return COUNTERS.computeIfAbsent(
                new Key(structureId == null ? "unknown" : structureId.toString(), category == null ? "UNKNOWN" : category.name()),
                ignored -> new Counters()
        );
    }

    private static void maybeLogSummary(ResourceLocation structureId, StructurePlacementCategory category, Counters counters) {
        long attempts = counters.attempts();
        // The attempt total is read from the live sums, so the call that brings the total to a
        // multiple of the interval is the one that logs.
        if (attempts == 0L || attempts % SUMMARY_INTERVAL != 0L) {
            return;
        }
        SkyArchipelago.LOGGER.info(
                "STRUCTURE_ACCEPTANCE_SUMMARY id={} category={} attempts={} accepted={} rejected={} rejections={} lastAccepted={} lastRejected={}",
                structureId,
                category,
                attempts,
                counters.accepted.sum(),
                counters.rejected.sum(),
                formatReasons(counters.rejectionsByReason),
                counters.lastAccepted.get(),
                counters.lastRejected.get()
        );
    }

    /**
     * Produces text like {reason_a=3,reason_b=1}, in whatever order the concurrent map iterates.
     */
    private static String formatReasons(Map<String, LongAdder> reasons) {
        if (reasons.isEmpty()) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, LongAdder> entry : reasons.entrySet()) {
            if (!first) {
                builder.append(',');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue().sum());
            first = false;
        }
        return builder.append('}').toString();
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    /**
     * Caps details at 180 characters. For example, a 200-character detail keeps its first 180
     * characters followed by "...".
     */
    private static String trim(String value) {
        if (value == null) {
            return "";
        }
        return value.length() <= 180 ? value : value.substring(0, 180) + "...";
    }

    private record Key(String structureId, String category) {
    }

    private static final class Counters {
        private final LongAdder accepted = new LongAdder();
        private final LongAdder rejected = new LongAdder();
        private final Map<String, LongAdder> rejectionsByReason = new ConcurrentHashMap<>();
        private final AtomicReference<Outcome> lastAccepted = new AtomicReference<>();
        private final AtomicReference<Outcome> lastRejected = new AtomicReference<>();

        /**
         * The sum of both adders; no separate attempts counter is kept.
         */
        private long attempts() {
            return accepted.sum() + rejected.sum();
        }
    }

    private record Outcome(ChunkPos sourceChunk, ChunkPos finalChunk, String reason, String details) {
        @Override
        public String toString() {
            return "sourceChunk=" + formatChunk(sourceChunk)
                    + ",finalChunk=" + formatChunk(finalChunk)
                    + ",reason=" + reason
                    + ",details=" + details;
        }

        /**
         * Prints "none" for a missing chunk, otherwise [x,z] in chunk coordinates.
         */
        private static String formatChunk(ChunkPos chunkPos) {
            return chunkPos == null ? "none" : "[" + chunkPos.x + "," + chunkPos.z + "]";
        }
    }
}
