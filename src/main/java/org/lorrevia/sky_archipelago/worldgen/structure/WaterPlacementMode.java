/*
 * A water structure sits either at the surface or on the ocean floor.
 */
package org.lorrevia.sky_archipelago.worldgen.structure;

public enum WaterPlacementMode {
    SURFACE,
    OCEAN_FLOOR
}
