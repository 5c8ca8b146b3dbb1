/*
 * Sets up a sky world the way the loader and the create-world screen would, then reads the
 * generated level back and prints it. The mod is built on a fresh event bus, the registry events
 * are posted and the common config is loaded; the sky preset is then turned into world dimensions
 * whose generator carries the config's settings. When the benchmark switch is on, the benchmark
 * server takes over and main returns. Otherwise the generator goes through a codec round trip, a
 * dedicated server is started on run/world, every chunk in the square of the given radius is
 * generated to FULL, and several printers report on the result before the server is halted.
 */
package org.lorrevia.sky_archipelago.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.GameData;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.client.SkyIslandWorldCreationSettings;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandDeepDarkBiomeProjector;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.StructureAttemptDebugMarker;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementPostProcessContext;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementPostProcessContextManager;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.AcceptedStructurePlacementRegistry;

/**
 * Plays the host's part for a new Sky world: loads the mod, creates the world from the Sky preset as
 * the create-world screen does, saves and reloads the generator, generates the chunks around the
 * origin on the stand-in dedicated server, then prints a map of the islands, the structures placed
 * and what the deep-dark projection of biome fill gives on a few anchor plateaus. Arguments: [seed]
 * [radius in chunks].
 */
public final class SkyArchipelagoExample {
    /**
     * Target width of a map row in characters; printMap derives the block group from it. With
     * radius 6 the area is 208 blocks wide, so the group is ceil(208 / 64) = 4 and a row has 52
     * characters.
     */
    private static final int MAP_WIDTH = 64;
    /**
     * At most this many anchor-plateau columns are printed by printDeepDark.
     */
    private static final int DEEP_DARK_SAMPLES = 3;

    private SkyArchipelagoExample() {
    }

