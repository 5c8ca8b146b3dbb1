/*
 * Checks that a committed structure moved only vertically. record packs the structure id, native
 * and final bounds, the dx/dy/dz shift and two chunk positions into a CommitInvariant, validates
 * it, and returns it. The check passes for a null invariant or when dx and dz are both 0; for
 * example, a shift of (0, 5, 0) passes and (1, 0, 0) fails. A failure throws outside production.
 * In production the message is logged, and record still returns the invariant.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.fml.loading.FMLEnvironment;

import org.lorrevia.sky_archipelago.SkyArchipelago;

/**
 * Enforces the vertical-only placement contract.
 *
 * <p>Post-generation corrections may change Y only. Violations throw outside production; in
 * production they are logged and swallowed.</p>
 */
public final class StructurePlacementInvariant {
    private StructurePlacementInvariant() {
    }

    public static CommitInvariant record(
            ResourceLocation structureId,
            BoundingBox nativeBounds,
            BoundingBox finalBounds,
            int dx,
            int dy,
            int dz,
            ChunkPos canonicalChunk,
            ChunkPos referenceStartChunk
    ) {
        final CommitInvariant invariant = new CommitInvariant(
                structureId,
                nativeBounds,
                finalBounds,
                dx,
                dy,
                dz,
                canonicalChunk,
                referenceStartChunk
        );
        // Validation runs before return, so outside production a horizontal shift throws and no
        // invariant is returned.
        assertVerticalOnly(invariant);
        return invariant;
    }

    public static void assertVerticalOnly(CommitInvariant invariant) {
        if (invariant == null || (invariant.dx() == 0 && invariant.dz() == 0)) {
            return;
        }
        final String message = "Horizontal post-generation relocation is no longer allowed: " + invariant;
        // FMLEnvironment.production decides between failing fast and only logging an error.
        if (!FMLEnvironment.production) {
            throw new IllegalStateException(message);
        }
        SkyArchipelago.LOGGER.error(message);
    }

    public record CommitInvariant(
            ResourceLocation structureId,
            BoundingBox nativeBounds,
            BoundingBox finalBounds,
            int dx,
            int dy,
            int dz,
            ChunkPos canonicalChunk,
            ChunkPos referenceStartChunk
    ) {
    }
}
