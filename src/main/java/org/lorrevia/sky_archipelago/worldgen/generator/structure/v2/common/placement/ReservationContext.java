/*
 * Identifies a reservation request by level seed, structure id, source chunk and dimension.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record ReservationContext(
    long levelSeed,
    ResourceLocation structureId,
    ChunkPos sourceChunkPos,
    ResourceKey<Level> dimension
) {
    /**
     * The three-argument form sets the dimension to the overworld.
     */
    public ReservationContext(long levelSeed, ResourceLocation structureId, ChunkPos sourceChunkPos) {
        this(levelSeed, structureId, sourceChunkPos, Level.OVERWORLD);
    }
}
