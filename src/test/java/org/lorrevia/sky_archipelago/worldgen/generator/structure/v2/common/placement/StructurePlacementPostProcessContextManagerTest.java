/*
 * Exercises the static StructurePlacementPostProcessContextManager as the place-in-chunk and
 * piece-height hooks drive it. A structure start is first registered with its id, chunk,
 * dimension, committed Y and a Y-lock flag. Claims then let each start be placed once per chunk.
 * Activating a scope makes that start's context the active one until the scope closes, and the
 * context says, per piece, whether terrain re-anchoring is suppressed and which Y to use. All
 * manager state is static, so it is cleared after each test.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.structures.JungleTemplePiece;
import net.minecraft.world.level.levelgen.structure.structures.ShipwreckPieces;
import net.minecraft.world.level.levelgen.structure.structures.SwampHutPiece;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs what the place-in-chunk and piece height mixins hand to the manager, its contexts and adapters. */
class StructurePlacementPostProcessContextManagerTest {
    /**
     * Serves both as the chunk of every built start and as the chunk the starts are registered
     * under.
     */
    private static final ChunkPos CHUNK = new ChunkPos(0, 0);

    /**
     * Without this, registrations and live claims would carry over into the next test and change
     * its claim results.
     */
    @AfterEach
    void reset() {
        StructurePlacementPostProcessContextManager.clearForTests();
    }

    @Test
    void registeredScatteredFeatureIsPlacedOncePerChunkAtTheCommittedY() {
        JungleTemplePiece temple = new JungleTemplePiece(0, 40, 0);
        StructureStart start = registered(temple, JungleTemplePlacementAdapter.STRUCTURE_ID, 70, true);
        // The first claim of a start in a chunk succeeds and a repeat in that chunk is refused,
        // but another chunk keeps a claim of its own.
        assertTrue(StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, CHUNK));
        assertFalse(StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, CHUNK));
        assertTrue(StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, new ChunkPos(1, 0)));

        try (StructurePlacementPostProcessContextManager.Scope ignored =
                     StructurePlacementPostProcessContextManager.activateFor(start)) {
            StructurePlacementPostProcessContext context = StructurePlacementPostProcessContextManager.active();
            assertTrue(context.suppressTerrainHeightReanchor(temple));
            // The temple piece was built at Y 40, but the context hands back the committed 70 from
            // registration.
            assertEquals(70, context.terrainHeightReanchorY(temple));
        }
        // Closing the scope clears the active context, so nothing leaks to a later start.
        assertNull(StructurePlacementPostProcessContextManager.active());

        // The swamp hut stands its adapter's 3 blocks above the committed height.
        SwampHutPiece hut = new SwampHutPiece(64, 40, 0);
        StructurePlacementPostProcessContext hutContext =
                context(registered(hut, SwampHutPlacementAdapter.STRUCTURE_ID, 70, true));
        assertTrue(hutContext.suppressTerrainHeightReanchor(hut));
        // The committed 70 plus the adapter's 3 blocks gives 73.
        assertEquals(73, hutContext.terrainHeightReanchorY(hut));
    }

    /** Closing a duplicate's token keeps the winner's claim; a key released and claimed again is evicted by its new claim time. */
    @Test
    void claimsStayWithTheWinnerAndTheOldestClaimIsEvictedFirst() {
        StructureStart start = registered(new JungleTemplePiece(0, 40, 0), JungleTemplePlacementAdapter.STRUCTURE_ID, 70, true);
        // This token holds the claim for chunk 1,0 until it is closed near the end.
        StructurePlacementPostProcessContextManager.PlaceInChunkClaimToken first = token(start, new ChunkPos(1, 0));
        StructurePlacementPostProcessContextManager.PlaceInChunkClaimToken winner = token(start, CHUNK);
        // A second token for the same chunk loses to the winner; closing it must not free CHUNK,
        // which the next line checks.
        token(start, CHUNK).close();
        assertFalse(StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, CHUNK));

        assertTrue(StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, new ChunkPos(2, 0)));
        // Closing the winning token frees CHUNK, so the next claim there succeeds and gets a newer
        // claim time than chunk 2,0.
        winner.close();
        assertTrue(StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, CHUNK));
        // Closing this token frees chunk 1,0, leaving only CHUNK and chunk 2,0 live before the
        // loop.
        first.close();
        // Of the 20,001 live claims, the one at chunk 2,0 is the oldest and makes room.
        for (int x = 3; x <= 20_001; x++) {
            StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, new ChunkPos(x, 0));
        }
        // CHUNK was claimed after chunk 2,0, so it is still held and refused.
        assertFalse(StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, CHUNK));
        // Chunk 2,0 was the oldest claim and was evicted, so it can be claimed again.
        assertTrue(StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, new ChunkPos(2, 0)));
    }

    @Test
    void yLockedShipwreckSkipsItsSeaLevelAdjustment() {
        // Registered with the Y-lock, the wreck's own height adjustment is suppressed.
        ShipwreckPieces.ShipwreckPiece wreck = new ShipwreckPieces.ShipwreckPiece(new BoundingBox(0, 50, 0, 21, 57, 6), false);
        assertTrue(context(registered(wreck, ShipwreckPlacementAdapter.SHIPWRECK_ID, 50, true))
                .suppressTerrainHeightReanchor(wreck));
        ShipwreckPieces.ShipwreckPiece unlocked = new ShipwreckPieces.ShipwreckPiece(new BoundingBox(64, 50, 0, 85, 57, 6), true);
        // Registered without the Y-lock, the beached wreck keeps its own adjustment.
        assertFalse(context(registered(unlocked, ShipwreckPlacementAdapter.BEACHED_SHIPWRECK_ID, 50, false))
                .suppressTerrainHeightReanchor(unlocked));
    }

    @Test
    void unregisteredStartGetsNoContextAndIsNeverDeduplicated() {
        StructureStart start = start(new JungleTemplePiece(0, 40, 0));
        try (StructurePlacementPostProcessContextManager.Scope ignored =
                     StructurePlacementPostProcessContextManager.activateFor(start)) {
            // A start never passed to registerStart activates no context.
            assertNull(StructurePlacementPostProcessContextManager.active());
        }
        assertTrue(StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, CHUNK));
        // Both claims succeed, so an unregistered start is placed every time it is asked.
        assertTrue(StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, CHUNK));
    }

    private static StructurePlacementPostProcessContextManager.PlaceInChunkClaimToken token(StructureStart start, ChunkPos chunk) {
        return StructurePlacementPostProcessContextManager.claimPlaceInChunkToken(start, chunk, null, null);
    }

    private static StructureStart start(StructurePiece piece) {
        // The start has no structure and reference count 0; the manager only needs it as a key
        // holding its pieces.
        return new StructureStart(null, CHUNK, 0, new PiecesContainer(List.of(piece)));
    }

    private static StructureStart registered(StructurePiece piece, ResourceLocation id, int reanchorY, boolean yLock) {
        StructureStart start = start(piece);
        // reanchorY fills both Y arguments, so every check in this file sees one committed height.
        StructurePlacementPostProcessContextManager.registerStart(start, id, CHUNK, Level.OVERWORLD, reanchorY, reanchorY, yLock);
        return start;
    }

    /** The context the place-in-chunk mixin makes active for the start. */
    private static StructurePlacementPostProcessContext context(StructureStart start) {
        try (StructurePlacementPostProcessContextManager.Scope ignored =
                     StructurePlacementPostProcessContextManager.activateFor(start)) {
            // Returning from inside the try still closes the scope, so the context is read after
            // it is no longer active.
            return StructurePlacementPostProcessContextManager.active();
        }
    }
}
