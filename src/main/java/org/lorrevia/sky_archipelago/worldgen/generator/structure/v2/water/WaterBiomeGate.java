/*
 * Decides whether a water structure may sit at the target found by a depth probe by checking the
 * biome there. validate first requires biome source and random state in the generation context,
 * then builds a biome candidate evaluator anchored at the centre of the structure's bounding box
 * and asks it about the probe's target column and body height. fromDecision turns the evaluator's
 * decision into an accepted result or a rejection that carries a reason code.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.water;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementRequest;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructureBiomeCandidateEvaluator;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class WaterBiomeGate {
    public ValidationResult validate(PlacementRequest request, WaterDepthProbe.ProbeResult probe) {
        PlacementRequest.StructureGenerationContext generation = request.generationContext();
        // This check comes before the bounding box is read, so a request without biome context is
        // rejected without reaching the evaluator.
        if (generation == null || generation.biomeSource() == null || generation.randomState() == null) {
            return ValidationResult.reject("rejected_water_v2_missing_biome_context");
        }

        BoundingBox bounds = request.structureStart().getBoundingBox();
        // Arithmetic shift halves and rounds down, so minX 10 and maxX 25 give 17, and -5 with -2
        // gives -4.
        int sourceX = (bounds.minX() + bounds.maxX()) >> 1;
        int sourceY = (bounds.minY() + bounds.maxY()) >> 1;
        int sourceZ = (bounds.minZ() + bounds.maxZ()) >> 1;
        StructureBiomeCandidateEvaluator evaluator = StructureBiomeCandidateEvaluator.create(
                request.structureId(),
                StructurePlacementCategory.WATER,
                request.structure(),
                generation.biomeSource(),
                generation.randomState(),
                generation.generator(),
                sourceX,
                sourceY,
                sourceZ,
                request.settings());
        // The source point is the box centre, but the point tested is the probe target at the body
        // height.
        return fromDecision(evaluator.evaluate(probe.targetX(), probe.targetBodyY(), probe.targetZ()));
    }

    static ValidationResult fromDecision(StructureBiomeCandidateEvaluator.Decision decision) {
        // A null decision is treated the same as a refusal.
        return decision != null && decision.accepted()
                ? ValidationResult.ok()
                : ValidationResult.reject("rejected_water_v2_biome_mismatch");
    }

    /**
     * reason is null when the result is accepted.
     */
    public record ValidationResult(boolean accepted, String reason) {
        static ValidationResult ok() {
            return new ValidationResult(true, null);
        }

        static ValidationResult reject(String reason) {
            return new ValidationResult(false, reason);
        }
    }
}
