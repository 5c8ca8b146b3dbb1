/*
 * Reduces a generated stronghold to the single chain of pieces linking its entry piece to its
 * portal room. prune picks the first piece whose class simple name contains startpiece or
 * stairsdown, and the first whose name contains portalroom. It links every pair of pieces whose
 * bounding boxes touch or nearly touch, then runs a breadth-first search between the two. Pieces
 * on the found path are kept in their original order and rebuilt into a new start at the canonical
 * chunk. Each failure returns a rejected Result naming its reason.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.stronghold;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

final class StrongholdCompactGraphPruner {
    /**
     * The removed count is the original piece count minus the length of the kept path.
     */
    Result prune(StructureStart start, ChunkPos canonicalChunk) {
        if (start == null || !start.isValid()) {
            return Result.rejected("invalid_start");
        }
        List<StructurePiece> pieces = start.getPieces();
        int source = indexOf(pieces, "startpiece", "stairsdown");
        int portal = indexOf(pieces, "portalroom");
        if (source < 0 || portal < 0) {
            return Result.rejected("missing_start_or_portal");
        }
        List<List<Integer>> graph = graph(pieces);
        int[] previous = path(graph, source, portal);
        if (previous == null) {
            return Result.rejected("no_verified_start_portal_path");
        }
        boolean[] retained = new boolean[pieces.size()];
        // Walks the predecessor chain back from the portal; the source's predecessor is -1, and
        // the explicit break also stops the walk there.
        for (int node = portal; node >= 0; node = previous[node]) {
            retained[node] = true;
            if (node == source) {
                break;
            }
        }
        ArrayList<StructurePiece> kept = new ArrayList<>();
        for (int index = 0; index < pieces.size(); index++) {
            if (retained[index]) {
                kept.add(pieces.get(index));
            }
        }
        // Fewer than two pieces happens only when the entry and the portal are the same piece.
        if (kept.size() < 2) {
            return Result.rejected("path_too_small");
        }
        return Result.accepted(
                new StructureStart(start.getStructure(), canonicalChunk, start.getReferences(), new PiecesContainer(kept)),
                pieces.size() - kept.size()
        );
    }

    private static int indexOf(List<StructurePiece> pieces, String... tokens) {
        for (int index = 0; index < pieces.size(); index++) {
            String name = pieces.get(index).getClass().getSimpleName().toLowerCase(Locale.ROOT);
            if (Arrays.stream(tokens).anyMatch(name::contains)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Compares every pair once, so cost grows with the square of the piece count; each edge is
     * stored in both directions.
     */
    private static List<List<Integer>> graph(List<StructurePiece> pieces) {
        ArrayList<List<Integer>> graph = new ArrayList<>(pieces.size());
        for (int index = 0; index < pieces.size(); index++) {
            graph.add(new ArrayList<>());
        }
        for (int left = 0; left < pieces.size(); left++) {
            for (int right = left + 1; right < pieces.size(); right++) {
                if (connected(pieces.get(left).getBoundingBox(), pieces.get(right).getBoundingBox())) {
                    graph.get(left).add(right);
                    graph.get(right).add(left);
                }
            }
        }
        return graph;
    }

    /**
     * Breadth-first search, so the chain it yields has the fewest pieces. The array is returned as
     * soon as target leaves the queue, and null means no chain exists.
     */
    private static int[] path(List<List<Integer>> graph, int source, int target) {
        int[] previous = new int[graph.size()];
        Arrays.fill(previous, -1);
        boolean[] visited = new boolean[graph.size()];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(source);
        visited[source] = true;
        while (!queue.isEmpty()) {
            int node = queue.removeFirst();
            if (node == target) {
                return previous;
            }
            for (int neighbor : graph.get(node)) {
                if (!visited[neighbor]) {
                    visited[neighbor] = true;
                    previous[neighbor] = node;
                    queue.addLast(neighbor);
                }
            }
        }
        return null;
    }

    /**
     * Pieces connect when their boxes overlap or sit at most 1 block apart on X and Z and at most
     * 4 apart on Y.
     */
    private static boolean connected(BoundingBox first, BoundingBox second) {
        return axisGap(first.minX(), first.maxX(), second.minX(), second.maxX()) <= 1
                && axisGap(first.minZ(), first.maxZ(), second.minZ(), second.maxZ()) <= 1
                && axisGap(first.minY(), first.maxY(), second.minY(), second.maxY()) <= 4;
    }

    /**
     * Gap between two closed ranges, 0 when they overlap; [0,5] and [7,9] give 2, and [0,5] and
     * [6,9] give 1.
     */
    private static int axisGap(int firstMin, int firstMax, int secondMin, int secondMax) {
        if (firstMax < secondMin) return secondMin - firstMax;
        if (secondMax < firstMin) return firstMin - secondMax;
        return 0;
    }

    record Result(boolean accepted, StructureStart structureStart, int removedPieces, String reason) {
        static Result accepted(StructureStart structureStart, int removedPieces) {
            return new Result(true, structureStart, removedPieces, "accepted");
        }

        /**
         * Rejections carry the invalid start and zero removed pieces.
         */
        static Result rejected(String reason) {
            return new Result(false, StructureStart.INVALID_START, 0, reason);
        }
    }
}
