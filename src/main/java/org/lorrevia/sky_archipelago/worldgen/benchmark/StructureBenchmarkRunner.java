/*
 * Runs a structure-placement benchmark once the server has started, but only when
 * StructureBenchmarkRecorder reports it is enabled and the server is dedicated. System properties
 * set the profile, the count per category, the search radius in chunks and the output path.
 * discoverTargets walks the generator's possible structure sets, gives each a category through
 * categoryFor, and asks opportunities for candidate chunks, capping each category and never
 * picking one chunk twice. The chosen chunks are then forced to full generation, a report is built
 * and written, the world is saved, and the server is halted whatever the outcome.
 */
package org.lorrevia.sky_archipelago.worldgen.benchmark;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder.Target;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

/**
 * The subscriber annotation lets the event bus call the static onServerStarted for this mod id
 * without any manual registration.
 */
@EventBusSubscriber(modid = "sky_archipelago")
public final class StructureBenchmarkRunner {
    /**
     * Categories the benchmark looks for; a set that maps to none of them resolves to DEFAULT and
     * is skipped, and this list's order sets the order of the shortfall warnings.
     */
    private static final List<StructurePlacementCategory> TARGET_CATEGORIES = List.of(
            StructurePlacementCategory.SMALL_SKY,
            StructurePlacementCategory.SURFACE_SKY,
            StructurePlacementCategory.GROUND_VILLAGE,
            StructurePlacementCategory.DEEP_DARK_SURFACE,
            StructurePlacementCategory.UNDERGROUND,
            StructurePlacementCategory.WATER,
            StructurePlacementCategory.STRONGHOLD);

    private StructureBenchmarkRunner() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // When the recorder is disabled this handler does nothing, so ordinary server starts are
        // unaffected.
        if (!StructureBenchmarkRecorder.enabled()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // The benchmark shuts the server down after one run, so an integrated server would end a
        // player session. Only dedicated servers proceed; an integrated one is left running.
        if (!server.isDedicatedServer()) {
            SkyArchipelago.LOGGER.error("Structure benchmark requires a dedicated server");
            return;
        }
        run(server);
    }

    private static void run(MinecraftServer server) {
        // Any profile other than "full" keeps the quick defaults of 4 per category and a 512-chunk
        // radius, while "full" raises them to 32 and 2048; the explicit properties override either
        // default.
        String profile = System.getProperty("skyarchipelago.structureBenchmark.profile", "quick");
        int perCategory = Integer.getInteger(
                "skyarchipelago.structureBenchmark.perCategory",
                profile.equalsIgnoreCase("full") ? 32 : 4);
        int radius = Integer.getInteger(
                "skyarchipelago.structureBenchmark.searchRadiusChunks",
                profile.equalsIgnoreCase("full") ? 2048 : 512);
        // The default path is relative to the working directory and carries the profile name, for
        // example benchmark-results/structure-quick.json.
        Path output = Path.of(System.getProperty(
                "skyarchipelago.structureBenchmark.output",
                "benchmark-results/structure-" + profile + ".json"));

        ServerLevel level = server.getLevel(Level.OVERWORLD);
        // The server is halted here as well, so a run on the wrong generator ends instead of
        // leaving a benchmark server running.
        if (level == null || !(level.getChunkSource().getGenerator() instanceof SkyIslandChunkGenerator generator)) {
            SkyArchipelago.LOGGER.error("Structure benchmark overworld is not using the Sky Archipelago generator");
            server.halt(false);
            return;
        }

        long seed = level.getSeed();
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        SkyIslandSettings settings = generator.resolvedSkyIslandSettings();
        // Discovery reads only the structure state and placement maths; no chunk is generated
        // until the loop below.
        List<Target> targets = discoverTargets(level, state, settings, perCategory, radius);
        SkyArchipelago.LOGGER.info(
                "Starting structure benchmark profile={} seed={} targets={} perCategory={} radiusChunks={}",
                profile, seed, targets.size(), perCategory, radius);

        // Requesting FULL status with load set to true makes each target chunk load or generate on
        // this thread before the report is built.
        for (Target target : targets) {
            level.getChunkSource().getChunk(target.chunkX(), target.chunkZ(), ChunkStatus.FULL, true);
        }

        // Insertion order is kept for the written report; the verifier later compares six of these
        // keys to decide whether timings are comparable, and the fixed Minecraft version is not
        // among them.
        Map<String, String> runtime = new LinkedHashMap<>();
        runtime.put("javaVersion", System.getProperty("java.version", "unknown"));
        runtime.put("javaVendor", System.getProperty("java.vendor", "unknown"));
        runtime.put("osName", System.getProperty("os.name", "unknown"));
        runtime.put("osArch", System.getProperty("os.arch", "unknown"));
        runtime.put("availableProcessors", Integer.toString(Runtime.getRuntime().availableProcessors()));
        runtime.put("maxMemory", Long.toString(Runtime.getRuntime().maxMemory()));
        runtime.put("minecraftVersion", "1.21.1");

        try {
            StructureBenchmarkRecorder.Report report = StructureBenchmarkRecorder.report(
                    profile, seed, targets, runtime);
            // Only a case-insensitive "quick" uses the quick writer; "full" and any other profile
            // name go through write.
            if (profile.equalsIgnoreCase("quick")) {
                StructureBenchmarkRecorder.writeQuick(output, report);
            } else {
                StructureBenchmarkRecorder.write(output, report);
            }
            SkyArchipelago.LOGGER.info(
                    "Structure benchmark complete output={} opportunities={} accepted={} rejected={}",
                    output.toAbsolutePath(),
                    report.summary().opportunities(),
                    report.summary().accepted(),
                    report.summary().rejected());
            // The world is saved only after the report was written; if writing throws, the save is
            // skipped.
            server.saveEverything(true, true, false);
        } catch (Exception exception) {
            SkyArchipelago.LOGGER.error("Failed to write structure benchmark output {}", output.toAbsolutePath(), exception);
        } finally {
            server.halt(false);
        }
    }

