// Stand-in for net.minecraft.world.level.levelgen.structure.StructurePiece (Minecraft 1.21.1): one part of a structure,
// held in a live, movable bounding box, that places its blocks chunk by chunk.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.block.state.BlockState;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    /**
     * Only a box here; Minecraft's piece constructor also takes a piece type and a generation
     * depth.
     */
    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** The piece's own box (not a copy): moving it moves the piece. */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** Places the part of this piece that lies inside {@code chunkBox}. */
    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                     RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot);

    /** Fills the piece's box inside {@code chunkBox}: {@code wall} on its faces, {@code inside} within. */
    protected void placeShell(WorldGenLevel level, BoundingBox chunkBox, BlockState wall, BlockState inside) {
        BoundingBox box = boundingBox;
        for (int x = Math.max(box.minX(), chunkBox.minX()); x <= Math.min(box.maxX(), chunkBox.maxX()); x++) {
            for (int y = Math.max(box.minY(), chunkBox.minY()); y <= Math.min(box.maxY(), chunkBox.maxY()); y++) {
                for (int z = Math.max(box.minZ(), chunkBox.minZ()); z <= Math.min(box.maxZ(), chunkBox.maxZ()); z++) {
                    boolean face = x == box.minX() || x == box.maxX() || y == box.minY() || y == box.maxY()
                            || z == box.minZ() || z == box.maxZ();
                    level.setBlock(new BlockPos(x, y, z), face ? wall : inside, 2);
                }
            }
        }
    }
}
