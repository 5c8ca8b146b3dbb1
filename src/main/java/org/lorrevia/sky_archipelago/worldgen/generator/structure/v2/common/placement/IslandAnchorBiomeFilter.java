/*
 * Pairs an identifying key with a pluggable evaluator that rates an island placement candidate as
 * rejected, allowed or preferred, optionally naming the biome behind the verdict. NONE is the
 * pass-through filter: it prefers every candidate and gives no biome id.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.IslandPlacementSite;

public final class IslandAnchorBiomeFilter {
    /**
     * Declared before NONE, so the key already exists when NONE is constructed.
     */
    public static final Key NONE_KEY = new Key("none", null);
    public static final IslandAnchorBiomeFilter NONE =
        new IslandAnchorBiomeFilter(NONE_KEY, candidate -> Decision.preferred(null));

    private final Key key;
    private final Evaluator evaluator;

    public IslandAnchorBiomeFilter(Key key, Evaluator evaluator) {
        // Null arguments fall back to NONE's key and evaluator, so key() and evaluate() have a
        // target whenever NONE is already set.
        this.key = key == null ? NONE_KEY : key;
        this.evaluator = evaluator == null ? NONE.evaluator : evaluator;
    }

    public Key key() {
        return key;
    }

    public Decision evaluate(Candidate candidate) {
        return evaluator.evaluate(candidate);
    }

    public interface Evaluator {
        Decision evaluate(Candidate candidate);
    }

    public enum Status {
        REJECTED,
        ALLOWED,
        PREFERRED
    }

    public record Key(String mode, ResourceLocation sourceBiomeId) {
    }

    public record Candidate(IslandPlacementSite site, ChunkPos canonicalStartChunk) {
    }

    public record Decision(Status status, ResourceLocation biomeId) {
        public static Decision rejected(ResourceLocation biomeId) {
            return new Decision(Status.REJECTED, biomeId);
        }

        public static Decision allowed(ResourceLocation biomeId) {
            return new Decision(Status.ALLOWED, biomeId);
        }

        public static Decision preferred(ResourceLocation biomeId) {
            return new Decision(Status.PREFERRED, biomeId);
        }

        /**
         * Both ALLOWED and PREFERRED count as accepted; only REJECTED fails.
         */
        public boolean accepted() {
            return status != Status.REJECTED;
        }
    }
}
