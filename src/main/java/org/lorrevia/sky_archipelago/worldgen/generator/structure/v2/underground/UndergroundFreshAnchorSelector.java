/*
 * Filters anchor candidates that were already scanned, walking them in the given order and
 * stopping once a limit is filled. select skips candidates the claimed predicate matches and keeps
 * up to freshLimit of the rest. preselect runs a caller-supplied filter on each candidate, tallies
 * every disposition and keeps eligible candidates up to expensiveLimit. Candidates after the
 * stopping point are neither tested nor counted.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchorCandidates;

public final class UndergroundFreshAnchorSelector {
	public Selection select(
			List<ResolvedIslandStructureAnchorCandidates.Candidate> scannedCandidates,
			Predicate<ResolvedIslandStructureAnchorCandidates.Candidate> claimed,
			int freshLimit
	) {
		// A limit of zero or less still allows one candidate.
		int limit = Math.max(1, freshLimit);
		ArrayList<ResolvedIslandStructureAnchorCandidates.Candidate> fresh = new ArrayList<>(limit);
		int claimedFiltered = 0;
		for (ResolvedIslandStructureAnchorCandidates.Candidate candidate : scannedCandidates) {
			if (claimed.test(candidate)) {
				claimedFiltered++;
				continue;
			}
			fresh.add(candidate);
			if (fresh.size() >= limit) {
				break;
			}
		}
		// scannedCandidates is the whole input size, not the number examined. The last flag is
		// true when fewer than limit fresh candidates were found. Example: claimed, f1, f2, f3
		// with limit 2 give f1 and f2, one claimed, and false.
		return new Selection(List.copyOf(fresh), scannedCandidates.size(), claimedFiltered, fresh.size() < limit);
	}

	public Preselection preselect(
			List<ResolvedIslandStructureAnchorCandidates.Candidate> scannedCandidates,
			Function<ResolvedIslandStructureAnchorCandidates.Candidate, FilterResult> filter,
			int expensiveLimit
	) {
		int limit = Math.max(1, expensiveLimit);
		ArrayList<ResolvedIslandStructureAnchorCandidates.Candidate> eligible = new ArrayList<>(limit);
		int scanned = 0;
		int claimed = 0;
		int cachedInvalid = 0;
		int cachedEmpty = 0;
		int cachedNoInterval = 0;
		int concurrent = 0;
		int terrainInvalid = 0;
		int biomeRejected = 0;
		int profileRejected = 0;
		int terrainIntervalsChecked = 0;
		for (ResolvedIslandStructureAnchorCandidates.Candidate candidate : scannedCandidates) {
			scanned++;
			// The filter runs once for each examined candidate, and its interval count is summed
			// whatever the disposition.
			FilterResult result = filter.apply(candidate);
			terrainIntervalsChecked += result.terrainIntervalsChecked();
			switch (result.disposition()) {
				case CLAIMED -> claimed++;
				case CACHED_INVALID -> {
					cachedInvalid++;
					// cachedEmpty and cachedNoInterval are subsets of cachedInvalid matched by
					// exact reason string; any other reason counts only in cachedInvalid.
					if ("EMPTY_GENERATION_POINT".equals(result.invalidReason())) {
						cachedEmpty++;
					} else if ("NO_VIABLE_ANCHOR_TERRAIN_INTERVAL".equals(result.invalidReason())) {
						cachedNoInterval++;
					}
				}
				case IN_PROGRESS -> concurrent++;
				case TERRAIN_INVALID -> terrainInvalid++;
				case BIOME_REJECTED -> biomeRejected++;
				case PROFILE_REJECTED -> profileRejected++;
				case ELIGIBLE -> eligible.add(candidate);
			}
			// Stops right after the limit-th eligible candidate.
			if (eligible.size() >= limit) {
				break;
			}
		}
		// The final flag is true when every candidate was examined, including an empty input and a
		// limit filled exactly on the last candidate.
		return new Preselection(
				List.copyOf(eligible),
				scanned,
				claimed,
				cachedInvalid,
				cachedEmpty,
				cachedNoInterval,
				concurrent,
				terrainInvalid,
				biomeRejected,
				profileRejected,
				terrainIntervalsChecked,
				eligible.size() >= limit,
				scanned >= scannedCandidates.size()
		);
	}

	public record Selection(
			List<ResolvedIslandStructureAnchorCandidates.Candidate> freshCandidates,
			int scannedCandidates,
			int claimedCandidatesFiltered,
			boolean freshBudgetExhausted
	) {
	}

	public record FilterResult(Disposition disposition, String invalidReason, int terrainIntervalsChecked) {
		public static FilterResult of(Disposition disposition) {
			return new FilterResult(disposition, null, 0);
		}

		public static FilterResult cachedInvalid(String reason) {
			return new FilterResult(Disposition.CACHED_INVALID, reason, 0);
		}

		public static FilterResult terrainInvalid(int intervalsChecked) {
			// Its reason matches the cachedNoInterval string, but preselect counts it only as
			// terrain invalid, because reasons are checked only for CACHED_INVALID.
			return new FilterResult(Disposition.TERRAIN_INVALID, "NO_VIABLE_ANCHOR_TERRAIN_INTERVAL", intervalsChecked);
		}

		public static FilterResult eligible(int intervalsChecked) {
			return new FilterResult(Disposition.ELIGIBLE, null, intervalsChecked);
		}

		public static FilterResult biomeRejected(int intervalsChecked) {
			return new FilterResult(Disposition.BIOME_REJECTED, "BIOME_INCOMPATIBLE", intervalsChecked);
		}

		public static FilterResult profileRejected(int intervalsChecked) {
			return new FilterResult(Disposition.PROFILE_REJECTED, "PROFILE_STARTER_IMPLAUSIBLE", intervalsChecked);
		}
	}

	/**
	 * Each value maps to one preselect counter, except ELIGIBLE, which keeps the candidate.
	 */
	public enum Disposition {
		CLAIMED,
		CACHED_INVALID,
		IN_PROGRESS,
		TERRAIN_INVALID,
		BIOME_REJECTED,
		PROFILE_REJECTED,
		ELIGIBLE
	}

	public record Preselection(
			List<ResolvedIslandStructureAnchorCandidates.Candidate> eligibleCandidates,
			int candidatesScanned,
			int claimedAnchorsFiltered,
			int cachedInvalidAnchorsFiltered,
			int cachedEmptyGenerationPointsFiltered,
			int cachedNoViableIntervalsFiltered,
			int concurrentAnchorsFiltered,
			int terrainInvalidAnchorsFiltered,
			int biomeRejectedAnchorsFiltered,
			int structureProfileRejectedAnchorsFiltered,
			int terrainIntervalsChecked,
			boolean expensiveAttemptBudgetExhausted,
			boolean scanBudgetExhausted
	) {
	}
}