    public static void main(String[] args) throws IOException {
        // Maven's -q turns every slf4j-simple logger down to errors; the mod's own log stays at info.
        System.setProperty("org.slf4j.simpleLogger.log." + SkyArchipelago.MOD_ID, "info");
        // No arguments gives seed 1 and radius 6, which covers chunks -6..6 on both axes, 13 x 13
        // = 169 chunks. A non-numeric argument makes parseLong or parseInt throw.
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 1L;
        int radius = args.length > 1 ? Integer.parseInt(args[1]) : 6;
        // Relative path, so every file lands under run/ in the working directory.
        Path run = Path.of("run");

        // The loader: the mod on its bus, the registry events, then the common config.
        IEventBus modBus = BusBuilder.builder().build();
        // Constructing the mod attaches its chunk generator register to modBus and registers its
        // config specs; this must come before the registry events below, or the generator type is
        // missing from the registry when the codec round trip needs it.
        new SkyArchipelago(modBus, new ModContainer(SkyArchipelago.MOD_ID, modBus));
        // Posting the registry events is what puts the deferred chunk generator codec into the
        // registry.
        GameData.postRegisterEvents(modBus);
        // The common config is loaded before the world is created, because the settings embedded
        // at world creation read config values only once the spec is loaded and fall back to the
        // defaults until then.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, run.resolve("config"));

        // World creation: the Sky preset of the normal tag, with the settings the create-world screen embeds.
        RegistryAccess.Frozen registries = VanillaRegistries.createRegistryAccess();
        // The sky preset must be in the normal preset list; orElseThrow fails the run if it is
        // not.
        ResourceKey<WorldPreset> preset = WorldPresets.normalPresets().stream()
                .filter(key -> key.location().equals(ResourceLocation.fromNamespaceAndPath(SkyArchipelago.MOD_ID, "sky")))
                .findFirst().orElseThrow();
        // The create-world screen's step: the preset's dimensions get concrete sky settings
        // embedded into their generator.
        WorldCreationContext created = SkyIslandWorldCreationSettings.embedConcreteSettingsForSkyIslandWorld(
                new WorldCreationContext(WorldPresets.load(registries, preset).createWorldDimensions(), registries));
        // The cast assumes the sky preset's overworld generator is the sky generator; any other
        // generator type throws ClassCastException here.
        SkyIslandChunkGenerator generator = (SkyIslandChunkGenerator) created.selectedDimensions().overworld();
        // The benchmark needs the created dimensions, so it is checked only after world creation;
        // when it runs, nothing below is reached.
        if (BenchmarkStart.start(run, registries, created.selectedDimensions(), seed)) {
            return;
        }

        // Encodes the generator through the generic chunk generator codec, so the saved form
        // carries the registered type id printed below. getOrThrow throws on an encoding or
        // decoding error instead of returning a partial result.
        JsonElement saved = ChunkGenerator.CODEC.encode(generator).getOrThrow();
        ChunkGenerator reloaded = ChunkGenerator.CODEC.decode(saved).getOrThrow();
        // The round trip counts as unchanged only if the decoded generator is again a sky
        // generator and its embedded settings are equal, by equals, to the originals.
        boolean roundTrip = reloaded instanceof SkyIslandChunkGenerator sky && sky.embeddedSettings().equals(generator.embeddedSettings());
        System.out.printf("Preset %s: generator %s, embedded settings saved and read back %s%n", preset.location(),
                saved.getAsJsonObject().get("type").getAsString(), roundTrip ? "unchanged" : "CHANGED");

        // The loader's annotation scan registers the mod's game-bus subscribers.
        NeoForge.EVENT_BUS.register(StructureAttemptDebugMarker.class);
        // The world's server config, as an admin would set it here: structure debug logs (each
        // acceptance and rejection with its reason) and attempt pillars. The host loads it when the server starts.
        Path serverConfig = run.resolve("world/serverconfig");
        // The debug config is written only when no file exists yet, so a file edited after an
        // earlier run is kept as it stands.
        if (Files.notExists(serverConfig.resolve("sky_archipelago-server.toml"))) {
            Files.createDirectories(serverConfig);
            Files.writeString(serverConfig.resolve("sky_archipelago-server.toml"),
                    "[structures]\nstructureDebugEnabled = true\nstructureAttemptPillarsEnabled = true\n");
        }
        // Loaded before the server is constructed, matching how the host loads the world's server
        // config as the server starts.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, serverConfig);
        // The world folder is run/world, the parent of the serverconfig folder loaded above.
        DedicatedServer server = new DedicatedServer(run.resolve("world"), registries, created.selectedDimensions(), seed);
        // The server must be started before getLevel returns the overworld used below.
        server.start();
        ServerLevel level = server.getLevel(Level.OVERWORLD);
        for (int chunkX = -radius; chunkX <= radius; chunkX++) {
            for (int chunkZ = -radius; chunkZ <= radius; chunkZ++) {
                // create=true generates each missing chunk through every status up to FULL, so all
                // printers below read finished chunks inside the radius.
                level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
            }
        }
        // The printers only read the level; the server is halted once they are done.
        printMap(level, generator, radius);
        printStructures(level, registries, radius);
        printPillars(level, radius);
        VillagerMapExample.print(level);
        printDeepDark(level, generator, radius);
        server.halt(false);
    }

    /** One character per column group: the highest island top, else ocean, else void. */
    private static void printMap(ServerLevel level, SkyIslandChunkGenerator generator, int radius) {
        // The settings are used only for the ocean legend line.
        SkyIslandSettings settings = generator.resolvedSkyIslandSettings();
        // The map covers whole chunks from -radius to radius: with radius 6, blocks -96 to 111.
        int minBlock = -radius * 16;
        int width = (2 * radius + 1) * 16;
        // Ceiling division, at least 1. Each character covers group blocks in x and 2 * group
        // blocks in z, so with radius 6 there are 52 columns and 26 rows of 4 x 8 blocks.
        int group = Math.max(1, (width + MAP_WIDTH - 1) / MAP_WIDTH);
        System.out.printf("%nSeed %d, chunks %d..%d: one character = %d x %d blocks (x across, z down)%n",
                level.getSeed(), -radius, radius, group, 2 * group);
        for (int z = minBlock; z < minBlock + width; z += 2 * group) {
            StringBuilder row = new StringBuilder();
            for (int x = minBlock; x < minBlock + width; x += group) {
                // The last cell of a row or column is clipped to the map's edge. With radius 19
                // the width is 624 and the group 10, so the last column covers 4 blocks and the
                // last row, with a z step of 20, also covers 4.
                row.append(cell(level, x, z, Math.min(group, minBlock + width - x), Math.min(2 * group, minBlock + width - z)));
            }
            System.out.println(row);
        }
        // The legend reports the ocean's block and the generator's sea level when the ocean is on.
        String ocean = settings.terrain().ocean().oceanEnabled()
                ? "~ ocean of " + settings.advanced().oceanBlockType().serializedName() + " below Y " + generator.getSeaLevel()
                : "no ocean (off)";
        System.out.printf("0-9 island top Y / 32 (3 = Y 96-127; wool attempt pillars count), %s, . void%n", ocean);
    }

