/*
 * Decides whether a candidate source chunk on a host island has an acceptable biome for a ground
 * structure. evaluate samples the terrain top at the chunk's middle block, fetches a biome sample
 * through IslandBiomeProfileCache keyed by seed, dimension, settings, layout seed, host preview
 * and variant rank, asks the evaluator for a decision and converts it into the selector's
 * Evaluation. eligible screens out whole hosts that the profile cache marks as complete near
 * misses.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.HostIsland;

public final class DefaultGroundBiomeProfileGate {
    private final StructureBiomeCandidateEvaluator evaluator;
    private final long levelSeed;
    private final ResourceKey<Level> dimension;
    private final IslandFieldSettingsKey settingsKey;
    private final IslandField islandField;
    private final SkyIslandSettings settings;

    public DefaultGroundBiomeProfileGate(StructureBiomeCandidateEvaluator evaluator,
                                         long levelSeed,
                                         ResourceKey<Level> dimension,
                                         IslandField islandField,
                                         SkyIslandSettings settings) {
        this.evaluator = evaluator;
        this.levelSeed = levelSeed;
        // A null dimension is treated as the overworld, so cache keys built from it are never
        // null.
        this.dimension = dimension == null ? Level.OVERWORLD : dimension;
        // The settings key is derived once here and reused for every cache lookup.
        this.settingsKey = IslandFieldSettingsKey.from(settings);
        this.islandField = islandField;
        this.settings = settings;
    }

    public GroundSourceCandidateSelector.Evaluation evaluate(GroundSourceCandidateSelector.RawCandidate candidate) {
        int x = candidate.chunkPos().getMiddleBlockX();
        int z = candidate.chunkPos().getMiddleBlockZ();
        // Samples the column at the chunk's center block; for example, chunk 3 gives block 56 (3 *
        // 16 + 8).
        TerrainColumn column = islandField.sampleColumn(x, z, settings);
        // When no terrain exists at that column, the host preview's Y is used instead, so the
        // biome sample always has a height.
        int y = column.exists() ? column.topY() : candidate.host().preview().y();
        // The raw evaluator sample is passed as a supplier, leaving it to the cache whether to run
        // it; the cache key holds only the host preview and variant rank, not this X, Y and Z.
        IslandBiomeProfileCache.Sample sample = IslandBiomeProfileCache.sample(
            levelSeed,
            dimension,
            settingsKey,
            islandField.layoutSeed(),
            candidate.host().preview(),
            candidate.variantRank(),
            () -> evaluator.sample(x, y, z)
        );
        StructureBiomeCandidateEvaluator.Decision decision = evaluator.evaluate(sample);
        return switch (decision.status()) {
            case REJECTED -> GroundSourceCandidateSelector.Evaluation.rejected(decision.biomeId(), sourceMatch(decision.sourceMatch()));
            // Only allowed decisions carry the native-compatible flag; rejected and preferred
            // evaluations are built without it.
            case ALLOWED -> GroundSourceCandidateSelector.Evaluation.allowed(decision.biomeId(), sourceMatch(decision.sourceMatch()), decision.nativeCompatible());
            case PREFERRED -> GroundSourceCandidateSelector.Evaluation.preferred(decision.biomeId(), sourceMatch(decision.sourceMatch()));
        };
    }

    /**
     * A host is eligible unless the profile cache reports it as a complete near miss for the
     * evaluator's allowed biome ids.
     */
    public boolean eligible(HostIsland host) {
        return !IslandBiomeProfileCache.isCompleteNearMiss(
            levelSeed,
            dimension,
            settingsKey,
            islandField.layoutSeed(),
            host.preview(),
            evaluator.allowedBiomeIds()
        );
    }

    /**
     * Translates the evaluator's match constants into the selector's one by one; because the
     * switch is exhaustive, a new evaluator constant stops this from compiling until it is mapped.
     */
    private static GroundSourceCandidateSelector.SourceMatch sourceMatch(StructureBiomeCandidateEvaluator.SourceMatch sourceMatch) {
        return switch (sourceMatch) {
            case NONE -> GroundSourceCandidateSelector.SourceMatch.NONE;
            case EXACT -> GroundSourceCandidateSelector.SourceMatch.EXACT;
            case FAMILY -> GroundSourceCandidateSelector.SourceMatch.FAMILY;
        };
    }
}
