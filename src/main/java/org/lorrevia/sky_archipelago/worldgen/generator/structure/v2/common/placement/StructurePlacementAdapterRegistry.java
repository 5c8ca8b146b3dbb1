package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;

/**
 * Maps a structure id to its placement adapter. Structures without special rules get the default
 * adapter, so the result is never null.
 */
public final class StructurePlacementAdapterRegistry {
    /**
     * One instance serves both shipwreck ids.
     */
    private static final StructurePlacementAdapter SHIPWRECK = new ShipwreckPlacementAdapter();
    /**
     * Map.of rejects duplicate keys when the class initialises, so two entries for one id fail
     * fast.
     */
    private static final Map<ResourceLocation, StructurePlacementAdapter> ADAPTERS = Map.of(
            DesertPyramidPlacementAdapter.STRUCTURE_ID, new DesertPyramidPlacementAdapter(),
            JungleTemplePlacementAdapter.STRUCTURE_ID, new JungleTemplePlacementAdapter(),
            SwampHutPlacementAdapter.STRUCTURE_ID, new SwampHutPlacementAdapter(),
            ShipwreckPlacementAdapter.SHIPWRECK_ID, SHIPWRECK,
            ShipwreckPlacementAdapter.BEACHED_SHIPWRECK_ID, SHIPWRECK);
    private static final StructurePlacementAdapter DRAGON_CAVE = new IceAndFireDragonCavePlacementAdapter();
    private static final StructurePlacementAdapter DEFAULT = new DefaultAdapter();

    private StructurePlacementAdapterRegistry() {
    }

    /**
     * Ice and Fire's dragon caves (namespace {@code iceandfire}, a path naming a dragon cave) share
     * one adapter, which tells their pieces apart by class name.
     */
    public static StructurePlacementAdapter adapterFor(ResourceLocation structureId) {
        // Map.of's get throws on a null key, hence the guard. A null id falls through to DEFAULT.
        StructurePlacementAdapter adapter = structureId == null ? null : ADAPTERS.get(structureId);
        if (adapter != null) {
            return adapter;
        }
        // Exact entries win first. After that, any iceandfire path containing dragon_cave matches.
        if (structureId != null && "iceandfire".equals(structureId.getNamespace())
                && structureId.getPath().contains("dragon_cave")) {
            return DRAGON_CAVE;
        }
        return DEFAULT;
    }

    /**
     * The terrain re-anchor Y to register at commit for a structure whose adapter asks for a
     * pre-commit terrain anchor: the lowest island surface under the footprint, one above the top
     * block as a heightmap counts it, so void columns no longer drag the piece down. Null for other
     * structures and over void, which leaves the vanilla re-anchor.
     */
    public static Integer preCommitTerrainHeightAnchorY(ResourceLocation structureId, BoundingBox footprint,
                                                        IslandField field, SkyIslandSettings settings) {
        if (!adapterFor(structureId).requiresPreCommitTerrainHeightAnchor()) {
            return null;
        }
        Integer surface = null;
        // Every column of the footprint is sampled, inclusive. A 21 by 21 footprint costs 441
        // samples.
        for (int x = footprint.minX(); x <= footprint.maxX(); x++) {
            for (int z = footprint.minZ(); z <= footprint.maxZ(); z++) {
                TerrainColumn column = field.sampleColumn(x, z, settings);
                // Keeps the lowest top plus one. For example, tops of 70 and 72 and a void column
                // give 71.
                if (column.exists() && (surface == null || column.topY() + 1 < surface)) {
                    surface = column.topY() + 1;
                }
            }
        }
        // Null when every column is void.
        return surface;
    }

    /**
     * Vanilla behaviour for every piece: no suppression, no single post-process, no pre-commit
     * anchor.
     */
    private static final class DefaultAdapter implements StructurePlacementAdapter {
        @Override
        public boolean suppressIglooSurfaceAdjustment(StructurePlacementPostProcessContext context, StructurePiece piece) {
            // False leaves the igloo surface adjustment in place.
            return false;
        }

        @Override
        public String pieceRole(StructurePiece piece) {
            return "unknown";
        }
    }
}