    private static char cell(ServerLevel level, int minX, int minZ, int sizeX, int sizeZ) {
        int islandTop = Integer.MIN_VALUE;
        boolean ocean = false;
        for (int x = minX; x < minX + sizeX; x++) {
            for (int z = minZ; z < minZ + sizeZ; z++) {
                // WORLD_SURFACE_WG holds one above the highest non-air block, so subtracting 1
                // gives the top block of the column.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                BlockState top = level.getBlockState(new BlockPos(x, y, z));
                // A top holding any fluid counts as ocean; any other non-air top counts as island.
                // A single island column in the cell wins over any number of ocean columns.
                if (!top.getFluidState().isEmpty()) {
                    ocean = true;
                } else if (!top.isAir()) {
                    islandTop = Math.max(islandTop, y);
                }
            }
        }
        if (islandTop != Integer.MIN_VALUE) {
            // The digit is the highest top divided by 32 with floor, clamped to 0..9. Y 100 gives
            // 3, Y -10 gives floorDiv -1 and is clamped to 0, and Y 320 gives 10 and is clamped to
            // 9.
            return (char) ('0' + Math.clamp(Math.floorDiv(islandTop, 32), 0, 9));
        }
        // Only a cell with no island column and no fluid top is shown as void.
        return ocean ? '~' : '.';
    }

