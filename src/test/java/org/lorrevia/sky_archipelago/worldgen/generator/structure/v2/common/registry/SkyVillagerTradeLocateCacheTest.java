/*
 * Checks how SkyVillagerTradeLocateCache answers explorer-map locate requests in a Sky-generator
 * level. A helper commits a swamp hut the way the placement pass does: it records the accepted
 * placement and registers every chunk its box touches. Another helper then takes the pending
 * references for those chunks. resolve is expected to return HIT with the nearest position once
 * every reference is taken, MISS_NOT_READY while any is pending, MISS_NO_MATCH when nothing lies
 * in range, and DELEGATE for a tag outside the covered categories.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.SkyVillagerTradeLocateCache.Decision.DELEGATE;
import static org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.SkyVillagerTradeLocateCache.Decision.HIT;
import static org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.SkyVillagerTradeLocateCache.Decision.MISS_NOT_READY;
import static org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.SkyVillagerTradeLocateCache.Decision.MISS_NO_MATCH;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.junit.jupiter.api.Test;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementRequest;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.AcceptedStructurePlacement;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/** Each test asks in a dimension of its own, since the registries are process-wide. */
class SkyVillagerTradeLocateCacheTest {
    /**
     * Built once from vanilla data and shared by every level this class creates.
     */
    private static final RegistryAccess.Frozen REGISTRIES = VanillaRegistries.createRegistryAccess();
    private static final ResourceLocation SWAMP_HUT = ResourceLocation.withDefaultNamespace("swamp_hut");
    /**
     * Passed as the search radius; per the hit test, it is counted in chunks, not blocks.
     */
    private static final int EXPLORER_MAP_RADIUS = 50;

    /** A level of the Sky generator (swamp huts are SURFACE_SKY there, so covered). */
    private static ServerLevel level(String dimension) {
        // Uses the overworld multi-noise biome source and the overworld noise settings, so the
        // level is an ordinary overworld apart from its generator.
        SkyIslandChunkGenerator generator = new SkyIslandChunkGenerator(MultiNoiseBiomeSource.overworld(REGISTRIES.registryOrThrow(Registries.BIOME)),
                REGISTRIES.<NoiseGeneratorSettings>registryOrThrow(Registries.NOISE_SETTINGS)
                        .getHolder(NoiseGeneratorSettings.OVERWORLD).orElseThrow(), Optional.empty());
        LevelStem stem = new LevelStem(REGISTRIES.<DimensionType>registryOrThrow(Registries.DIMENSION_TYPE)
                .getHolder(DimensionType.OVERWORLD).orElseThrow(), generator);
        // There is no server, and the dimension name comes from each test so that placements in
        // the process-wide registries do not mix between tests.
        return new ServerLevel(null, ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("sky_archipelago", dimension)), stem, REGISTRIES, 42L);
    }

    /** Commits a swamp hut as the pass does: its start in this chunk, its box reaching into the next chunk east. */
    private static ChunkPos place(ServerLevel level, int chunkX, int chunkZ) {
        ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
        // The centre is the chunk's last block column in x and its middle in z, e.g. chunk (-30,
        // 5) gives x = -480 + 15 = -465 and z = 80 + 8 = 88.
        BlockPos center = new BlockPos(chunk.getMaxBlockX(), 100, chunk.getMiddleBlockZ());
        AcceptedStructurePlacementRegistry.record(new AcceptedStructurePlacement(
                SWAMP_HUT, StructurePlacementCategory.SURFACE_SKY, chunk, center, null, level.dimension()));
        PlacementRequest request = new PlacementRequest(
                SWAMP_HUT, REGISTRIES.<Structure>registryOrThrow(Registries.STRUCTURE).get(SWAMP_HUT), chunk, level.dimension());
        NativeStructureReferenceRegistry.registerTouchedChunks(request, null,
                new BoundingBox(center.getX() - 7, 90, center.getZ() - 7, center.getX() + 7, 110, center.getZ() + 7), chunk, "test");
        return chunk;
    }

    /** The references step of the start's chunk and of the one east, giving the chunks their start is stored in. */
    private static List<ChunkPos> takeReferences(ServerLevel level, ChunkPos chunk) {
        // These are the two chunks the committed box touches, so taking both completes the
        // placement.
        return List.of(chunk, new ChunkPos(chunk.x + 1, chunk.z)).stream()
                .flatMap(each -> NativeStructureReferenceRegistry.takeReferences(level.dimension(), each).stream())
                .map(NativeStructureReferenceRegistry.PendingReference::referenceStartChunk).toList();
    }

    private static SkyVillagerTradeLocateCache.LocateResult ask(ServerLevel level, TagKey<Structure> tag) {
        // The search starts at the world origin, so distances are measured from chunk 0,0.
        return SkyVillagerTradeLocateCache.resolve(level, tag, BlockPos.ZERO, EXPLORER_MAP_RADIUS, true);
    }

    @Test
    void hitIsTheNearestPlacementInTheLevelsDimension() {
        ServerLevel level = level("hit");
        ServerLevel other = level("hit_other");
        // Both lie far beyond 50 blocks: the radius counts chunks.
        takeReferences(level, place(level, 40, 0));
        takeReferences(level, place(level, -30, 5));
        // Chunk 1,1 in the other dimension is nearest of all, but it must not answer a request
        // made in this level.
        takeReferences(other, place(other, 1, 1));
        assertEquals(new SkyVillagerTradeLocateCache.LocateResult(HIT, new BlockPos(-465, 100, 88)),
                ask(level, StructureTags.ON_SWAMP_EXPLORER_MAPS));
    }

    @Test
    void coveredStructureNeverPlacedInRangeIsNoMatch() {
        ServerLevel level = level("no_match");
        assertEquals(MISS_NO_MATCH, ask(level, StructureTags.ON_SWAMP_EXPLORER_MAPS).decision());
        // Chunk z 60 lies beyond the 50-chunk radius, so even a complete placement there stays no
        // match.
        takeReferences(level, place(level, 0, 60));
        assertEquals(MISS_NO_MATCH, ask(level, StructureTags.ON_SWAMP_EXPLORER_MAPS).decision());
    }

    @Test
    void placementIsNotReadyUntilEveryTouchedChunkHoldsItsReference() {
        ServerLevel level = level("not_ready");
        ChunkPos chunk = place(level, 3, 3);
        // Nothing has been taken yet, so the placement exists but is not ready.
        assertEquals(MISS_NOT_READY, ask(level, StructureTags.ON_SWAMP_EXPLORER_MAPS).decision());
        assertEquals(List.of(chunk), NativeStructureReferenceRegistry.takeReferences(level.dimension(), chunk).stream()
                .map(NativeStructureReferenceRegistry.PendingReference::referenceStartChunk).toList());
        // The east chunk's reference is still pending, so the placement stays not ready.
        assertEquals(MISS_NOT_READY, ask(level, StructureTags.ON_SWAMP_EXPLORER_MAPS).decision());
        // The start chunk's reference was already taken, so only the east chunk yields one. It
        // still names the start chunk.
        assertEquals(List.of(chunk), takeReferences(level, chunk));
        assertEquals(HIT, ask(level, StructureTags.ON_SWAMP_EXPLORER_MAPS).decision());
    }

    @Test
    void tagOutsideTheCoveredCategoriesDelegates() {
        // Plains village maps fall outside the covered categories, so resolve hands the request on
        // instead of answering.
        assertEquals(DELEGATE, ask(level("delegate"), StructureTags.ON_PLAINS_VILLAGE_MAPS).decision());
    }
}
