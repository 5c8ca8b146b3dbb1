// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft 1.21.1): a dimension on the server. Block access goes to
// its chunks, generated at least through their terrain and surface (as the game's generation region sees neighbours),
// so generation steps may use the level itself as their WorldGenLevel.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ServerLevel extends Level implements WorldGenLevel {
    /**
     * The game's level reads and writes blocks through FULL chunks; this stub generates chunks
     * only to SURFACE.
     */
    private static final ChunkStatus BLOCK_ACCESS_STATUS = ChunkStatus.SURFACE;
    private final DimensionType dimensionType;
    private final StructureManager structureManager;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem, RegistryAccess registryAccess, long seed) {
        super(dimension, registryAccess, seed);
        this.dimensionType = stem.type().value();
        this.structureManager = new StructureManager(this);
        this.chunkSource = new ServerChunkCache(this, stem.generator());
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    /** Whether the chunk holding this position is loaded, that is fully generated. */
    public boolean hasChunkAt(BlockPos pos) {
        return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false) != null;
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        return chunkSource.getChunk(chunkX, chunkZ, status, true);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4, BLOCK_ACCESS_STATUS).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4, BLOCK_ACCESS_STATUS).setBlockState(pos, state, false) != state;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4, BLOCK_ACCESS_STATUS).getOrCreateHeightmapUnprimed(type).getFirstAvailable(x, z);
    }

    /**
     * The centre of the nearest valid start of a structure in the tag, searching square rings of chunks around the
     * origin up to the radius (in chunks). Only chunks a placement of the structures' sets picks are looked at; their
     * structure starts are generated as needed. With skipKnown, starts already referenced (mapped) are passed over.
     * Returns null when none is found.
     */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos origin, int radius, boolean skipKnown) {
        Set<Structure> wanted = registryAccess().<Structure>registryOrThrow(Registries.STRUCTURE).getTag(tag)
                .map(set -> set.stream().map(Holder::value).collect(Collectors.toSet())).orElse(Set.of());
        List<StructurePlacement> placements = chunkSource.getGeneratorState().possibleStructureSets().stream().map(Holder::value)
                .filter(set -> set.structures().stream().anyMatch(entry -> wanted.contains(entry.structure().value())))
                .map(StructureSet::placement).toList();
        ChunkPos center = new ChunkPos(origin);
        BlockPos nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        int foundRing = -1;
        for (int ring = 0; ring <= radius && (foundRing < 0 || ring <= foundRing * 3 / 2 + 3); ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                // Inner columns of the ring only have their two edge chunks.
                for (int dz = -ring; dz <= ring; dz += Math.abs(dx) == ring ? 1 : Math.max(1, 2 * ring)) {
                    int chunkX = center.x + dx;
                    int chunkZ = center.z + dz;
                    if (placements.stream().noneMatch(placement -> placement.isStructureChunk(chunkSource.getGeneratorState(), chunkX, chunkZ))) {
                        continue;
                    }
                    // With skipKnown the game also adds a reference to the start it returns, so
                    // the next search skips it; this stub adds none.
                    for (StructureStart start : chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.STRUCTURE_STARTS, true).getAllStarts().values()) {
                        if (!wanted.contains(start.getStructure()) || !start.isValid() || skipKnown && start.getReferences() > 0) {
                            continue;
                        }
                        BlockPos pos = start.getBoundingBox().getCenter();
                        long distance = (long) (pos.getX() - origin.getX()) * (pos.getX() - origin.getX())
                                + (long) (pos.getZ() - origin.getZ()) * (pos.getZ() - origin.getZ());
                        if (distance < nearestDistance) {
                            nearest = pos;
                            nearestDistance = distance;
                            foundRing = foundRing < 0 ? ring : foundRing;
                        }
                    }
                }
            }
        }
        return nearest;
    }
}