    /**
     * Every start stored in a chunk that got its structure starts (the references step asks for those 8 chunks
     * around each chunk), with the category the placement registry recorded for it.
     */
    private static void printStructures(ServerLevel level, RegistryAccess registries, int radius) {
        System.out.println("\nStructures placed (id, category, centre); each rejection is logged as STRUCTURE_REJECTED with its stage:");
        List<StructureStart> placed = new ArrayList<>();
        // The scan reaches 8 chunks beyond the generated square, because the chunks within 8 of a
        // generated chunk also got their structure starts. With radius 6 that is chunks -14..14,
        // 29 x 29.
        for (int chunkX = -radius - 8; chunkX <= radius + 8; chunkX++) {
            for (int chunkZ = -radius - 8; chunkZ <= radius + 8; chunkZ++) {
                // load=false does not generate anything; a chunk not held at this status comes
                // back null and is skipped through the empty list below.
                ChunkAccess chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.STRUCTURE_STARTS, false);
                for (StructureStart start : chunk == null ? List.<StructureStart>of() : chunk.getAllStarts().values()) {
                    ResourceLocation id = registries.<Structure>registryOrThrow(Registries.STRUCTURE).getKey(start.getStructure());
                    BlockPos center = start.getBoundingBox().getCenter();
                    placed.add(start);
                    // The lookup uses a distance of 0 at the start's centre and accepts only a
                    // placement recorded from this same source chunk, so a start is never matched
                    // to a neighbour's placement of the same structure. With no match it prints
                    // "unregistered".
                    String category = AcceptedStructurePlacementRegistry.findNearestMatchingPlacement(Set.of(id), center, 0,
                            Level.OVERWORLD, placement -> placement.sourceChunk().equals(chunk.getPos()))
                            .map(placement -> placement.category().name()).orElse("unregistered");
                    System.out.printf("  %s %s at %d,%d,%d (stored in chunk %s)%n", id, category, center.getX(), center.getY(),
                            center.getZ(), chunk.getPos());
                }
            }
        }
        // Only the first start whose first piece is a scattered feature piece gets the re-anchor
        // report.
        placed.stream().filter(start -> start.getPieces().getFirst() instanceof ScatteredFeaturePiece)
                .findFirst().ifPresent(SkyArchipelagoExample::printReanchor);
    }

    /** The attempt pillars in the generated chunks: each wool run in a chunk's middle column, where the markers put them. */
    private static void printPillars(ServerLevel level, int radius) {
        // Only these six colours are recognised as attempt pillars.
        List<Block> wool = List.of(Blocks.WHITE_WOOL, Blocks.ORANGE_WOOL, Blocks.CYAN_WOOL, Blocks.GREEN_WOOL, Blocks.BROWN_WOOL,
                Blocks.BLACK_WOOL);
        System.out.println("\nAttempt pillars in the generated chunks (each marker is logged as STRUCTURE_ATTEMPT_MARKER):");
        int found = 0;
        for (int chunkX = -radius; chunkX <= radius; chunkX++) {
            for (int chunkZ = -radius; chunkZ <= radius; chunkZ++) {
                ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
                // Only each chunk's middle column is scanned, over the whole build height.
                int x = chunk.getMiddleBlockX();
                int z = chunk.getMiddleBlockZ();
                for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                    BlockState state = level.getBlockState(new BlockPos(x, y, z));
                    // The first listed colour the block matches, or null for anything that is not
                    // one of them.
                    Block block = wool.stream().filter(state::is).findFirst().orElse(null);
                    if (block == null) {
                        continue;
                    }
                    // The inner loop moves y to the top of the same-coloured run, so the outer
                    // loop resumes just above it and counts each pillar once. White wool at Y
                    // 70..74 is one entry, and scanning goes on at 75; a different colour directly
                    // above starts its own entry.
                    int bottom = y;
                    while (y + 1 < level.getMaxBuildHeight() && level.getBlockState(new BlockPos(x, y + 1, z)).is(block)) {
                        y++;
                    }
                    // The block just below the run's bottom is reported as what the pillar stands
                    // on.
                    System.out.printf("  %s at %d,%d: Y %d..%d, standing on %s%n", BuiltInRegistries.BLOCK.getKey(block), x, z, bottom, y,
                            level.getBlockState(new BlockPos(x, bottom - 1, z)));
                    found++;
                }
            }
        }
        // Reached when no chunk's middle column holds any of the six colours.
        if (found == 0) {
            System.out.println("  none in these chunks");
        }
    }

    /**
     * What the place-in-chunk and piece height mixins would do for a scattered feature: the Y its
     * post-process context commits the piece to, against where the vanilla re-anchor (the mixins are
     * not woven here) put it.
     */
    private static void printReanchor(StructureStart start) {
        // Only the first piece is checked; its bounding box gives the Y the vanilla placement left
        // it at.
        StructurePiece piece = start.getPieces().getFirst();
        // The context is active only while this scope is open, so active() must be read inside the
        // try block; closing the scope deactivates it again.
        try (StructurePlacementPostProcessContextManager.Scope ignored = StructurePlacementPostProcessContextManager.activateFor(start)) {
            StructurePlacementPostProcessContext context = StructurePlacementPostProcessContextManager.active();
            // Three outcomes: no context for the start, a context that suppresses the re-anchor
            // and names its committed Y, or one that leaves the re-anchor in place.
            System.out.printf("%s at %d,%d: vanilla re-anchor put its bottom at Y %d; post-process context: %s%n",
                    piece.getClass().getSimpleName(), piece.getBoundingBox().minX(), piece.getBoundingBox().minZ(),
                    piece.getBoundingBox().minY(), context == null ? "none (not registered), vanilla stands"
                            : context.suppressTerrainHeightReanchor(piece) ? "keeps it at committed Y " + context.terrainHeightReanchorY(piece)
                            : "re-anchor not suppressed");
        }
    }

    /**
     * For the thickest anchor-plateau columns (at least 96 blocks apart), the biome fill the biome
     * mixin runs: each quart cell's biome handed to the projector inside the biome-creation scope,
     * printed bottom to top in runs.
     */
    private static void printDeepDark(ServerLevel level, SkyIslandChunkGenerator generator, int radius) {
        RandomState randomState = level.getChunkSource().randomState();
        // The generator's biome source is used as the resolver for both the original and the
        // projected biome.
        BiomeResolver resolver = generator.getBiomeSource();
        record Column(int x, int z, IslandField.ColumnProfile profile) {
        }
        List<Column> columns = new ArrayList<>();
        // Quart-cell centres, where the projector reads its profiles.
        for (int x = -radius * 16 + 2; x < radius * 16; x += 8) {
            // Samples every other quart cell, starting at +2 so that each sample lies in the
            // middle of a quart cell. With radius 6, x and z run from -94 to 90 in steps of 8, 24
            // values each, so 576 columns are profiled. These all lie in chunks -radius to radius
            // - 1, inside the generated square.
            for (int z = -radius * 16 + 2; z < radius * 16; z += 8) {
                // The same profile the projector reads, built for this column up to the level's
                // max build height.
                IslandField.ColumnProfile profile = generator.columnProfileForBiomeProjection(
                        randomState, x, z, level.getMaxBuildHeight());
                // Only anchor-plateau columns can be chosen for the report.
                if (profile.family() == IslandField.IslandFamily.ANCHOR_PLATEAU) {
                    columns.add(new Column(x, z, profile));
                }
            }
        }
        // Sorted by terrain thickness, thickest first, so the greedy pick below prefers the
        // thickest columns.
        columns.sort((a, b) -> Integer.compare(b.profile().terrainColumn().thickness(), a.profile().terrainColumn().thickness()));
        List<Column> picked = new ArrayList<>();
        System.out.println();
        for (Column column : columns) {
            // A column is skipped once three are picked, or when it lies within Manhattan distance
            // 96 of one already picked. A pick at 10,10 rules out 60,50, since 50 + 40 = 90 is
            // below 96.
            if (picked.size() == DEEP_DARK_SAMPLES
                    || picked.stream().anyMatch(other -> Math.abs(other.x() - column.x()) + Math.abs(other.z() - column.z()) < 96)) {
                continue;
            }
            picked.add(column);
            IslandField.ColumnProfile profile = column.profile();
            // The column lies inside the generated square, so its chunk is already at FULL and
            // load=false finds it.
            ChunkAccess chunk = level.getChunkSource().getChunk(column.x() >> 4, column.z() >> 4, ChunkStatus.FULL, false);
            // QuartPos.fromBlock divides by 4 with floor, so block x -94 becomes quart -24.
            int qx = QuartPos.fromBlock(column.x());
            int qz = QuartPos.fromBlock(column.z());
            int topQuart = QuartPos.fromBlock(profile.terrainColumn().topY());
            StringBuilder runs = new StringBuilder();
            String current = null;
            int runStart = 0;
            // The projector is activated for this chunk's biome creation, and project below reads
            // that activation; the scope closes after the column is done.
            try (SkyIslandDeepDarkBiomeProjector.Scope ignored =
                         SkyIslandDeepDarkBiomeProjector.activateForBiomeCreation(generator, randomState, chunk)) {
                // The loop runs one quart past the top. That extra quart meets the qy > topQuart
                // condition, which flushes the last run; its own label is never printed.
                for (int qy = QuartPos.fromBlock(profile.bottomY()); qy <= topQuart + 1; qy++) {
                    Holder<Biome> original = resolver.getNoiseBiome(qx, qy, qz, randomState.sampler());
                    Holder<Biome> projected = SkyIslandDeepDarkBiomeProjector.project(resolver, original, qx, qy, qz, randomState.sampler());
                    // The original is named only when the projector returns a different holder,
                    // compared by identity.
                    String label = name(projected) + (projected == original ? "" : " (was " + name(original) + ")");
                    if (!label.equals(current) || qy > topQuart) {
                        if (current != null) {
                            // A run ends on the block just below the quart where the label
                            // changes. A run starting at quart 5 that changes at quart 9 prints as
                            // Y 20..35.
                            runs.append(String.format("%n    Y %d..%d %s", runStart, QuartPos.toBlock(qy) - 1, current));
                        }
                        current = label;
                        runStart = QuartPos.toBlock(qy);
                    }
                }
            }
            System.out.printf("Anchor plateau column %d,%d (island Y %d..%d), biome fill with deep-dark projection:%s%n",
                    column.x(), column.z(), profile.bottomY(), profile.terrainColumn().topY(), runs);
        }
        // Reached when no anchor-plateau column was sampled in range.
        if (picked.isEmpty()) {
            System.out.println("No anchor-plateau column in range for the deep-dark projection.");
        }
    }

    /**
     * The key's path only, so minecraft:deep_dark prints as deep_dark; a holder without a key
     * prints "?".
     */
    private static String name(Holder<Biome> biome) {
        return biome.unwrapKey().map(key -> key.location().getPath()).orElse("?");
    }
}
