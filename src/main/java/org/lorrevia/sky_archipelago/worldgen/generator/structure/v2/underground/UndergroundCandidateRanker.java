/*
 * Holds ranking metric and tie-break path text as a record.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

public final class UndergroundCandidateRanker {
	public record RankSummary(String rankMetrics, String tieBreakPath) {
	}
}
