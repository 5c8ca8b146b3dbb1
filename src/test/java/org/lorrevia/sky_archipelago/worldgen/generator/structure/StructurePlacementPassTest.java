/*
 * Checks the structure placement pass of the sky-island generator against vanilla registries. A
 * World builds a generator from the config's generator settings, re-encoded to JSON so the ocean
 * switch and surface-sky search radius can change. It also builds a structure state over every
 * vanilla structure set and an IslandField for the same seed. Helpers run either the whole
 * pipeline with a strategy that records and rejects every structure routed to it, or one
 * legacy-core attempt for a single selection entry. Tests cover category routing, repeatable
 * weighted picks, skipping water structures, detached starts, anchored starts with overlap
 * fallback, search-radius eligibility and a full structure-starts step on a server level.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonObject;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.IglooStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import org.junit.jupiter.api.Test;

import org.lorrevia.sky_archipelago.config.SkyIslandConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandGeneratorSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementDecision;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureGenerationAttemptService;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchorCandidates;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.ReservedPlacement;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructureOverlapGuard;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementPostProcessContextManager;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.AcceptedStructurePlacementRegistry;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.IslandAwareStructureAnchorCache;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.NativeStructureReferenceRegistry;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementPolicy;

class StructurePlacementPassTest {
    /**
     * All tests share this one set of vanilla registries.
     */
    private static final RegistryAccess.Frozen REGISTRIES = VanillaRegistries.createRegistryAccess();
    /**
     * Each ProtoChunk here uses minimum Y -64 and 384 levels, so the top Y is 319.
     */
    private static final LevelHeightAccessor HEIGHT = LevelHeightAccessor.create(-64, 384);
    /**
     * Id for a structure that is not in the vanilla registry, used where a test builds its own
     * structure holder.
     */
    private static final ResourceLocation ANCHORED = ResourceLocation.fromNamespaceAndPath("test", "anchored");

    /**
     * Generator, structure state and field all come from one seed, so they agree on the island
     * layout.
     */
    private record World(SkyIslandChunkGenerator generator, ChunkGeneratorStructureState state, IslandField field, long seed) {
    }

    private static World world(long seed, boolean ocean) {
        // Keeps the config's own surface-sky search radius, so only the ocean switch changes.
        return world(seed, ocean, SkyIslandConfig.generatorSettings().surfaceSky().searchRadiusChunks());
    }

    /** The config's settings with the ocean on or off and the surface-sky search radius, bound to the seed with every structure set. */
    private static World world(long seed, boolean ocean, int surfaceSkySearchRadiusChunks) {
        // Fields are changed by a codec round trip: encode to a JsonObject, set ocean_enabled and
        // search_radius_chunks, then decode back. A decode error throws at getOrThrow.
        JsonObject json = SkyIslandGeneratorSettings.CODEC.encode(SkyIslandConfig.generatorSettings()).getOrThrow().getAsJsonObject();
        json.getAsJsonObject("terrain").getAsJsonObject("ocean").addProperty("ocean_enabled", ocean);
        json.getAsJsonObject("surface_sky").addProperty("search_radius_chunks", surfaceSkySearchRadiusChunks);
        SkyIslandChunkGenerator generator = new SkyIslandChunkGenerator(
                MultiNoiseBiomeSource.overworld(REGISTRIES.registryOrThrow(Registries.BIOME)),
                REGISTRIES.<NoiseGeneratorSettings>registryOrThrow(Registries.NOISE_SETTINGS).getHolder(NoiseGeneratorSettings.OVERWORLD)
                        .orElseThrow(), Optional.of(SkyIslandGeneratorSettings.CODEC.decode(json).getOrThrow()));
        // The random state comes from the generator's noise settings and the seed. Its sampler
        // also backs the IslandField below.
        RandomState randomState = RandomState.create(generator.generatorSettings().value(), seed);
        // The map widens each registry holder to Holder<StructureSet>, so the list has the type
        // createState takes.
        List<Holder<StructureSet>> sets = REGISTRIES.<StructureSet>registryOrThrow(Registries.STRUCTURE_SET).holders()
                .<Holder<StructureSet>>map(holder -> holder).toList();
        ChunkGeneratorStructureState state = generator.createState(sets, randomState, seed);
        return new World(generator, state, new IslandField(seed, generator.getBiomeSource(), randomState.sampler()), seed);
    }

    /**
     * Each call makes a new context for one chunk, with a StructureManager given null and a new
     * template manager.
     */
    private static StructurePlacementPassContext pass(World world, ChunkAccess chunk) {
        return new StructurePlacementPassContext(world.generator(), world.generator().getBiomeSource(), REGISTRIES, world.state(),
                new StructureManager(null), chunk, new StructureTemplateManager(), world.generator().resolvedSkyIslandSettings(),
                world.field());
    }

    /**
     * Every input of the attempt is taken from a pass context, so it sees the same generator,
     * settings and field the pipeline would.
     */
    private static StructurePlacementLegacyCore.Attempt attempt(World world, StructureSet.StructureSelectionEntry entry, ChunkAccess chunk) {
        StructurePlacementPassContext pass = pass(world, chunk);
        return StructurePlacementLegacyCore.attempt(pass.generator(), pass.biomeSource(), entry, pass.structureManager(), REGISTRIES,
                pass.randomState(), pass.templateManager(), pass.levelSeed(), chunk, pass.chunkPos(), pass.sectionPos(),
                pass.islandField(), pass.settings());
    }

    /** The structures the pipeline routes in the chunk, in order, with every attempt rejected. */
    private static List<ResourceLocation> routed(World world, ChunkPos pos) {
        List<ResourceLocation> ids = new ArrayList<>();
        // Claims every context, so the router hands each structure to this strategy. It records
        // the id in routing order and then rejects it.
        StructurePlacementStrategy recording = new StructurePlacementStrategy() {
            @Override
            public boolean supports(StructurePlacementAttemptContext context) {
                return true;
            }

            @Override
            public PlacementDecision place(StructurePlacementAttemptContext context) {
                ids.add(context.structureId());
                return PlacementDecision.rejected("recorded", "test");
            }
        };
        // A router holding only the recording strategy runs over a fresh, empty ProtoChunk.
        new StructurePlacementPipeline(new StructurePlacementRouter(List.of(recording))).createStructures(pass(world, new ProtoChunk(pos, HEIGHT)));
        return ids;
    }

    /**
     * Returns the first chunk where the named set's placement allows a start. It scans (0,0),
     * (1,0), (1,1), (2,0) and so on, with z from 0 to x. The loop has no bound.
     */
    private static ChunkPos chunkOf(World world, String setId) {
        StructureSet set = REGISTRIES.<StructureSet>registryOrThrow(Registries.STRUCTURE_SET).get(ResourceLocation.withDefaultNamespace(setId));
        for (int x = 0; ; x++) {
            for (int z = 0; z <= x; z++) {
                if (set.placement().isStructureChunk(world.state(), x, z)) {
                    return new ChunkPos(x, z);
                }
            }
        }
    }

    private static Structure structure(String id) {
        return REGISTRIES.<Structure>registryOrThrow(Registries.STRUCTURE).get(ResourceLocation.withDefaultNamespace(id));
    }

    /**
     * Takes the policy's configured category for the id, then lets the routing policy adjust it
     * from the structure itself.
     */
    private static StructurePlacementCategory category(StructurePlacementPolicy policy, String id) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace(id);
        return StructureRoutingPolicy.effectiveCategoryForGenerationStep(structure(id), location, policy.categoryFor(location));
    }

    @Test
    void categoryComesFromThePolicyTheGenerationStepAndVillagesMustBeJigsaw() {
        StructurePlacementPolicy policy = world(1L, true).generator().resolvedSkyIslandSettings().advanced().structurePlacementPolicy();
        assertEquals(StructurePlacementCategory.GROUND_VILLAGE, category(policy, "village_plains"));
        assertEquals(StructurePlacementCategory.WATER, category(policy, "monument"));
        // An overload takes the generation step directly. A DEFAULT category on the
        // underground-structures step comes out UNDERGROUND.
        assertEquals(StructurePlacementCategory.UNDERGROUND, StructureRoutingPolicy.effectiveCategoryForGenerationStep(
                GenerationStep.Decoration.UNDERGROUND_STRUCTURES, ANCHORED, StructurePlacementCategory.DEFAULT, "test"));
        // Vanilla's igloo is not a jigsaw structure, so the GROUND_VILLAGE category asked for
        // falls back to DEFAULT.
        assertEquals(StructurePlacementCategory.DEFAULT, StructureRoutingPolicy.effectiveCategoryForGenerationStep(
                structure("igloo"), ResourceLocation.withDefaultNamespace("igloo"), StructurePlacementCategory.GROUND_VILLAGE));
    }

    @Test
    void theWeightedPickIsTheSameForTheSameSeedAndChunkAndTriesEachEntryOnce() {
        // Each call builds a fresh World, so equal lists show that the pick depends only on seed
        // and chunk.
        ChunkPos pos = chunkOf(world(5L, true), "villages");
        List<ResourceLocation> first = routed(world(5L, true), pos);
        assertEquals(first, routed(world(5L, true), pos));
        // The vanilla villages set holds five village variants. A distinct count of 5 and a total
        // count of 5 together mean each variant is routed exactly once.
        assertEquals(5, first.stream().filter(id -> id.getPath().startsWith("village_")).distinct().count());
        assertEquals(5, first.stream().filter(id -> id.getPath().startsWith("village_")).count());
    }

    @Test
    void waterStructuresAreSkippedWhileTheOceanIsOff() {
        // The chunk is found with the ocean on, and that same chunk is then routed with the ocean
        // on and with it off.
        ChunkPos pos = chunkOf(world(7L, true), "ocean_monuments");
        ResourceLocation monument = ResourceLocation.withDefaultNamespace("monument");
        assertTrue(routed(world(7L, true), pos).contains(monument));
        assertFalse(routed(world(7L, false), pos).contains(monument));
    }

    @Test
    void aStartAwayFromEveryIslandIsRejectedAsDetached() {
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(0, 0), HEIGHT);
        Holder<Structure> stronghold = REGISTRIES.<Structure>registryOrThrow(Registries.STRUCTURE)
                .getHolder(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("stronghold"))).orElseThrow();
        // The stronghold entry has weight 1 and is tried at chunk (0, 0) in a seed-9 world with
        // the ocean off.
        PlacementDecision decision = StructurePlacementLegacyCore.place(
                attempt(world(9L, false), new StructureSet.StructureSelectionEntry(stronghold, 1), chunk));
        // The decision's details serve as the failure message. Nothing may be stored in the chunk
        // afterwards.
        assertEquals(StructurePlacementLegacyCore.DETACHED_STAGE, decision.stage(), decision.details());
        assertNull(chunk.getStartForStructure(stronghold.value()));
    }

    @Test
    void anAnchoredStartIsStoredAndRecordedAndAnOverlapMovesItToTheNextCandidate() {
        World world = world(11L, false);
        // Every vanilla biome goes into the igloo's biome set, so no biome falls outside the
        // structure's allowed set.
        List<Holder<Biome>> biomes = REGISTRIES.<Biome>registryOrThrow(Registries.BIOME).holders().<Holder<Biome>>map(holder -> holder).toList();
        Structure igloo = new IglooStructure(new Structure.StructureSettings(HolderSet.direct(biomes),
                GenerationStep.Decoration.SURFACE_STRUCTURES));
        // This igloo is not in the registry, so a direct reference is built under the test id.
        StructureSet.StructureSelectionEntry entry = new StructureSet.StructureSelectionEntry(
                new Holder.Reference<>(ResourceKey.create(Registries.STRUCTURE, ANCHORED), igloo), 1);
        ChunkPos pos = new ChunkPos(0, 0);
        ProtoChunk chunk = new ProtoChunk(pos, HEIGHT);
        StructurePlacementLegacyCore.Attempt attempt = attempt(world, entry, chunk);
        // The first anchor candidate would give a valid start, and more candidates follow it.
        List<ResolvedIslandStructureAnchorCandidates.Candidate> candidates =
                StructurePlacementLegacyCore.anchorCandidates(attempt).candidates();
        // The first candidate's canonical start chunk is the one to block.
        ChunkPos blocked = candidates.getFirst().anchor().canonicalStartChunk();
        // Once the first candidate is shown valid, a start placed elsewhere below can only be
        // caused by the reservation.
        assertTrue(candidates.size() > 1 && new StructureGenerationAttemptService().generate(ANCHORED, igloo,
                attempt.generation(), world.seed(), blocked, chunk).valid());
        // Reserves a box over the whole blocked chunk from Y -64 to 319. The test expects reserve
        // to return null for this first reservation.
        assertNull(new StructureOverlapGuard().reserve(new ReservedPlacement(ANCHORED, blocked.x, blocked.z,
                new BoundingBox(blocked.getMinBlockX(), -64, blocked.getMinBlockZ(), blocked.getMaxBlockX(), 319,
                        blocked.getMaxBlockZ()), StructurePlacementCategory.DEFAULT, world.field().layoutSeed(), world.seed())));

        PlacementDecision decision = StructurePlacementLegacyCore.place(attempt);
        assertTrue(decision.accepted(), decision.details());
        StructureStart start = decision.structureStart();
        // The accepted start must sit in a chunk other than the blocked one.
        assertNotEquals(blocked, start.getChunkPos());
        assertSame(start, chunk.getStartForStructure(igloo));
        // The accepted registry must hold an entry for the test id, searched from the start's box
        // centre, whose source chunk is (0, 0).
        assertTrue(AcceptedStructurePlacementRegistry.findNearestMatchingPlacement(Set.of(ANCHORED),
                start.getBoundingBox().getCenter(), 0, Level.OVERWORLD, placement -> placement.sourceChunk().equals(pos)).isPresent());
        // Exactly one pending reference must be found at the start's chunk, and it must point back
        // to source chunk (0, 0).
        assertEquals(List.of(pos), NativeStructureReferenceRegistry.takeReferences(Level.OVERWORLD, start.getChunkPos()).stream()
                .map(NativeStructureReferenceRegistry.PendingReference::referenceStartChunk).toList());
    }

    @Test
    void theWorldsSurfaceSkySearchRadiusDecidesWhetherASwampHutLooksForAHostIsland() {
        StructureSet.StructureSelectionEntry hut = new StructureSet.StructureSelectionEntry(REGISTRIES.<Structure>registryOrThrow(
                Registries.STRUCTURE).getHolder(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("swamp_hut")))
                .orElseThrow(), 1);
        // Chunk (15, -2) and seed 3 are the same for both worlds; only the search radius changes,
        // from 8 to 0.
        ChunkPos pos = new ChunkPos(15, -2);
        StructurePlacementLegacyCore.Attempt hosted = attempt(world(3L, false, 8), hut, new ProtoChunk(pos, HEIGHT));
        assertEquals(StructurePlacementCategory.SURFACE_SKY, hosted.category());
        assertTrue(StructurePlacementLegacyCore.anchorCandidates(hosted).hasCandidates());
        // Clearing the cache keeps results from the radius-8 world from being reused for the
        // radius-0 one.
        IslandAwareStructureAnchorCache.clearForTests();
        ResolvedIslandStructureAnchorCandidates off = StructurePlacementLegacyCore.anchorCandidates(
                attempt(world(3L, false, 0), hut, new ProtoChunk(pos, HEIGHT)));
        assertFalse(off.hasCandidates());
        // With radius 0 the candidates report must explain itself with details that begin with
        // not_eligible.
        assertTrue(off.details().startsWith("not_eligible"), off.details());
    }

    /** The structure step, run by the server's chunk source, stores and registers island-anchor starts that stand on islands. */
    @Test
    void theGeneratorsStructureStepStoresAndRegistersAnAnchoredStartOnAnIsland() {
        World world = world(13L, true);
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, new LevelStem(REGISTRIES.<DimensionType>registryOrThrow(
                Registries.DIMENSION_TYPE).getHolder(DimensionType.OVERWORLD).orElseThrow(), world.generator()), REGISTRIES, world.seed());
        int found = 0;
        // Scans 97 by 97 chunks from -48 to 48. Bringing each to STRUCTURE_STARTS status runs the
        // generator's structure step through the chunk source.
        for (int x = -48; x <= 48; x++) {
            for (int z = -48; z <= 48; z++) {
                ChunkAccess chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.STRUCTURE_STARTS, true);
                for (StructureStart start : chunk.getAllStarts().values()) {
                    ResourceLocation id = REGISTRIES.<Structure>registryOrThrow(Registries.STRUCTURE).getKey(start.getStructure());
                    BoundingBox box = start.getBoundingBox();
                    // A start counts as anchored only if the registry holds an entry for its id,
                    // sourced from this chunk, that has a host island key.
                    boolean anchored = AcceptedStructurePlacementRegistry.findNearestMatchingPlacement(Set.of(id), box.getCenter(), 0,
                            Level.OVERWORLD, placement -> placement.sourceChunk().equals(chunk.getPos()) && placement.hostIslandKey() != null)
                            .isPresent();
                    // Each start's post-process context is activated and then closed before the
                    // next start. The start counts only while a context is active.
                    try (StructurePlacementPostProcessContextManager.Scope ignored = StructurePlacementPostProcessContextManager.activateFor(start)) {
                        if (anchored && StructurePlacementPostProcessContextManager.active() != null && standsOnAnIsland(world, box)) {
                            found++;
                        }
                    }
                }
            }
        }
        assertTrue(found > 0, "no stored and registered island-anchor start stands on an island");
    }

    /** Whether the box's bottom rests on the top of an island column under it. */
    private static boolean standsOnAnIsland(World world, BoundingBox box) {
        // Checks each column under the box and stops at the first one whose island top is one
        // below the box floor, for example top 99 with minY 100. A box over no island column, or
        // one floating above it, gives false.
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                TerrainColumn column = world.field().sampleColumn(x, z, world.generator().resolvedSkyIslandSettings());
                if (column.exists() && column.topY() + 1 == box.minY()) {
                    return true;
                }
            }
        }
        return false;
    }
}
