// Stand-in for net.minecraft.world.level.chunk.StructureAccess (Minecraft 1.21.1): the structure starts a chunk holds and the
// references it keeps to starts (in chunks nearby) whose pieces reach into it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public interface StructureAccess {
    /** The start of this structure held by the chunk, or null. */
    StructureStart getStartForStructure(Structure structure);

    void setStartForStructure(Structure structure, StructureStart start);

    /** Records that the start of this structure in the chunk at chunkPosLong reaches into this chunk. */
    void addReferenceForStructure(Structure structure, long chunkPosLong);
}
