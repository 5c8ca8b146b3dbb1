// Stand-in for net.minecraft.world.level.chunk.status.ChunkStatus (Minecraft 1.21.1): the generation steps of a chunk, in
// the game's order; a chunk at FULL is loaded.
package net.minecraft.world.level.chunk.status;

/**
 * The game adds carvers, light and spawn steps.
 */
public enum ChunkStatus {
    EMPTY,
    STRUCTURE_STARTS,
    STRUCTURE_REFERENCES,
    BIOMES,
    NOISE,
    SURFACE,
    FEATURES,
    FULL;

    public boolean isOrAfter(ChunkStatus other) {
        return ordinal() >= other.ordinal();
    }

    /** The step after this one; FULL is the last. */
    public ChunkStatus next() {
        return this == FULL ? FULL : values()[ordinal() + 1];
    }
}
