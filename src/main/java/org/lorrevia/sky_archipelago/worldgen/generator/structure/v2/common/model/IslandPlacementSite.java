/*
 * Records one site on a host island: its position, top height, offset from the host and grounded
 * ratio.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model;

public record IslandPlacementSite(
    HostIsland host,
    int x,
    int y,
    int z,
    int topY,
    int localOffsetX,
    int localOffsetZ,
    double groundedRatio
) {
}
