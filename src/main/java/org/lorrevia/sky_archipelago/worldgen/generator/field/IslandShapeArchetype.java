package org.lorrevia.sky_archipelago.worldgen.generator.field;

/**
 * The shape of an island's top: CLASSIC a plateau rising to a low dome, BOWL_CRATER a raised rim
 * around a sunken centre, CRESCENT a classic top with part of the disc cut away, TERRACE a top
 * stepping up towards the centre.
 */
public enum IslandShapeArchetype {
    CLASSIC,
    BOWL_CRATER,
    CRESCENT,
    TERRACE
}
