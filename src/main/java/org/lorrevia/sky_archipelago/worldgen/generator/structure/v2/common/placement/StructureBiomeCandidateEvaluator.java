/*
 * Decides whether candidate positions carry a biome a given structure may use, judged against the
 * biome sampled at a source point. The create factories sample the source biome once, optionally
 * under a deep dark projection scope, and record its id, its family and whether the structure's
 * own biome list contains it. evaluate(x, y, z) caches one Decision per quart cell and sends
 * misses to a Resolver; by default that is resolveNative, which consults a shared per-chunk
 * incompatibility cache before the structure's biome list. The of factories build an evaluator
 * around a caller-supplied resolver with no structure. Hit, miss and rejection counts plus the ids
 * seen are exposed through diagnostics().
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandDeepDarkBiomeProjector;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureBiomeRules;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class StructureBiomeCandidateEvaluator {
    private final ResourceLocation structureId;
    private final StructurePlacementCategory category;
    private final Structure structure;
    private final BiomeSource biomeSource;
    private final RandomState randomState;
    private final ResourceLocation sourceBiomeId;
    private final BiomeFamily sourceBiomeFamily;
    /**
     * True only when a source biome was sampled and the structure's biome list contains it; only
     * then can an exact source match come back as PREFERRED rather than ALLOWED.
     */
    private final boolean sourceBiomePreferred;
    /**
     * When set, a candidate outside the structure's list but in the same family as the source is
     * ALLOWED with nativeCompatible false instead of REJECTED. create enables it only for
     * GROUND_VILLAGE, and the of factories always enable it.
     */
    private final boolean familyRelaxationEnabled;
    private final boolean shipwrecksAllowedInAnyBiome;
    /**
     * Computes the decision for each quart-cell cache miss in evaluate(x, y, z).
     */
    private final Resolver resolver;
    private final ResourceKey<Level> dimension;
    private final IslandFieldSettingsKey settingsKey;
    private final SkyIslandChunkGenerator projectionGenerator;
    /**
     * Computed once in the constructor from the structure's biome holders; empty when there is no
     * structure.
     */
    private final Set<ResourceLocation> allowedBiomeIds;
    /**
     * Keyed by quart cell, so every block in the same 4x4x4 cell reuses the decision made for the
     * first block evaluated there.
     */
    private final Map<QuartKey, Decision> decisions = new ConcurrentHashMap<>();
    /**
     * Biome ids seen on cache misses, kept in first-seen order for diagnostics; null ids are not
     * added.
     */
    private final LinkedHashSet<ResourceLocation> sampledBiomeIds = new LinkedHashSet<>();
    private int cacheHits;
    private int cacheMisses;
    /**
     * Counts rejected results returned, including repeats served from the cache, so it can exceed
     * the number of distinct rejected cells.
     */
    private int rejectedCandidates;

    private StructureBiomeCandidateEvaluator(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            Structure structure,
            BiomeSource biomeSource,
            RandomState randomState,
            ResourceLocation sourceBiomeId,
            BiomeFamily sourceBiomeFamily,
            boolean sourceBiomePreferred,
            boolean familyRelaxationEnabled,
            boolean shipwrecksAllowedInAnyBiome,
            Resolver resolver,
            ResourceKey<Level> dimension,
            IslandFieldSettingsKey settingsKey,
            SkyIslandChunkGenerator projectionGenerator
    ) {
        this.structureId = structureId;
        this.category = category;
        this.structure = structure;
        this.biomeSource = biomeSource;
        this.randomState = randomState;
        this.sourceBiomeId = sourceBiomeId;
        // Normalising null to UNKNOWN lets family comparisons use == and lets diagnostics() call
        // name() without a null check.
        this.sourceBiomeFamily = sourceBiomeFamily == null ? BiomeFamily.UNKNOWN : sourceBiomeFamily;
        this.sourceBiomePreferred = sourceBiomePreferred;
        this.familyRelaxationEnabled = familyRelaxationEnabled;
        this.shipwrecksAllowedInAnyBiome = shipwrecksAllowedInAnyBiome;
        // The bound resolveNative reads fields only when it is called, so allowedBiomeIds being
        // assigned after this line is fine.
        this.resolver = resolver == null ? this::resolveNative : resolver;
        this.dimension = dimension == null ? Level.OVERWORLD : dimension;
        this.settingsKey = settingsKey;
        this.projectionGenerator = projectionGenerator;
        this.allowedBiomeIds = allowedBiomeIds(structure);
    }

    public static StructureBiomeCandidateEvaluator create(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            Structure structure,
            BiomeSource biomeSource,
            RandomState randomState,
            int sourceX,
            int sourceY,
            int sourceZ
    ) {
        // Delegates with no settings: no any-biome shipwreck override, no settings key for the
        // incompatibility cache, and no projection generator.
        return create(structureId, category, structure, biomeSource, randomState, sourceX, sourceY, sourceZ, null);
    }

    public static StructureBiomeCandidateEvaluator create(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            Structure structure,
            BiomeSource biomeSource,
            RandomState randomState,
            SkyIslandChunkGenerator projectionGenerator,
            int sourceX,
            int sourceY,
            int sourceZ,
            SkyIslandSettings settings
    ) {
        // Only reorders the arguments so that the projection generator comes last for the shared
        // private factory.
        return create(structureId, category, structure, biomeSource, randomState, sourceX, sourceY, sourceZ, settings, projectionGenerator);
    }

    public static StructureBiomeCandidateEvaluator create(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            Structure structure,
            BiomeSource biomeSource,
            RandomState randomState,
            int sourceX,
            int sourceY,
            int sourceZ,
            SkyIslandSettings settings
    ) {
        return create(structureId, category, structure, biomeSource, randomState, sourceX, sourceY, sourceZ, settings, null);
    }

    private static StructureBiomeCandidateEvaluator create(
            ResourceLocation structureId,
            StructurePlacementCategory category,
            Structure structure,
            BiomeSource biomeSource,
            RandomState randomState,
            int sourceX,
            int sourceY,
            int sourceZ,
            SkyIslandSettings settings,
            SkyIslandChunkGenerator projectionGenerator
    ) {
        // The source is sampled through the same projection path as the candidates, so exact and
        // family matches compare like with like.
        Holder<Biome> sourceBiome = sampleProjected(biomeSource, randomState, sourceX, sourceY, sourceZ, projectionGenerator, structure);
        ResourceLocation sourceBiomeId = biomeId(sourceBiome);
        // Builds a second allowedBiomeIds set here, because the constructor's copy does not exist
        // yet.
        boolean sourceBiomePreferred = sourceBiome != null
                && structure != null
                && allowedBiomeIds(structure).contains(sourceBiomeId);
        return new StructureBiomeCandidateEvaluator(
                structureId,
                category,
                structure,
                biomeSource,
                randomState,
                sourceBiomeId,
                classifyFamily(sourceBiome, sourceBiomeId),
                sourceBiomePreferred,
                category == StructurePlacementCategory.GROUND_VILLAGE,
                settings != null && settings.advanced().shipwrecksAllowedInAnyBiome(),
                null,
                Level.OVERWORLD,
                settings == null ? null : IslandFieldSettingsKey.from(settings),
                projectionGenerator
        );
    }

    /**
     * Without a holder, classifyFamily falls back to keyword matching on the id's path, so for
     * example "snowy_taiga" is classed as TAIGA.
     */
    public static StructureBiomeCandidateEvaluator of(ResourceLocation sourceBiomeId, Resolver resolver) {
        return of(sourceBiomeId, classifyFamily(null, sourceBiomeId), resolver);
    }

    /**
     * Builds an evaluator with no structure or biome source, so decisions come from the given
     * resolver. If that is null, resolveNative samples nothing and allows every position. An exact
     * source match is always PREFERRED here because sourceBiomePreferred is fixed to true.
     */
    public static StructureBiomeCandidateEvaluator of(ResourceLocation sourceBiomeId, BiomeFamily sourceBiomeFamily, Resolver resolver) {
        return new StructureBiomeCandidateEvaluator(
                null,
                null,
                null,
                null,
                null,
                sourceBiomeId,
                sourceBiomeFamily,
                true,
                true,
                false,
                resolver,
                Level.OVERWORLD,
                null,
                null
        );
    }

    /**
     * Entry point for block positions: a cache hit returns the stored decision, and a miss
     * resolves, stores and records the biome id. Counters are updated on both paths.
     */
    public Decision evaluate(int x, int y, int z) {
        // Blocks are shifted right by two per axis, so block (5, -1, 10) becomes quart (1, -1, 2),
        // the same cell as block (4, -4, 8).
        QuartKey key = QuartKey.fromBlock(x, y, z);
        Decision cached = decisions.get(key);
        if (cached != null) {
            cacheHits++;
            if (!cached.accepted()) {
                rejectedCandidates++;
            }
            return cached;
        }
        cacheMisses++;
        Decision resolved = resolver.resolve(x, y, z);
        decisions.put(key, resolved);
        if (resolved.biomeId() != null) {
            sampledBiomeIds.add(resolved.biomeId());
        }
        if (!resolved.accepted()) {
            rejectedCandidates++;
        }
        return resolved;
    }

    /**
     * Wraps evaluate for island anchor filtering, so anchor checks share this evaluator's cache
     * and counters. The filter key pairs the caller's mode with the source biome id.
     */
    public IslandAnchorBiomeFilter asIslandAnchorBiomeFilter(String mode) {
        return new IslandAnchorBiomeFilter(
                new IslandAnchorBiomeFilter.Key(mode, sourceBiomeId),
                candidate -> toAnchorDecision(evaluate(candidate.site().x(), candidate.site().y(), candidate.site().z()))
        );
    }

    public boolean hasPreferredBiome() {
        return sourceBiomePreferred;
    }

    public Set<ResourceLocation> allowedBiomeIds() {
        return allowedBiomeIds;
    }

    /**
     * Samples a position for the profile cache without making a decision or touching the cache or
     * counters.
     */
    IslandBiomeProfileCache.Sample sample(int x, int y, int z) {
        Holder<Biome> biome = sampleProjected(biomeSource, randomState, x, y, z, projectionGenerator, structure);
        ResourceLocation biomeId = biomeId(biome);
        return new IslandBiomeProfileCache.Sample(biomeId, classifyFamily(biome, biomeId));
    }

    /**
     * Decides from a precomputed sample using only the structure's biome list. It never consults
     * or updates the shared incompatibility cache, and it leaves the decision cache and counters
     * untouched. A null sample is allowed, with no biome.
     */
    Decision evaluate(IslandBiomeProfileCache.Sample sample) {
        if (sample == null) {
            return Decision.allowed(null);
        }
        ResourceLocation biomeId = sample.biomeId();
        BiomeFamily biomeFamily = sample.family() == null ? BiomeFamily.UNKNOWN : sample.family();
        // Exact and family matches exclude each other: a family match requires that the ids
        // differ.
        boolean exactSourceMatch = sourceBiomeId != null && sourceBiomeId.equals(biomeId);
        boolean familyMatch = biomeFamily != BiomeFamily.UNKNOWN
                && sourceBiomeFamily != BiomeFamily.UNKNOWN
                && biomeFamily == sourceBiomeFamily
                && !exactSourceMatch;
        SourceMatch sourceMatch = exactSourceMatch ? SourceMatch.EXACT : familyMatch ? SourceMatch.FAMILY : SourceMatch.NONE;
        // A structure whose biome list is empty rejects every biome here unless any-biome
        // placement applies. Without a structure or a sampled biome, every biome is allowed.
        if (biomeId != null && structure != null && !allowsAnyBiome(structureId, shipwrecksAllowedInAnyBiome)) {
            if (!allowedBiomeIds.contains(biomeId)) {
                if (familyRelaxationEnabled && familyMatch) {
                    return Decision.allowed(biomeId, SourceMatch.FAMILY, false, biomeFamily);
                }
                return Decision.rejected(biomeId, sourceMatch, biomeFamily);
            }
            // A listed biome is preferred only when it is also the source biome and the source was
            // itself listed; every other listed biome is allowed as natively compatible.
            return exactSourceMatch && sourceBiomePreferred
                    ? Decision.preferred(biomeId, SourceMatch.EXACT, biomeFamily)
                    : Decision.allowed(biomeId, sourceMatch, true, biomeFamily);
        }
        // Reached when no biome id was sampled, when there is no structure, or when the structure
        // may use any biome.
        return exactSourceMatch && sourceBiomePreferred
                ? Decision.preferred(biomeId, SourceMatch.EXACT, biomeFamily)
                : Decision.allowed(biomeId, sourceMatch, true, biomeFamily);
    }

    public Diagnostics diagnostics() {
        return new Diagnostics(
                sourceBiomeId,
                sourceBiomeFamily.name(),
                cacheHits,
                cacheMisses,
                rejectedCandidates,
                sampledBiomeIds.stream().map(ResourceLocation::toString).toList()
        );
    }

    /**
     * Default resolver. It samples the biome, then decides in this order: no biome or structure
     * allows, any-biome rules allow, then a cached per-chunk verdict is used. Only when neither
     * verdict is cached is the structure's list checked, and that result is recorded for later
     * lookups.
     */
    private Decision resolveNative(int x, int y, int z) {
        Holder<Biome> biome = sampleProjected(biomeSource, randomState, x, y, z, projectionGenerator, structure);
        ResourceLocation biomeId = biomeId(biome);
        BiomeFamily biomeFamily = classifyFamily(biome, biomeId);
        boolean exactSourceMatch = sourceBiomeId != null && sourceBiomeId.equals(biomeId);
        boolean familyMatch = biomeFamily != BiomeFamily.UNKNOWN
                && sourceBiomeFamily != BiomeFamily.UNKNOWN
                && biomeFamily == sourceBiomeFamily
                && !exactSourceMatch;
        if (biome == null || structure == null) {
            return Decision.allowed(biomeId,
                    exactSourceMatch ? SourceMatch.EXACT : familyMatch ? SourceMatch.FAMILY : SourceMatch.NONE,
                    true,
                    biomeFamily);
        }
        if (allowsAnyBiome(structureId, shipwrecksAllowedInAnyBiome)) {
            return exactSourceMatch && sourceBiomePreferred
                    ? Decision.preferred(biomeId, SourceMatch.EXACT, biomeFamily)
                    : Decision.allowed(biomeId, exactSourceMatch ? SourceMatch.EXACT : familyMatch ? SourceMatch.FAMILY : SourceMatch.NONE, true, biomeFamily);
        }

        // Chunk coordinates come from an arithmetic shift, so block x = -1 gives chunk -1 and x =
        // 17 gives chunk 1.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // The lookup takes the structure, biome, category, dimension, settings key and chunk. Any
        // result other than COMPATIBLE or INCOMPATIBLE falls through to the list check below.
        StructureBiomeIncompatibilityCache.Compatibility compatibility = StructureBiomeIncompatibilityCache.lookup(
                structureId,
                biomeId,
                category,
                dimension,
                settingsKey,
                chunkX,
                chunkZ
        );
        if (compatibility == StructureBiomeIncompatibilityCache.Compatibility.COMPATIBLE) {
            return exactSourceMatch && sourceBiomePreferred
                    ? Decision.preferred(biomeId, SourceMatch.EXACT, biomeFamily)
                    : Decision.allowed(biomeId, exactSourceMatch ? SourceMatch.EXACT : familyMatch ? SourceMatch.FAMILY : SourceMatch.NONE, true, biomeFamily);
        }
        if (compatibility == StructureBiomeIncompatibilityCache.Compatibility.INCOMPATIBLE) {
            // Even a cached incompatible verdict is relaxed for same-family biomes when relaxation
            // is on, giving ALLOWED but not natively compatible.
            if (familyRelaxationEnabled && familyMatch) {
                return Decision.allowed(biomeId, SourceMatch.FAMILY, false, biomeFamily);
            }
            return Decision.rejected(
                    biomeId,
                    familyMatch ? SourceMatch.FAMILY : exactSourceMatch ? SourceMatch.EXACT : SourceMatch.NONE,
                    biomeFamily
            );
        }
        // First decision for this key: the structure's own biome list decides, and the verdict is
        // stored so later candidates with the same key skip the list check.
        if (!allowedBiomeIds.contains(biomeId)) {
            StructureBiomeIncompatibilityCache.record(
                    structureId,
                    biomeId,
                    category,
                    dimension,
                    settingsKey,
                    chunkX,
                    chunkZ,
                    StructureBiomeIncompatibilityCache.Compatibility.INCOMPATIBLE
            );
            if (familyRelaxationEnabled && familyMatch) {
                return Decision.allowed(biomeId, SourceMatch.FAMILY, false, biomeFamily);
            }
            return Decision.rejected(
                    biomeId,
                    familyMatch ? SourceMatch.FAMILY : exactSourceMatch ? SourceMatch.EXACT : SourceMatch.NONE,
                    biomeFamily
            );
        }
        StructureBiomeIncompatibilityCache.record(
                structureId,
                biomeId,
                category,
                dimension,
                settingsKey,
                chunkX,
                chunkZ,
                StructureBiomeIncompatibilityCache.Compatibility.COMPATIBLE
        );
        return exactSourceMatch && sourceBiomePreferred
                ? Decision.preferred(biomeId, SourceMatch.EXACT, biomeFamily)
                : Decision.allowed(biomeId, exactSourceMatch ? SourceMatch.EXACT : familyMatch ? SourceMatch.FAMILY : SourceMatch.NONE, true, biomeFamily);
    }

    /**
     * Convenience form that never applies the shipwreck any-biome setting.
     */
    static boolean allowsAnyBiome(ResourceLocation structureId) {
        return allowsAnyBiome(structureId, false);
    }

    static boolean allowsAnyBiome(ResourceLocation structureId, boolean shipwrecksAllowedInAnyBiome) {
        return StructureBiomeRules.allowsAnyBiome(structureId, shipwrecksAllowedInAnyBiome);
    }

    /**
     * Converts block coordinates to quart coordinates and asks the biome source, using the random
     * state's climate sampler. It returns null when either input is missing.
     */
    private static Holder<Biome> sample(BiomeSource biomeSource, RandomState randomState, int x, int y, int z) {
        if (biomeSource == null || randomState == null) {
            return null;
        }
        return biomeSource.getNoiseBiome(
                QuartPos.fromBlock(x),
                QuartPos.fromBlock(y),
                QuartPos.fromBlock(z),
                randomState.sampler()
        );
    }

    private static Holder<Biome> sampleProjected(
            BiomeSource biomeSource,
            RandomState randomState,
            int x,
            int y,
            int z,
            SkyIslandChunkGenerator projectionGenerator,
            Structure structure
    ) {
        if (projectionGenerator == null) {
            return sample(biomeSource, randomState, x, y, z);
        }
        // Try-with-resources closes the projection scope right after the single sample, so the
        // projection is active only for that lookup.
        try (SkyIslandDeepDarkBiomeProjector.Scope ignored = SkyIslandDeepDarkBiomeProjector.activateForStructureGeneration(
                projectionGenerator,
                randomState,
                null,
                structure
        )) {
            return sample(biomeSource, randomState, x, y, z);
        }
    }

    /**
     * A holder without a registry key yields a null id, just as a null holder does.
     */
    private static ResourceLocation biomeId(Holder<Biome> biome) {
        return biome == null
                ? null
                : biome.unwrapKey()
                .map(ResourceKey::location)
                .orElse(null);
    }

    /**
     * Holders without a key are skipped. The result is an immutable copy, so callers of
     * allowedBiomeIds() cannot change it.
     */
    private static Set<ResourceLocation> allowedBiomeIds(Structure structure) {
        if (structure == null) {
            return Set.of();
        }
        LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
        structure.biomes().stream()
                .flatMap(holder -> holder.unwrapKey().stream())
                .forEach(key -> ids.add(key.location()));
        return Set.copyOf(ids);
    }

    /**
     * Holder checks come first, tags before exact biome keys, and the first match wins. Without a
     * holder, or when none matches, it falls back to substrings of the lower-cased path, again
     * with the first match winning: "mangrove_swamp" gives SWAMP and "frozen_river" gives SNOWY.
     */
    private static BiomeFamily classifyFamily(Holder<Biome> biome, ResourceLocation biomeId) {
        if (biome != null) {
            if (biome.is(BiomeTags.IS_SAVANNA)) {
                return BiomeFamily.SAVANNA;
            }
            if (biome.is(BiomeTags.IS_TAIGA)) {
                return BiomeFamily.TAIGA;
            }
            if (biome.is(BiomeTags.IS_JUNGLE)) {
                return BiomeFamily.JUNGLE;
            }
            if (biome.is(Biomes.DESERT)) {
                return BiomeFamily.DESERT;
            }
            if (biome.is(Biomes.SWAMP) || biome.is(Biomes.MANGROVE_SWAMP)) {
                return BiomeFamily.SWAMP;
            }
            if (biome.is(Biomes.MUSHROOM_FIELDS)) {
                return BiomeFamily.MUSHROOM;
            }
            if (biome.is(Biomes.PLAINS) || biome.is(Biomes.SUNFLOWER_PLAINS) || biome.is(Biomes.MEADOW)) {
                return BiomeFamily.PLAINS;
            }
            if (biome.is(Biomes.SNOWY_PLAINS)
                    || biome.is(Biomes.ICE_SPIKES)
                    || biome.is(Biomes.SNOWY_TAIGA)
                    || biome.is(Biomes.GROVE)) {
                return BiomeFamily.SNOWY;
            }
        }
        if (biomeId == null) {
            return BiomeFamily.UNKNOWN;
        }
        String path = biomeId.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("mushroom")) {
            return BiomeFamily.MUSHROOM;
        }
        if (path.contains("mangrove") || path.contains("swamp")) {
            return BiomeFamily.SWAMP;
        }
        if (path.contains("savanna")) {
            return BiomeFamily.SAVANNA;
        }
        // Tested before the snow keywords, so a path such as "snowy_taiga" resolves to TAIGA.
        if (path.contains("taiga")) {
            return BiomeFamily.TAIGA;
        }
        if (path.contains("jungle")) {
            return BiomeFamily.JUNGLE;
        }
        if (path.contains("desert")) {
            return BiomeFamily.DESERT;
        }
        if (path.contains("snow") || path.contains("frozen") || path.contains("ice")) {
            return BiomeFamily.SNOWY;
        }
        if (path.contains("plains") || path.contains("meadow")) {
            return BiomeFamily.PLAINS;
        }
        return BiomeFamily.UNKNOWN;
    }

    /**
     * Carries over only the status and biome id; the source match, compatibility flag and family
     * are dropped.
     */
    private static IslandAnchorBiomeFilter.Decision toAnchorDecision(Decision decision) {
        return switch (decision.status()) {
            case REJECTED -> IslandAnchorBiomeFilter.Decision.rejected(decision.biomeId());
            case ALLOWED -> IslandAnchorBiomeFilter.Decision.allowed(decision.biomeId());
            case PREFERRED -> IslandAnchorBiomeFilter.Decision.preferred(decision.biomeId());
        };
    }

    public enum Status {
        REJECTED,
        ALLOWED,
        PREFERRED
    }

    /**
     * How a candidate's biome relates to the source: the same id, a different id in the same
     * non-UNKNOWN family, or neither.
     */
    public enum SourceMatch {
        NONE,
        EXACT,
        FAMILY
    }

    /**
     * Coarse biome groups used only for same-family relaxation; UNKNOWN never counts as a match.
     */
    public enum BiomeFamily {
        UNKNOWN,
        PLAINS,
        DESERT,
        SAVANNA,
        SNOWY,
        TAIGA,
        JUNGLE,
        SWAMP,
        MUSHROOM
    }

    @FunctionalInterface
    public interface Resolver {
        Decision resolve(int x, int y, int z);
    }

    /**
     * nativeCompatible is false for every rejection and for family-relaxed allowances, and true
     * otherwise.
     */
    public record Decision(
            Status status,
            ResourceLocation biomeId,
            SourceMatch sourceMatch,
            boolean nativeCompatible,
            BiomeFamily biomeFamily
    ) {
        /**
         * Short forms default to no source match and UNKNOWN family, except preferred, which
         * implies an EXACT match.
         */
        public static Decision rejected(ResourceLocation biomeId) {
            return new Decision(Status.REJECTED, biomeId, SourceMatch.NONE, false, BiomeFamily.UNKNOWN);
        }

        public static Decision rejected(ResourceLocation biomeId, SourceMatch sourceMatch, BiomeFamily biomeFamily) {
            return new Decision(Status.REJECTED, biomeId, sourceMatch, false, biomeFamily);
        }

        public static Decision allowed(ResourceLocation biomeId) {
            return new Decision(Status.ALLOWED, biomeId, SourceMatch.NONE, true, BiomeFamily.UNKNOWN);
        }

        public static Decision allowed(ResourceLocation biomeId, SourceMatch sourceMatch, boolean nativeCompatible, BiomeFamily biomeFamily) {
            return new Decision(Status.ALLOWED, biomeId, sourceMatch, nativeCompatible, biomeFamily);
        }

        public static Decision preferred(ResourceLocation biomeId) {
            return new Decision(Status.PREFERRED, biomeId, SourceMatch.EXACT, true, BiomeFamily.UNKNOWN);
        }

        public static Decision preferred(ResourceLocation biomeId, SourceMatch sourceMatch, BiomeFamily biomeFamily) {
            return new Decision(Status.PREFERRED, biomeId, sourceMatch, true, biomeFamily);
        }

        /**
         * Both ALLOWED and PREFERRED count as accepted.
         */
        public boolean accepted() {
            return status != Status.REJECTED;
        }
    }

    /**
     * Cache key holding quart coordinates, the block coordinates shifted right by two.
     */
    private record QuartKey(int x, int y, int z) {
        static QuartKey fromBlock(int x, int y, int z) {
            return new QuartKey(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
        }
    }

    /**
     * Snapshot of the counters at call time, with the sampled ids as strings in the order they
     * were first seen.
     */
    public record Diagnostics(
            ResourceLocation sourceBiomeId,
            String sourceBiomeFamily,
            int cacheHits,
            int cacheMisses,
            int rejectedCandidates,
            List<String> sampledBiomeIds
    ) {
    }
}
