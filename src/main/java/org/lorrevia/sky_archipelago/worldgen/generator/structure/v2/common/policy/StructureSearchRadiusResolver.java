/*
 * Computes the structure search radius as the larger of the policy's own radius and three times
 * the widest configured cluster spacing. If there is no policy it returns 0, and if the settings,
 * terrain or spacing are missing it returns the policy radius.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.policy;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.StructurePlacementPolicy;

public final class StructureSearchRadiusResolver {
    private static final int CLUSTER_SPACING_MULTIPLIER = 3;

    private StructureSearchRadiusResolver() {
    }

    public static int resolve(StructurePlacementPolicy policy, SkyIslandSettings settings) {
        if (policy == null
                || settings == null
                || settings.terrain() == null
                || settings.terrain().spacing() == null) {
            return policy == null ? 0 : policy.searchRadius();
        }

        int maxClusterSpacing = Math.max(
                settings.terrain().spacing().clusterSpacing(),
                settings.terrain().spacing().maxClusterSpacing()
        );
        // Negative spacing is clamped to 0 before scaling, so a clusterSpacing of 40 with a
        // maxClusterSpacing of 64 gives 64 * 3 = 192, and the policy radius still wins if it is
        // larger.
        int presetRadius = Math.max(0, maxClusterSpacing) * CLUSTER_SPACING_MULTIPLIER;
        return Math.max(policy.searchRadius(), presetRadius);
    }
}
