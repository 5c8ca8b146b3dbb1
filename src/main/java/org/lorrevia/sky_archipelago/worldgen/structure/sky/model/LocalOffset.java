/*
 * Immutable record holding an X/Z offset with a stored squared distance.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.sky.model;

public record LocalOffset(int offsetX, int offsetZ, int distanceSquared) {
}
