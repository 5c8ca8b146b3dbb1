/*
 * Contract for recording a placement reservation, with success reported as a boolean.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

public interface ReservationWriter {
    boolean reserve(ReservedPlacement placement);
}
