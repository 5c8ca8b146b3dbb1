package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Maps a structure id to its placement adapter. Structures without special rules get the default
 * adapter, so the result is never null.
 */
public final class StructurePlacementAdapterRegistry {
    private static final StructurePlacementAdapter SHIPWRECK = new ShipwreckPlacementAdapter();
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
        StructurePlacementAdapter adapter = structureId == null ? null : ADAPTERS.get(structureId);
        if (adapter != null) {
            return adapter;
        }
        if (structureId != null && "iceandfire".equals(structureId.getNamespace())
                && structureId.getPath().contains("dragon_cave")) {
            return DRAGON_CAVE;
        }
        return DEFAULT;
    }

    /**
     * Vanilla behaviour for every piece: no suppression, no single post-process, no pre-commit
     * anchor.
     */
    private static final class DefaultAdapter implements StructurePlacementAdapter {
        @Override
        public boolean suppressIglooSurfaceAdjustment(StructurePlacementPostProcessContext context, StructurePiece piece) {
            return false;
        }

        @Override
        public String pieceRole(StructurePiece piece) {
            return "unknown";
        }
    }
}
