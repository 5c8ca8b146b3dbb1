/*
 * Places a hollow pocket for the two spawner-room structure ids inside anchor-plateau islands.
 * siteFor picks the minimum block corner of the chunk holding the host island's center and derives
 * a floor height from that column's top. isPocketAir repeats the same derivation for the dominant
 * island at a block and answers whether that block lies in the pocket's air. Both methods must
 * keep the same constants and formula for the carved space to line up with a reported site.
 * isPocketAir returns false whenever the mod is not loaded, while siteFor does not check this.
 */
package org.lorrevia.sky_archipelago.worldgen.compat.valhelsia;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;

public final class ValhelsiaSpawnerPocketCompatibility {
    private static final ResourceLocation SPAWNER_ROOM = ResourceLocation.parse("valhelsia_structures:spawner_room");
    private static final ResourceLocation DEEP_SPAWNER_ROOM = ResourceLocation.parse("valhelsia_structures:deep_spawner_room");
    private static final int HALF_SPAN = 4;
    private static final int AIR_HEIGHT = 5;
    private static final int ROOF_DEPTH = 8;
    private static final int MIN_FLOOR_DEPTH = 6;

    /**
     * Null means the mod list has not been queried yet; concurrent first calls may each query it
     * and store the result.
     */
    private static volatile Boolean modPresent;

    private ValhelsiaSpawnerPocketCompatibility() {
    }

    public static boolean supports(ResourceLocation structureId) {
        return SPAWNER_ROOM.equals(structureId) || DEEP_SPAWNER_ROOM.equals(structureId);
    }

    public static Optional<PocketSite> siteFor(
            ResourceLocation structureId,
            IslandField.IslandPreview host,
            IslandField islandField,
            SkyIslandSettings settings
    ) {
        // Only anchor-plateau hosts get a pocket; a null host or any other family yields no site.
        if (!supports(structureId) || host == null || host.family() != IslandField.IslandFamily.ANCHOR_PLATEAU) {
            return Optional.empty();
        }

        // Shifting right by 4 converts block to chunk coordinates, flooring for negative values as
        // well.
        ChunkPos chunk = new ChunkPos(host.x() >> 4, host.z() >> 4);
        int x = chunk.getMinBlockX();
        int z = chunk.getMinBlockZ();
        TerrainColumn column = islandField.sampleColumn(x, z, settings);
        if (!column.exists()) {
            return Optional.empty();
        }

        // Example: topY 100 gives floorY 87, air at y 88 to 92 and an 8-block roof from 93 to 100.
        int floorY = column.topY() - ROOF_DEPTH - AIR_HEIGHT;
        // With floorY 87, the column bottom must be at 81 or lower so at least six solid blocks
        // remain under the floor.
        if (column.bottomY() > floorY - MIN_FLOOR_DEPTH) {
            return Optional.empty();
        }
        // The deep variant is accepted only when the floor sits at y -1 or below.
        if (DEEP_SPAWNER_ROOM.equals(structureId) && floorY > -1) {
            return Optional.empty();
        }
        return Optional.of(new PocketSite(chunk, floorY));
    }

    public static boolean isPocketAir(int x, int y, int z, IslandField islandField, SkyIslandSettings settings) {
        if (!modPresent()) {
            return false;
        }

        IslandField.IslandDescriptor descriptor = islandField.sampleDominantIslandDescriptor(x, z, settings);
        if (descriptor == null || descriptor.family() != IslandField.IslandFamily.ANCHOR_PLATEAU) {
            return false;
        }

        ChunkPos chunk = new ChunkPos(descriptor.centerX() >> 4, descriptor.centerZ() >> 4);
        int pocketX = chunk.getMinBlockX();
        int pocketZ = chunk.getMinBlockZ();
        // HALF_SPAN 4 gives a 9 by 9 footprint centered on the chunk's minimum corner.
        if (Math.abs(x - pocketX) > HALF_SPAN || Math.abs(z - pocketZ) > HALF_SPAN) {
            return false;
        }

        TerrainColumn origin = islandField.sampleColumn(pocketX, pocketZ, settings);
        TerrainColumn column = islandField.sampleColumn(x, z, settings);
        if (!origin.exists() || !column.exists()) {
            return false;
        }

        int floorY = origin.topY() - ROOF_DEPTH - AIR_HEIGHT;
        // Air only within the five blocks above the floor; each column must also reach the
        // origin's top height and extend six blocks below the floor, so lower or thinner columns
        // in the footprint stay solid.
        return y > floorY
                && y <= floorY + AIR_HEIGHT
                && column.topY() >= floorY + AIR_HEIGHT + ROOF_DEPTH
                && column.bottomY() <= floorY - MIN_FLOOR_DEPTH;
    }

    private static boolean modPresent() {
        Boolean cached = modPresent;
        if (cached != null) {
            return cached;
        }
        boolean resolved = ModList.get().isLoaded("valhelsia_structures");
        modPresent = resolved;
        return resolved;
    }

    public record PocketSite(ChunkPos generationChunk, int floorY) {
    }
}
