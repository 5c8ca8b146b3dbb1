// Stand-in for net.minecraft.core.SectionPos (Minecraft 1.21.1): a 16x16x16 section position.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class SectionPos extends Vec3i {
    SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.x, sectionY, chunk.z);
    }

    public static SectionPos bottomOf(ChunkAccess chunk) {
        return of(chunk.getPos(), chunk.getMinBuildHeight() >> 4);
    }
}
