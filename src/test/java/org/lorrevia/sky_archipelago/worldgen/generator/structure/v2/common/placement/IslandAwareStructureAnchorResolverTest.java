/*
 * Checks the island-aware anchor resolver on a small sky structure. It builds one island field
 * from seed 11 with full density and takes the first island preview within 2000 blocks, then
 * resolves anchor candidates for the chunk holding that island's centre. Every candidate must
 * stand one block above the sampled terrain top, lie within its host island's usable radius, and
 * name the site's own chunk as its canonical start chunk. The same origin resolved with zero
 * density must give no candidates.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import org.lorrevia.sky_archipelago.config.ClusterSpacingMode;
import org.lorrevia.sky_archipelago.config.IslandSizeBand;
import org.lorrevia.sky_archipelago.config.IslandSizeMode;
import org.lorrevia.sky_archipelago.config.OceanBlockType;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.config.settings.SkyIslandSettingsFactory;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchor;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchorCandidates;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.policy.StructurePlacementPolicies;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

class IslandAwareStructureAnchorResolverTest {
    /**
     * Structure id handed to every resolve call; no structure under this id needs to exist for the
     * resolver to run.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sky_archipelago", "anchor_test");

    @Test
    void candidatesStandOnTheHostIslandAndTheVoidGivesNone() {
        SkyIslandSettings settings = settings(1.0);
        IslandField field = new IslandField(11L, null, null);
        // List.getFirst throws NoSuchElementException on an empty list, so the test relies on seed
        // 11 at density 1.0 producing at least one island within 2000 blocks of the origin.
        IslandField.IslandPreview island = field.collectIslandPreviewsInRadius(0, 0, 2000, settings).getFirst();
        // An arithmetic shift by 4 divides by the 16-block chunk width and floors negatives, so
        // block -1 falls in chunk -1 and block 37 in chunk 2.
        ChunkPos origin = new ChunkPos(island.x() >> 4, island.z() >> 4);

        ResolvedIslandStructureAnchorCandidates found = resolve(field, settings, origin);
        // The resolver's details string becomes the failure message, so an empty result shows why
        // no candidate survived.
        assertFalse(found.candidates().isEmpty(), found.details());
        for (ResolvedIslandStructureAnchorCandidates.Candidate candidate : found.candidates()) {
            ResolvedIslandStructureAnchor anchor = candidate.anchor();
            BlockPos site = anchor.site();
            TerrainColumn column = field.sampleColumn(site.getX(), site.getZ(), settings);
            assertTrue(column.exists());
            // A site sits on the first air block above the column, e.g. a column whose topY is 80
            // puts the site at Y 81.
            assertEquals(column.topY() + 1, site.getY());
            IslandField.IslandPreview host = anchor.host().preview();
            // The horizontal distance from the island centre is measured, e.g. an offset of (3, 4)
            // gives 5, which must not exceed the host's usable radius.
            assertTrue(Math.hypot(site.getX() - host.x(), site.getZ() - host.z()) <= anchor.host().usableRadius());
            // new ChunkPos(BlockPos) takes the chunk containing the site, so the canonical start
            // chunk must be the site's own chunk, not the origin chunk.
            assertEquals(new ChunkPos(site), anchor.canonicalStartChunk());
        }

        // Zero density must leave the same origin chunk empty, even though it held an island at
        // density 1.0.
        assertTrue(resolve(new IslandField(11L, null, null), settings(0.0), origin).candidates().isEmpty());
    }

    /**
     * The seed argument 11L matches the seed the field was built with, and the placement policy is
     * looked up for the same SMALL_SKY category that is passed alongside it.
     */
    private static ResolvedIslandStructureAnchorCandidates resolve(IslandField field, SkyIslandSettings settings, ChunkPos origin) {
        return new IslandAwareStructureAnchorResolver().getOrResolveCandidates(ID, StructurePlacementCategory.SMALL_SKY, origin,
                StructurePlacementPolicies.forCategory(StructurePlacementCategory.SMALL_SKY), null, field, settings, 11L,
                Level.OVERWORLD, IslandAnchorBiomeFilter.NONE, 8);
    }

    /**
     * A single size band of radius 24 to 40 fills all three band slots; only the density differs
     * between calls.
     */
    private static SkyIslandSettings settings(double density) {
        IslandSizeBand band = new IslandSizeBand(24, 40, 1.0);
        return SkyIslandSettingsFactory.runtime(density, 24, 40, IslandSizeMode.RADIUS_RANGE, band, band, band,
                64, 192, 1.0, 1.0, 1.0, 0, 0, ClusterSpacingMode.CONSISTENT, 256, 256, 256, 1.0,
                true, 1.0, false, 1.0, false, 1.0, false, 1.0, false, 63, false, 18, 10, 0.05, 8, 40,
                OceanBlockType.WATER, 4, 3, 0.7, 0.7, 0.7, 0.1, 0.1, 4, 4, 4, 4, 1, 1, 8, 8, 24, 24, 0.7, 0.7,
                4, 4, 16, 8, 4, 4, true, true, true, false, 16, true, 4, 8, true, null, null);
    }
}
