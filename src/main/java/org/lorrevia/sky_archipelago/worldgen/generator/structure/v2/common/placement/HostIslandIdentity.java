/*
 * Tests whether a dominant-island descriptor names the same island as a host preview. Family,
 * center X, Y and Z, and radius must all be equal, and a null on either side never matches.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;

final class HostIslandIdentity {
    private HostIslandIdentity() {
    }

    static boolean matches(IslandField.IslandPreview host, IslandField.IslandDescriptor descriptor) {
        return host != null
            && descriptor != null
            && descriptor.family() == host.family()
            && descriptor.centerX() == host.x()
            && descriptor.centerY() == host.y()
            && descriptor.centerZ() == host.z()
            && descriptor.maxRadius() == host.radius();
    }
}
