/*
 * Counts five kinds of work for one structure placement against fixed limits chosen by strategy.
 * Each try method either consumes work and returns true, or returns false without consuming
 * anything once the limit is reached. The first refusal for a given limit is added to the
 * exhausted set and recorded in the performance metrics. stopReason and snapshot expose the usage
 * and the exhausted limits.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

import java.util.EnumSet;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.resources.ResourceLocation;

import org.lorrevia.sky_archipelago.worldgen.WorldgenPerformanceMetrics;

public final class UndergroundWorkBudget {

    private final int candidateLimit;
    private final int sliceLimit;
    private final int terrainSampleLimit;
    private final int descriptorSampleLimit;
    private final int supportCheckLimit;
    private final EnumSet<Limit> exhausted = EnumSet.noneOf(Limit.class);

    private int candidates;
    private int slices;
    private int terrainSamples;
    private int descriptorSamples;
    private int supportChecks;

    private UndergroundWorkBudget(
        int candidateLimit,
        int sliceLimit,
        int terrainSampleLimit,
        int descriptorSampleLimit,
        int supportCheckLimit
    ) {
        this.candidateLimit = candidateLimit;
        this.sliceLimit = sliceLimit;
        this.terrainSampleLimit = terrainSampleLimit;
        this.descriptorSampleLimit = descriptorSampleLimit;
        this.supportCheckLimit = supportCheckLimit;
    }

    /**
     * Limits are, in order: candidates, slices, terrain samples, descriptor samples and support
     * checks. Strategies are compared with ==, so a null or other strategy falls through to the
     * last set.
     */
    public static UndergroundWorkBudget forPlacement(ResourceLocation structureId, UndergroundStrategySelector.Strategy strategy) {
        if (strategy == UndergroundStrategySelector.Strategy.STATIC_FOOTPRINT) {
            return new UndergroundWorkBudget(1400, 1200, 32000, 8000, 50000);
        }
        if (strategy == UndergroundStrategySelector.Strategy.DYNAMIC_JIGSAW) {
            return new UndergroundWorkBudget(1200, 96, 24000, 6000, 40000);
        }
        if (strategy == UndergroundStrategySelector.Strategy.DYNAMIC_MINESHAFT) {
            return new UndergroundWorkBudget(2400, 1600, 40000, 8000, 50000);
        }
        return new UndergroundWorkBudget(1800, 1200, 32000, 8000, 50000);
    }

    public boolean tryCandidate() {
        // The current count goes in by value and the lambda writes the incremented count back to
        // the field.
        return consume(Limit.CANDIDATES, candidates, candidateLimit, value -> candidates = value);
    }

    public boolean trySlice() {
        return consume(Limit.SLICES, slices, sliceLimit, value -> slices = value);
    }

    public boolean tryTerrainSample() {
        return consume(Limit.TERRAIN_SAMPLES, terrainSamples, terrainSampleLimit, value -> terrainSamples = value);
    }

    public boolean tryDescriptorSample() {
        return consume(Limit.DESCRIPTOR_SAMPLES, descriptorSamples, descriptorSampleLimit, value -> descriptorSamples = value);
    }

    public boolean trySupportChecks(int count) {
        // A zero or negative count consumes nothing and returns true; otherwise the limit may be
        // reached exactly, e.g. at limit 50000 with 49999 used, a count of 1 passes and a count of
        // 2 fails without consuming anything.
        int amount = Math.max(0, count);
        if (supportChecks + amount > supportCheckLimit) {
            markExhausted(Limit.SUPPORT_CHECKS);
            return false;
        }
        supportChecks += amount;
        return true;
    }

    public String stopReason() {
        // EnumSet iterates in declaration order, so the reason names the earliest-declared
        // exhausted limit, not the first one hit.
        return exhausted.isEmpty() ? "none" : "budget_" + exhausted.iterator().next().name().toLowerCase();
    }

    public Snapshot snapshot() {
        return new Snapshot(candidates, slices, terrainSamples, descriptorSamples, supportChecks,
            exhausted.stream().map(Enum::name).sorted().toList());
    }

    private boolean consume(Limit limit, int used, int maximum, IntConsumer setter) {
        // Once the count equals the maximum, each further call fails and the count stays at the
        // maximum, e.g. with 96 slices the 97th call fails.
        if (used >= maximum) {
            markExhausted(limit);
            return false;
        }
        setter.accept(used + 1);
        return true;
    }

    // Records the metric only the first time a given limit is hit.
    private void markExhausted(Limit limit) {
        if (exhausted.add(limit)) {
            WorldgenPerformanceMetrics.recordStructureBudgetExhaustion();
        }
    }

    /**
     * Declaration order decides which limit stopReason reports.
     */
    public enum Limit {
        CANDIDATES,
        SLICES,
        TERRAIN_SAMPLES,
        DESCRIPTOR_SAMPLES,
        SUPPORT_CHECKS
    }

    public record Snapshot(
        int candidates,
        int slices,
        int terrainSamples,
        int descriptorSamples,
        int supportChecks,
        List<String> exhaustedLimits
    ) {
    }
}
