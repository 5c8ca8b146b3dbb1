/*
 * Immutable X/Z delta pair with no behavior beyond record accessors.
 */
package org.lorrevia.sky_archipelago.worldgen.structure.sky.model;

public record RelativePoint(int dx, int dz) {
}
