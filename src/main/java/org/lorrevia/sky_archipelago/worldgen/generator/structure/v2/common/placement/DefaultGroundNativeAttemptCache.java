/*
 * Remembers, for the life of the process, which structure and target chunk pairs under a given
 * level seed have already failed native generation, so later attempts can skip them.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureGenerationAttemptService;

public final class DefaultGroundNativeAttemptCache {
    /**
     * Shared static set with concurrent access; entries are only removed by clearForTests.
     */
    private static final Set<Key> INVALID_TARGETS = ConcurrentHashMap.newKeySet();

    private DefaultGroundNativeAttemptCache() {
    }

    public static boolean isKnownInvalid(long levelSeed,
                                         ResourceLocation structureId,
                                         ChunkPos targetChunk) {
        // A null structure id or chunk is reported as not known invalid.
        return structureId != null
            && targetChunk != null
            && INVALID_TARGETS.contains(new Key(levelSeed, structureId, targetChunk.toLong()));
    }

    public static void recordInvalid(long levelSeed,
                                     ResourceLocation structureId,
                                     ChunkPos targetChunk,
                                     StructureGenerationAttemptService.NativeInvalidCause cause) {
        // Only a real cause records a target; the cause itself is not stored, so every invalid
        // cause looks the same to isKnownInvalid.
        if (structureId == null || targetChunk == null || cause == null || cause == StructureGenerationAttemptService.NativeInvalidCause.NONE) {
            return;
        }
        INVALID_TARGETS.add(new Key(levelSeed, structureId, targetChunk.toLong()));
    }

    static void clearForTests() {
        INVALID_TARGETS.clear();
    }

    /**
     * Chunks are stored as their packed long, so equal positions from different ChunkPos objects
     * match.
     */
    private record Key(long levelSeed, ResourceLocation structureId, long targetChunk) {
    }
}
