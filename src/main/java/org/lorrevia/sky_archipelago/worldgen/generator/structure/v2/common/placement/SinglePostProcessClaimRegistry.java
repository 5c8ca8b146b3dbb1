/*
 * Lets each piece instance be claimed once, compared by identity rather than equals, until it is
 * released; both methods are synchronized.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class SinglePostProcessClaimRegistry {
    private final Set<Object> claimed = Collections.newSetFromMap(new IdentityHashMap<>());

    synchronized boolean claim(Object piece) {
        // Returns false for null or for an instance that is already claimed.
        return piece != null && claimed.add(piece);
    }

    synchronized void release(Object piece) {
        claimed.remove(piece);
    }
}
