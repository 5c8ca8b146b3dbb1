// Stand-in for net.minecraft.world.level.StructureManager (Minecraft 1.21.1): reads and writes the structure starts and
// references that chunks hold, and follows a chunk's references to the starts they point at.
package net.minecraft.world.level;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.StructureAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import java.util.ArrayList;
import java.util.List;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    public StructureStart getStartForStructure(SectionPos pos, Structure structure, StructureAccess chunk) {
        return chunk.getStartForStructure(structure);
    }

    public void setStartForStructure(SectionPos pos, Structure structure, StructureStart start, StructureAccess chunk) {
        chunk.setStartForStructure(structure, start);
    }

    public void addReferenceForStructure(SectionPos pos, Structure structure, long reference, StructureAccess chunk) {
        chunk.addReferenceForStructure(structure, reference);
    }

    /** The valid starts that the chunk at this position references, read from the chunks that hold them. */
    public List<StructureStart> startsForStructure(ChunkPos chunkPos) {
        List<StructureStart> starts = new ArrayList<>();
        ChunkAccess chunk = level.getChunk(chunkPos.x, chunkPos.z, ChunkStatus.STRUCTURE_REFERENCES);
        chunk.getAllReferences().forEach((structure, references) -> {
            for (long reference : references) {
                StructureStart start = level.getChunk((int) reference, (int) (reference >>> 32), ChunkStatus.STRUCTURE_STARTS)
                        .getStartForStructure(structure);
                if (start != null && start.isValid()) {
                    starts.add(start);
                }
            }
        });
        return starts;
    }
}
