/*
 * Collects per-thread statistics about biome lookups made during a bracketed span of work. begin()
 * installs a fresh capture on the current thread and returns a Scope, and record() feeds samples
 * into whatever capture is active. The Scope's close() restores the capture that was active
 * before, so scopes can nest, and calls made outside any scope are dropped.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public final class StructureBiomeQueryDiagnostics {
    private static final ThreadLocal<Capture> ACTIVE = new ThreadLocal<>();

    private StructureBiomeQueryDiagnostics() {}

    public static Scope begin() {
        Capture previous = ACTIVE.get();
        Capture capture = new Capture();
        ACTIVE.set(capture);
        return new Scope(previous, capture);
    }

    public static void record(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        Capture capture = ACTIVE.get();
        if (capture == null) {
            return;
        }
        // The inputs are quart coordinates, and shifting left by 2 multiplies by 4, so quartY 16
        // is stored as block Y 64.
        capture.record(quartX << 2, quartY << 2, quartZ << 2, biome);
    }

    public record Snapshot(int queries, int minY, int maxY, String lastBiomeId, int lastY) {
        public static final Snapshot EMPTY = new Snapshot(0, 0, 0, "", 0);
    }

    public static final class Scope implements AutoCloseable {
        private final Capture previous;
        private final Capture capture;

        private Scope(Capture previous, Capture capture) {
            this.previous = previous;
            this.capture = capture;
        }

        public Snapshot snapshot() {
            return capture.snapshot();
        }

        @Override
        public void close() {
            ACTIVE.set(previous);
        }
    }

    private static final class Capture {
        private int queries;
        /**
         * These start at the extreme values so the first record sets both; snapshot() never
         * exposes them because it returns EMPTY while queries is 0.
         */
        private int minY = Integer.MAX_VALUE;
        private int maxY = Integer.MIN_VALUE;
        private String lastBiomeId = "";
        private int lastY;

        private void record(int x, int y, int z, Holder<Biome> biome) {
            queries++;
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            lastY = y;
            // A null biome is stored as an empty id and a holder without a key as unregistered,
            // which is why callers test the id for blankness.
            lastBiomeId = biome == null
                ? ""
                : biome.unwrapKey().map(key -> key.location().toString()).orElse("unregistered");
        }

        private Snapshot snapshot() {
            return queries == 0 ? Snapshot.EMPTY : new Snapshot(queries, minY, maxY, lastBiomeId, lastY);
        }
    }
}