    /**
     * Returns at most perCategory targets per category, in the order of possibleStructureSets.
     * Chunks are deduplicated across every set through their packed long, so a chunk taken by an
     * earlier set is skipped for later ones even when their categories differ. Example with
     * perCategory 4: a first SURFACE_SKY set yielding 3 chunks leaves a limit of 1 for the next
     * SURFACE_SKY set.
     */
    private static List<Target> discoverTargets(ServerLevel level,
                                                ChunkGeneratorStructureState state,
                                                SkyIslandSettings settings,
                                                int perCategory,
                                                int radius) {
        Map<StructurePlacementCategory, Integer> counts = new EnumMap<>(StructurePlacementCategory.class);
        List<Target> targets = new ArrayList<>();
        Set<Long> selectedChunks = new HashSet<>();
        Registry<StructureSet> structureSetRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);

        for (Holder<StructureSet> holder : state.possibleStructureSets()) {
            StructurePlacementCategory category = categoryFor(holder.value(), settings);
            if (!TARGET_CATEGORIES.contains(category)) {
                continue;
            }
            // Once a category is full, its remaining sets are skipped before any placement search
            // is done.
            if (counts.getOrDefault(category, 0) >= perCategory) {
                continue;
            }
            // Prefers the holder's own key; a holder without one falls back to a registry lookup,
            // and a set with no id at all is skipped because a target needs its name.
            ResourceLocation setId = holder.unwrapKey()
                    .<ResourceLocation>map(key -> key.location())
                    .orElseGet(() -> structureSetRegistry.getKey(holder.value()));
            if (setId == null) {
                continue;
            }
            // opportunities returns up to this many chunks, but chunks already claimed are dropped
            // below without asking for replacements, so a set can add fewer than remaining.
            int remaining = perCategory - counts.getOrDefault(category, 0);
            for (ChunkPos chunk : opportunities(state, holder.value().placement(), radius, remaining)) {
                if (counts.getOrDefault(category, 0) >= perCategory) {
                    break;
                }
                if (!selectedChunks.add(chunk.toLong())) {
                    continue;
                }
                // The seed, set id, category name and chunk coordinates stored here are exactly
                // the fields the verifier joins when it checks that two runs used the same
                // targets.
                targets.add(new Target(state.getLevelSeed(), setId.toString(), category.name(), chunk.x, chunk.z));
                counts.merge(category, 1, Integer::sum);
            }
        }

