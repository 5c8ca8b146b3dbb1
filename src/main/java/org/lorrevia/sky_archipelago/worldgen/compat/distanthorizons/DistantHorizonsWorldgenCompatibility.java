/*
 * Detects whether the current thread is a distant-terrain world generation worker by matching its
 * name against a fixed prefix; a null name never matches.
 */
package org.lorrevia.sky_archipelago.worldgen.compat.distanthorizons;

public final class DistantHorizonsWorldgenCompatibility {
    private static final String WORLD_GEN_THREAD_PREFIX = "DH-World Gen Thread[";

    private DistantHorizonsWorldgenCompatibility() {
    }

    public static boolean isDistantWorldGeneration() {
        return isDistantWorldGenerationThreadName(Thread.currentThread().getName());
    }

    static boolean isDistantWorldGenerationThreadName(String threadName) {
        return threadName != null && threadName.startsWith(WORLD_GEN_THREAD_PREFIX);
    }
}
