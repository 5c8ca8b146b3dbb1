package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model;

import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;

/**
 * Value identity of a host island: its family, centre block and radius, as the island preview
 * gives them.
 */
public record HostIslandKey(IslandField.IslandFamily family, int x, int y, int z, int radius) {
    public static HostIslandKey from(HostIsland host) {
        IslandField.IslandPreview preview = host.preview();
        // Hosts with equal family, centre and radius give equal keys, even when they are separate
        // objects.
        return new HostIslandKey(preview.family(), preview.x(), preview.y(), preview.z(), preview.radius());
    }
}
