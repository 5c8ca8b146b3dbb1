/*
 * Stateless predicates that decide which placement path a structure takes: sky routing, dynamic
 * underground anchors, village pre-anchor planning, igloo anchor-first, canonical island anchors,
 * retries and native fallback. Most checks combine a placement category with a structure id,
 * matched by exact namespace and path, by tokens or substrings of the id, or by delegating to the
 * engines that own those structure types. The category used for routing comes from
 * effectiveCategoryForGenerationStep, which demotes non-jigsaw villages to default and turns
 * default or small ground categories into underground when the structure generates in the
 * underground structures step.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureGenerationAttemptService;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.IslandAwareStructureAnchorResolver;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructureBiomeCandidateEvaluator;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.ground.IglooPlacementEngine;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground.UndergroundV2PlacementEngine;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.village.VillagePreAnchorPlanner;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementPolicy;
import org.lorrevia.sky_archipelago.worldgen.structure.underground.UndergroundPlacementBehavior;

public final class StructureRoutingPolicy {
    private StructureRoutingPolicy() {
    }

    /**
     * True only for the underground category combined with the dynamic-anchor-first behavior.
     */
    public static boolean usesDynamicAnchorPipeline(
        StructurePlacementCategory category,
        UndergroundPlacementBehavior behavior
    ) {
        return category == StructurePlacementCategory.UNDERGROUND
            && behavior == UndergroundPlacementBehavior.DYNAMIC_ANCHOR_FIRST;
    }

    public static boolean isV2SmallGroundCategory(StructurePlacementCategory category) {
        return category == StructurePlacementCategory.SMALL_SKY
            || category == StructurePlacementCategory.SURFACE_SKY
            || category == StructurePlacementCategory.HAMLET_SKY;
    }

    /**
     * Either category being SKY routes to v2 at once. Otherwise only a DEFAULT configured category
     * with a non-null id is checked against the configured sky tokens, skipping blank ones; a
     * token matches when the lowercased path or full id contains it, so token sky matches
     * mod:sky_temple.
     */
    public static boolean shouldRouteSkyToV2(
        ResourceLocation structureId,
        StructurePlacementCategory configuredCategory,
        StructurePlacementCategory effectiveCategory,
        SkyIslandSettings settings
    ) {
        if (
            configuredCategory == StructurePlacementCategory.SKY
                || effectiveCategory == StructurePlacementCategory.SKY
        ) {
            return true;
        }
        if (configuredCategory != StructurePlacementCategory.DEFAULT || structureId == null) {
            return false;
        }

        String path = structureId.getPath().toLowerCase(Locale.ROOT);
        String fullId = structureId.toString().toLowerCase(Locale.ROOT);
        for (String token : settings.advanced().structurePlacementPolicy().skyCategoryTokens()) {
            if (token.isBlank()) {
                continue;
            }
            if (path.contains(token) || fullId.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the one category as both the configured and the effective category.
     */
    public static boolean shouldRouteSkyToV2(
        ResourceLocation structureId,
        StructurePlacementCategory category,
        SkyIslandSettings settings
    ) {
        return shouldRouteSkyToV2(structureId, category, category, settings);
    }

    public static boolean isMineshaftDynamic(ResourceLocation structureId) {
        return isVanillaMineshaft(structureId) || isMineshaftVariant(structureId);
    }

    public static boolean isVanillaMineshaft(ResourceLocation structureId) {
        return UndergroundV2PlacementEngine.isVanillaMineshaft(structureId);
    }

    public static boolean isMineshaftVariant(ResourceLocation structureId) {
        return UndergroundV2PlacementEngine.isMineshaftVariant(structureId);
    }

    /**
     * Exact match on the namespace and one of two paths; a null id gives false.
     */
    public static boolean isValhelsiaUndergroundRoom(ResourceLocation structureId) {
        if (structureId == null || !"valhelsia_structures".equals(structureId.getNamespace())) {
            return false;
        }
        String path = structureId.getPath();
        return "spawner_room".equals(path) || "deep_spawner_room".equals(path);
    }

    public static boolean isVanillaVillage(ResourceLocation structureId) {
        if (structureId == null) {
            return false;
        }

        // The lowercased id is split on runs of characters other than lowercase letters and
        // digits, and a whole token must equal village or villages: minecraft:village_plains gives
        // minecraft, village, plains and matches, while mod:villager_hut does not.
        String id = structureId.toString().toLowerCase(Locale.ROOT);
        String[] tokens = id.split("[^a-z0-9]+");
        return Arrays.stream(tokens)
            .anyMatch(token -> token.equals("village") || token.equals("villages"));
    }

    /**
     * Exhausted when the plan says so, or when there is at least one candidate source chunk and
     * biome rejections reach that count, e.g. 4 candidates with 4 rejections; a null plan gives
     * false.
     */
    public static boolean isGroundVillageSourceBiomeExhausted(VillagePreAnchorPlanner.Plan plan) {
        return plan != null
            && (plan.sourceBiomeExhausted()
            || (plan.candidateSourceChunks() > 0 && plan.biomeRejectedAnchors() >= plan.candidateSourceChunks()));
    }

    public static boolean isVillageNativeSourceBiomeRejected(
        StructureGenerationAttemptService.GenerationAttempt initialGenerationAttempt
    ) {
        return initialGenerationAttempt != null
            && initialGenerationAttempt.nativeInvalidCause()
            == StructureGenerationAttemptService.NativeInvalidCause.STRUCTURE_BIOME_REJECTED;
    }

    /**
     * Any native attempt that exists allows the pre-anchor step, whatever its outcome.
     */
    public static boolean shouldAttemptVillagePreAnchorAfterNativeValidation(
        StructureGenerationAttemptService.GenerationAttempt initialGenerationAttempt
    ) {
        return initialGenerationAttempt != null;
    }

    public static boolean shouldGenerateVillagePreAnchorCandidate(
        StructureBiomeCandidateEvaluator.Decision anchorBiomeDecision
    ) {
        // A missing biome decision does not block the candidate.
        return anchorBiomeDecision == null || anchorBiomeDecision.nativeCompatible();
    }

    /**
     * Prefers a winning anchor biome that is available with a non-blank id, otherwise the native
     * source biome, with null turned into an empty string.
     */
    public static String selectedVillageSourceBiome(
        StructureGenerationAttemptService.BiomeValidity winningAnchorBiome,
        String nativeSourceBiome
    ) {
        if (winningAnchorBiome != null
            && winningAnchorBiome.available()
            && winningAnchorBiome.biomeId() != null
            && !winningAnchorBiome.biomeId().isBlank()) {
            return winningAnchorBiome.biomeId();
        }
        return nativeSourceBiome == null ? "" : nativeSourceBiome;
    }

    /**
     * Same rule for evaluator decisions, except there is no availability check and blankness is
     * tested on the id's string form.
     */
    public static String selectedVillageSourceBiome(
        StructureBiomeCandidateEvaluator.Decision winningAnchorBiome,
        String nativeSourceBiome
    ) {
        if (winningAnchorBiome != null
            && winningAnchorBiome.biomeId() != null
            && !winningAnchorBiome.biomeId().toString().isBlank()) {
            return winningAnchorBiome.biomeId().toString();
        }
        return nativeSourceBiome == null ? "" : nativeSourceBiome;
    }

    /**
     * A null structure counts as not jigsaw, since instanceof is false for null.
     */
    public static boolean shouldRouteVillagePreAnchor(
        ResourceLocation structureId,
        Structure structure,
        StructurePlacementCategory resolvedCategory
    ) {
        return shouldRouteVillagePreAnchor(
            structureId,
            structure instanceof JigsawStructure,
            resolvedCategory
        );
    }

    public static boolean shouldRouteVillagePreAnchor(
        ResourceLocation structureId,
        boolean jigsawStructure,
        StructurePlacementCategory resolvedCategory
    ) {
        return structureId != null
            && jigsawStructure
            && resolvedCategory == StructurePlacementCategory.GROUND_VILLAGE;
    }

    public static boolean isVanillaIgloo(ResourceLocation structureId) {
        return IglooPlacementEngine.supports(structureId);
    }

    /**
     * Applies to ids the igloo engine supports when the category is one of the three small ground
     * categories or DEFAULT.
     */
    public static boolean shouldRouteIglooToAnchorFirst(
        ResourceLocation structureId,
        StructurePlacementCategory category
    ) {
        return isVanillaIgloo(structureId)
            && (isV2SmallGroundCategory(category)
            || category == StructurePlacementCategory.DEFAULT);
    }

    public static boolean isStrongholdStructure(ResourceLocation structureId) {
        return StructurePlacementPolicy.isStrongholdStructure(structureId);
    }

    /**
     * After the ground village check, an active default directive allows only DEFAULT probe and
     * resolved categories with anchor-first permitted; otherwise any non-underground category
     * eligible for island anchors qualifies unless the id is a vanilla village or igloo.
     */
    public static boolean shouldAttemptCanonicalIslandAnchor(
        ResourceLocation structureId,
        StructurePlacementCategory probeCategory,
        StructurePlacementCategory resolvedCategory,
        boolean defaultDirectiveActive,
        boolean allowCanonicalAnchorFirst
    ) {
        if (resolvedCategory == StructurePlacementCategory.GROUND_VILLAGE) {
            // Ground villages never use the canonical island anchor.
            return false;
        }
        if (defaultDirectiveActive) {
            return probeCategory == StructurePlacementCategory.DEFAULT
                && resolvedCategory == StructurePlacementCategory.DEFAULT
                && allowCanonicalAnchorFirst;
        }
        return resolvedCategory != StructurePlacementCategory.UNDERGROUND
            && IslandAwareStructureAnchorResolver.isEligible(structureId, resolvedCategory)
            && !isVanillaVillage(structureId)
            && !isVanillaIgloo(structureId);
    }

    /**
     * Only these two stage strings send the attempt back to native generation; any other stage,
     * including null, does not.
     */
    public static boolean shouldFallbackToNativeGeneration(String stage) {
        return "not_eligible".equals(stage) || "routing_setup_failed".equals(stage);
    }

    /**
     * Retries only on a 3D overlap while 0 or 1 fallback attempts have been used.
     */
    public static boolean shouldRetryDefaultPreAnchorCommit(
        String reason,
        int fallbackAttemptsUsed
    ) {
        return "fcfs_3d_overlap".equals(reason)
            && fallbackAttemptsUsed >= 0
            && fallbackAttemptsUsed < 2;
    }

    /**
     * Demotes a non-jigsaw village category first, then applies the generation-step rule; the
     * class name passed for logging is null as text when there is no structure.
     */
    public static StructurePlacementCategory effectiveCategoryForGenerationStep(
        Structure structure,
        ResourceLocation structureId,
        StructurePlacementCategory category
    ) {
        StructurePlacementCategory villageCategory = effectiveVillageCategoryForStructureType(
            category,
            structure instanceof JigsawStructure
        );
        return effectiveCategoryForGenerationStep(
            generationStep(structure),
            structureId,
            villageCategory,
            structure == null ? "null" : structure.getClass().getName()
        );
    }

    public static StructurePlacementCategory effectiveVillageCategoryForStructureType(
        StructurePlacementCategory category,
        boolean jigsawStructure
    ) {
        if (category == StructurePlacementCategory.GROUND_VILLAGE && !jigsawStructure) {
            // Non-jigsaw structures in the village category fall back to the default category.
            return StructurePlacementCategory.DEFAULT;
        }
        return category;
    }

    public static StructurePlacementCategory effectiveCategoryForGenerationStep(
        GenerationStep.Decoration step,
        ResourceLocation structureId,
        StructurePlacementCategory category,
        String structureClass
    ) {
        // Explicit categories other than DEFAULT and the three small ground ones are kept: WATER
        // stays WATER even for an underground-step structure, while SURFACE_SKY becomes
        // UNDERGROUND.
        if (category != StructurePlacementCategory.DEFAULT && !isV2SmallGroundCategory(category)) {
            return category;
        }
        // A null step, from a missing structure or a failing step() call, never matches, so the
        // category is returned unchanged.
        if (step == GenerationStep.Decoration.UNDERGROUND_STRUCTURES) {
            StructurePlacementLegacyCore.logGenerationStepClassification(
                structureId,
                step,
                category,
                structureClass
            );
            return StructurePlacementCategory.UNDERGROUND;
        }
        return category;
    }

    /**
     * Returns null instead of propagating a runtime exception from step(), so an unknown step is
     * treated as not underground.
     */
    private static GenerationStep.Decoration generationStep(Structure structure) {
        if (structure == null) {
            return null;
        }
        try {
            return structure.step();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
