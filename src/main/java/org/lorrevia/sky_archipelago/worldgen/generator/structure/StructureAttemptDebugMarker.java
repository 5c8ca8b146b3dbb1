/*
 * Leaves coloured wool pillars in the overworld at the target chunk of each structure placement
 * attempt, and logs every attempt, as a debugging aid. A caller opens a Scope with begin before
 * attempting placement and closes it afterwards, and record calls made in between attach markers
 * using that thread's context. Markers wait in a shared pending map keyed by seed and chunk. They
 * are written either at once on the server thread when the chunk is already loaded, or later when
 * the chunk loads or applyPending is called for it.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureGenerationAttemptService;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

@EventBusSubscriber(modid = "sky_archipelago")
public final class StructureAttemptDebugMarker {
    /**
     * Each pillar spans this many blocks upward from its base, base included.
     */
    private static final int PILLAR_HEIGHT = 8;
    /**
     * Thread-local so that concurrent generation threads each see only the structure attempt they
     * began.
     */
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();
    /**
     * Shared between generation threads that add markers and the server thread that places them,
     * hence the concurrent map and copy-on-write lists.
     */
    private static final Map<MarkerKey, List<Marker>> PENDING = new ConcurrentHashMap<>();

    private StructureAttemptDebugMarker() {
    }

    public static Scope begin(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            long levelSeed,
            IslandField islandField,
            SkyIslandSettings settings
    ) {
        // When pillars are disabled, the shared inert scope is returned and the thread-local is
        // left untouched, so record calls inside do nothing.
        if (!SkyIslandServerConfig.structureAttemptPillarsEnabled()) {
            return Scope.DISABLED;
        }
        // The previous context is saved so that a nested begin restores the outer attempt's
        // context when its scope closes.
        Context previous = ACTIVE.get();
        ACTIVE.set(new Context(structureId, category, levelSeed, islandField, settings));
        return new Scope(previous, true);
    }

    public static void record(
            ChunkPos targetChunk,
            StructureGenerationAttemptService.Outcome outcome,
            StructureGenerationAttemptService.NativeInvalidCause invalidCause
    ) {
        Context context = ACTIVE.get();
        // Calls made outside any begin scope, or while disabled, find no context and are ignored.
        if (context == null || targetChunk == null) {
            return;
        }

        int x = targetChunk.getMiddleBlockX();
        int z = targetChunk.getMiddleBlockZ();
        TerrainColumn column = context.islandField().sampleColumn(x, z, context.settings());
        // The pillar sits one block above the island surface when the column has terrain,
        // otherwise 8 blocks above the configured top island height. For example, topY 120 gives a
        // base of 121 and a pillar spanning 121 to 128.
        int baseY = column.exists()
                ? column.topY() + 1
                : context.settings().terrain().maxIslandY() + 8;
        Marker marker = new Marker(
                context.structureId(),
                context.category(),
                new BlockPos(x, baseY, z),
                outcome == null ? "" : outcome.name(),
                invalidCause == null ? "" : invalidCause.name()
        );
        // The seed is part of the key, so markers recorded for one world never apply to chunks of
        // another world.
        MarkerKey key = new MarkerKey(context.levelSeed(), targetChunk.toLong());
        PENDING.computeIfAbsent(key, ignored -> new CopyOnWriteArrayList<>()).add(marker);
        SkyArchipelago.LOGGER.info(
                "STRUCTURE_ATTEMPT_MARKER structure={} category={} color={} targetChunk=[{}, {}] pillarBase=({}, {}, {}) outcome={} invalidCause={}",
                marker.structureId(),
                marker.category(),
                colorName(marker.category()),
                targetChunk.x,
                targetChunk.z,
                marker.base().getX(),
                marker.base().getY(),
                marker.base().getZ(),
                marker.outcome(),
                marker.invalidCause()
        );
        // The marker also stays pending here, so that if the chunk is not loaded yet, the
        // chunk-load path still places it.
        applyIfLoaded(key, marker);
    }

    /**
     * Also callable directly by generation code with a chunk in hand, so it does not depend on the
     * chunk-load event.
     */
    public static void applyPending(long levelSeed, ChunkAccess chunk) {
        if (!SkyIslandServerConfig.structureAttemptPillarsEnabled() || chunk == null) {
            return;
        }
        MarkerKey key = new MarkerKey(levelSeed, chunk.getPos().toLong());
        // The whole list is removed before placing, so a later load of the same chunk finds
        // nothing and does not place these markers again.
        List<Marker> markers = PENDING.remove(key);
        if (markers == null) {
            return;
        }
        for (Marker marker : markers) {
            place(chunk, marker);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only server-side overworld chunk loads are handled, where the markers belong; client
        // levels and other dimensions are skipped.
        if (!(event.getLevel() instanceof ServerLevel level) || !Level.OVERWORLD.equals(level.dimension())
                || !(event.getChunk() instanceof ChunkAccess chunk)) {
            return;
        }
        // The level seed must match the seed given to begin, or the key will not find the markers.
        applyPending(level.getSeed(), chunk);
    }

    /**
     * Exhaustive switch over the category enum, so adding a constant without a colour fails to
     * compile.
     */
    static Block woolFor(StructurePlacementCategory category) {
        return switch (category) {
            case WATER -> Blocks.CYAN_WOOL;
            case SMALL_SKY, SURFACE_SKY, HAMLET_SKY, STRONGHOLD -> Blocks.GREEN_WOOL;
            case SKY -> Blocks.WHITE_WOOL;
            case GROUND_VILLAGE -> Blocks.ORANGE_WOOL;
            case DEFAULT -> Blocks.BROWN_WOOL;
            case DEEP_DARK_SURFACE, UNDERGROUND -> Blocks.BLACK_WOOL;
        };
    }

    /**
     * Gives the label printed in the log line next to each marker.
     */
    static String colorName(StructurePlacementCategory category) {
        return switch (category) {
            case WATER -> "cyan";
            case SMALL_SKY, SURFACE_SKY, HAMLET_SKY, STRONGHOLD -> "green";
            case SKY -> "white";
            case GROUND_VILLAGE -> "orange";
            case DEFAULT -> "brown";
            case DEEP_DARK_SURFACE -> "deep_dark_surface";
            case UNDERGROUND -> "black";
        };
    }

    /**
     * With no running server the call returns and the marker stays pending for a later chunk load.
     */
    private static void applyIfLoaded(MarkerKey key, Marker marker) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Block writes to the live level are queued onto the server thread instead of being done
        // on the recording thread.
        server.execute(() -> {
            ServerLevel level = server.getLevel(Level.OVERWORLD);
            // Only chunks that are already loaded are touched, so this never forces a chunk to
            // load or generate.
            if (level == null || !level.hasChunkAt(marker.base())) {
                return;
            }
            place(level, marker);
            List<Marker> markers = PENDING.get(key);
            if (markers != null) {
                markers.remove(marker);
                if (markers.isEmpty()) {
                    // The two-argument remove drops the entry only if it still maps to this same
                    // list, so a list that was replaced in the meantime is kept.
                    PENDING.remove(key, markers);
                }
            }
        });
    }

    /**
     * Writes straight into a chunk that is not yet in the level, with no neighbour updates.
     * Positions outside the build height are skipped, so a base near the top gives a shorter
     * pillar.
     */
    private static void place(ChunkAccess chunk, Marker marker) {
        Block block = woolFor(marker.category());
        BlockPos.MutableBlockPos pos = marker.base().mutable();
        for (int offset = 0; offset < PILLAR_HEIGHT; offset++) {
            pos.setY(marker.base().getY() + offset);
            if (!chunk.isOutsideBuildHeight(pos)) {
                chunk.setBlockState(pos, block.defaultBlockState(), false);
            }
        }
    }

    /**
     * Flag 3 sets the block with neighbour updates and client notification, so the pillar shows up
     * in an already loaded chunk.
     */
    private static void place(ServerLevel level, Marker marker) {
        Block block = woolFor(marker.category());
        BlockPos.MutableBlockPos pos = marker.base().mutable();
        for (int offset = 0; offset < PILLAR_HEIGHT; offset++) {
            pos.setY(marker.base().getY() + offset);
            if (!level.isOutsideBuildHeight(pos)) {
                level.setBlock(pos, block.defaultBlockState(), 3);
            }
        }
    }

    private record Context(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            long levelSeed,
            IslandField islandField,
            SkyIslandSettings settings
    ) {
    }

    private record MarkerKey(long levelSeed, long chunkPos) {
    }

    private record Marker(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            BlockPos base,
            String outcome,
            String invalidCause
    ) {
    }

    /**
     * Meant to be used with try-with-resources, so that the thread's context is restored even when
     * placement throws.
     */
    public static final class Scope implements AutoCloseable {
        private static final Scope DISABLED = new Scope(null, false);
        private final Context previous;
        private final boolean active;

        private Scope(Context previous, boolean active) {
            this.previous = previous;
            this.active = active;
        }

        @Override
        public void close() {
            if (!active) {
                return;
            }
            if (previous == null) {
                // With no outer scope the entry is removed entirely, leaving no stale context on a
                // reused generation thread.
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }
}
