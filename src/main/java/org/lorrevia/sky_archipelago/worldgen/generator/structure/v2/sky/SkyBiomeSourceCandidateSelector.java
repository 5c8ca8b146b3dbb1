/*
 * Searches square rings of chunks around a source chunk, up to two chunks away, for spots whose
 * biome the evaluator accepts as natively compatible. Each probed chunk spends one site offset
 * from the shared budget, so the search may stop early, and the probe count is returned with the
 * matches. Matches are ordered with PREFERRED ones first and the rest after, and each group keeps
 * probe order.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.sky;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructurePlacementBudget;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructureBiomeCandidateEvaluator;

public final class SkyBiomeSourceCandidateSelector {
    /**
     * With rings 0 to 2, at most 1 + 8 + 16 = 25 chunks are probed.
     */
    private static final int MAX_RING = 2;

    public Result select(ChunkPos sourceChunk,
                         int biomeY,
                         StructureBiomeCandidateEvaluator evaluator,
                         StructurePlacementBudget budget) {
        if (sourceChunk == null || evaluator == null || budget == null) {
            return Result.EMPTY;
        }

        ArrayList<Candidate> preferred = new ArrayList<>();
        ArrayList<Candidate> allowed = new ArrayList<>();
        int probes = 0;
        // The outer check stops at ring boundaries once the budget reports exhaustion; the break
        // below stops within a ring when a probe is refused.
        for (int ring = 0; ring <= MAX_RING && !budget.siteOffsetExhausted(); ring++) {
            for (Offset offset : offsetsForRing(ring)) {
                if (!budget.trySiteOffset()) {
                    break;
                }
                probes++;
                ChunkPos candidateChunk = new ChunkPos(sourceChunk.x + offset.dx(), sourceChunk.z + offset.dz());
                // The biome is sampled at the chunk's middle block column at the given biomeY.
                StructureBiomeCandidateEvaluator.Decision decision = evaluator.evaluate(
                        candidateChunk.getMiddleBlockX(),
                        biomeY,
                        candidateChunk.getMiddleBlockZ()
                );
                if (decision.accepted() && decision.nativeCompatible()) {
                    Candidate candidate = new Candidate(candidateChunk, ring, decision);
                    if (decision.status() == StructureBiomeCandidateEvaluator.Status.PREFERRED) {
                        preferred.add(candidate);
                    } else {
                        allowed.add(candidate);
                    }
                }
            }
        }

        ArrayList<Candidate> candidates = new ArrayList<>(preferred.size() + allowed.size());
        candidates.addAll(preferred);
        candidates.addAll(allowed);
        // The result list is an immutable copy, and probes counts evaluations made, not candidates
        // accepted.
        return new Result(List.copyOf(candidates), probes);
    }

    private static List<Offset> offsetsForRing(int ring) {
        if (ring == 0) {
            return List.of(new Offset(0, 0));
        }

        // Ring r is the border of a square 2r+1 chunks wide, which holds 8r chunks; for r = 2 that
        // is 25 - 9 = 16 offsets, listed row by row from dz = -2.
        ArrayList<Offset> offsets = new ArrayList<>(ring * 8);
        for (int dz = -ring; dz <= ring; dz++) {
            for (int dx = -ring; dx <= ring; dx++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                    offsets.add(new Offset(dx, dz));
                }
            }
        }
        return offsets;
    }

    public record Candidate(ChunkPos chunkPos, int ring, StructureBiomeCandidateEvaluator.Decision biomeDecision) {
    }

    public record Result(List<Candidate> candidates, int probes) {
        static final Result EMPTY = new Result(List.of(), 0);
    }

    private record Offset(int dx, int dz) {
    }
}
