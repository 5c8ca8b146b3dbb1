/*
 * Adapts post-processing for one external mod's cave pieces, recognised by the fully qualified
 * class name in DRAGON_CAVE_PIECE on the piece's class or any superclass, so no compile-time link
 * to that class exists. The piece's state is reached through reflection. Vertical shifts add to an
 * int field named y. A piece whose offset field equals BlockPos.ZERO is the center, and only the
 * center needs a single post-process pass; all other cave pieces are satellites.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;

final class IceAndFireDragonCavePlacementAdapter implements StructurePlacementAdapter {
    private static final String DRAGON_CAVE_PIECE =
        "com.iafenvoy.iceandfire.world.structure.DragonCaveStructure$DragonCavePiece";

    @Override
    public void shiftEmbeddedY(StructurePiece piece, int deltaY) {
        // Non-cave pieces and zero shifts return at once, so no reflection runs for them.
        if (!isDragonCavePiece(piece) || deltaY == 0) {
            return;
        }

        // A failed shift is logged as a warning only while structure debugging is on; otherwise it
        // passes silently.
        if (!shiftIntField(piece, "y", deltaY) && SkyIslandServerConfig.structureDebugEnabled()) {
            SkyArchipelago.LOGGER.warn(
                "ICE_AND_FIRE_DRAGON_CAVE_RELOCATION_STATE_FAILED piece={} field=y offsetY={}",
                piece.getClass().getName(),
                deltaY
            );
        }
    }

    @Override
    public boolean requiresSinglePostProcess(StructurePlacementPostProcessContext context, StructurePiece piece) {
        if (!isDragonCavePiece(piece)) {
            return false;
        }
        // If the field is absent or unreadable, fieldValue returns null and the equals test yields
        // false.
        Object offset = fieldValue(piece, "offset");
        return BlockPos.ZERO.equals(offset);
    }

    @Override
    public boolean suppressIglooSurfaceAdjustment(StructurePlacementPostProcessContext context, StructurePiece piece) {
        return false;
    }

    @Override
    public String pieceRole(StructurePiece piece) {
        // A null context is passed here because the check reads only the piece.
        return requiresSinglePostProcess(null, piece) ? "dragon_cave_center" : "dragon_cave_satellite";
    }

    static boolean isDragonCavePiece(StructurePiece piece) {
        if (piece == null) {
            return false;
        }

        for (Class<?> type = piece.getClass(); type != null; type = type.getSuperclass()) {
            if (DRAGON_CAVE_PIECE.equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    static boolean shiftIntField(Object owner, String fieldName, int delta) {
        Field field = findField(owner, fieldName);
        // Only a primitive int field is shifted. An Integer or any other type reports failure
        // instead of throwing.
        if (field == null || field.getType() != int.class) {
            return false;
        }

        // Any reflective or runtime exception, including a refused setAccessible, becomes a false
        // result.
        try {
            if (!field.canAccess(owner)) {
                field.setAccessible(true);
            }
            field.setInt(owner, field.getInt(owner) + delta);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Object fieldValue(Object owner, String fieldName) {
        Field field = findField(owner, fieldName);
        if (field == null) {
            return null;
        }

        try {
            if (!field.canAccess(owner)) {
                field.setAccessible(true);
            }
            return field.get(owner);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Searches the runtime class first and then each superclass, so inherited private fields are
     * found and the nearest declaration of the name wins.
     */
    private static Field findField(Object owner, String fieldName) {
        if (owner == null || fieldName == null) {
            return null;
        }

        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                return type.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }
}