        // A shortfall only logs a warning; the run goes on with whatever targets were found.
        for (StructurePlacementCategory category : TARGET_CATEGORIES) {
            int found = counts.getOrDefault(category, 0);
            if (found < perCategory) {
                SkyArchipelago.LOGGER.warn(
                        "Structure benchmark found insufficient opportunities category={} found={} requested={}",
                        category, found, perCategory);
            }
        }
        return targets;
    }

    /**
     * The first structure entry that has a registry key and whose policy category is a target
     * category decides the set's category; entries without a key are ignored, and a set where no
     * entry qualifies returns DEFAULT, which the caller skips.
     */
    private static StructurePlacementCategory categoryFor(StructureSet set, SkyIslandSettings settings) {
        for (StructureSet.StructureSelectionEntry entry : set.structures()) {
            ResourceLocation id = entry.structure().unwrapKey()
                    .<ResourceLocation>map(key -> key.location())
                    .orElse(null);
            if (id == null) {
                continue;
            }
            StructurePlacementCategory category = settings.advanced().structurePlacementPolicy().categoryFor(id);
            if (TARGET_CATEGORIES.contains(category)) {
                return category;
            }
        }
        return StructurePlacementCategory.DEFAULT;
    }

    /**
     * Picks a search strategy by placement type: precomputed ring positions for concentric rings,
     * one candidate per grid region for random spread, and otherwise a plain scan of every chunk
     * in the square. All three keep only chunks with both coordinates within radius, and the two
     * loops stop as soon as limit chunks are found.
     */
    private static List<ChunkPos> opportunities(ChunkGeneratorStructureState state,
                                                StructurePlacement placement,
                                                int radius,
                                                int limit) {
        List<ChunkPos> result = new ArrayList<>();
        if (placement instanceof ConcentricRingsStructurePlacement rings) {
            // Ring positions come from the generator state; a null result leaves the list empty.
            List<ChunkPos> positions = state.getRingPositionsFor(rings);
            if (positions != null) {
                positions.stream()
                        .filter(pos -> Math.abs(pos.x) <= radius && Math.abs(pos.z) <= radius)
                        .limit(limit)
                        .forEach(result::add);
            }
            return result;
        }
        if (placement instanceof RandomSpreadStructurePlacement spread) {
            // Spacing is in chunks, so radius / spacing + 1 regions on each side cover the square;
            // with radius 512 and spacing 32 that is 17, so regions from -17 to 17 are visited.
            int regionRadius = Math.max(1, radius / spread.spacing() + 1);
            for (int regionX = -regionRadius; regionX <= regionRadius; regionX++) {
                for (int regionZ = -regionRadius; regionZ <= regionRadius; regionZ++) {
                    // Multiplying the region index by the spacing gives a chunk inside that
                    // region, and the placement returns the one candidate chunk it would pick
                    // there for this seed.
                    ChunkPos candidate = spread.getPotentialStructureChunk(
                            state.getLevelSeed(), regionX * spread.spacing(), regionZ * spread.spacing());
                    // A grid candidate is kept only if it lies within the radius and the
                    // placement's own isStructureChunk check also accepts it.
                    if (Math.abs(candidate.x) <= radius
                            && Math.abs(candidate.z) <= radius
                            && placement.isStructureChunk(state, candidate.x, candidate.z)) {
                        result.add(candidate);
                        if (result.size() >= limit) {
                            return result;
                        }
                    }
                }
            }
            return result;
        }
        // The fallback tests every chunk of a (2 × radius + 1) square, so at the full radius of
        // 2048 that is 4097 × 4097, about 16.8 million checks for each set that never reaches its
        // limit.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (placement.isStructureChunk(state, x, z)) {
                    result.add(new ChunkPos(x, z));
                    if (result.size() >= limit) {
                        return result;
                    }
                }
            }
        }
        return result;
    }
}
