package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets each claim key be claimed once. Keys are matched by equals(), so equal chunk claim keys
 * built afresh for the same piece and chunk meet the earlier claim.
 */
final class SinglePostProcessClaimRegistry {
    private final Set<Object> claimed = new HashSet<>();

    /**
     * False for null or a piece already claimed; methods are synchronized so concurrent claimers
     * cannot both win.
     */
    synchronized boolean claim(Object piece) {
        return piece != null && claimed.add(piece);
    }

    synchronized void release(Object piece) {
        claimed.remove(piece);
    }
}
