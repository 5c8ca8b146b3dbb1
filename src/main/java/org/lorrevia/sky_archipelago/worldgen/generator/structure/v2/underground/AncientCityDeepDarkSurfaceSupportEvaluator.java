/*
 * Decides whether a structure start, once moved vertically by deltaY, would rest on island
 * terrain. evaluate turns the start's pieces into bounding boxes and wraps the island field in a
 * column sampler. evaluateBounds then samples a coarse grid of columns under each large enough
 * piece and counts the columns whose top lies at most MAX_GROUND_GAP blocks below the block under
 * the shifted piece. The start is accepted when the supported share of all samples reaches
 * MIN_SUPPORT_RATIO, and the Result keeps the counts and the reason either way.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;

public final class AncientCityDeepDarkSurfaceSupportEvaluator {
	/**
	 * Spacing in blocks between sampled columns along X and Z; coordinates always adds the far
	 * edge as well.
	 */
	private static final int GRID_STEP = 8;
	/**
	 * Pieces whose X-by-Z footprint is smaller than this are skipped and add no samples.
	 */
	private static final int MIN_SUBSTANTIAL_AREA = 16;
	private static final double MIN_SUPPORT_RATIO = 0.72D;
	/**
	 * A column below the support layer counts only if its top is at most this many blocks lower;
	 * deeper ground counts as a gap.
	 */
	private static final int MAX_GROUND_GAP = 24;

	public Result evaluate(
			StructureStart structureStart,
			int deltaY,
			IslandField islandField,
			SkyIslandSettings settings
	) {
		if (structureStart == null || !structureStart.isValid() || structureStart.getPieces().isEmpty()) {
			return Result.rejected("invalid_start", 0, 0, 0.0D);
		}
		return evaluateBounds(
				structureStart.getPieces().stream().map(StructurePiece::getBoundingBox).toList(),
				deltaY,
				(x, z) -> islandField.sampleColumn(x, z, settings)
		);
	}

	/**
	 * Works on plain boxes and a ColumnSampler, so it can run without a StructureStart. Each
	 * piece's minY is shifted by deltaY, and the support layer is the block below it. Example:
	 * minY -40 and deltaY 10 give supportY -31. A column topping at -50 is 19 below and supported,
	 * one at -60 is 29 below and not, and one at -30 rises above the layer and is not supported.
	 */
	Result evaluateBounds(List<BoundingBox> pieceBounds, int deltaY, ColumnSampler sampler) {
		int samples = 0;
		int supported = 0;
		int pieces = 0;
		for (BoundingBox bounds : pieceBounds) {
			if (!isSubstantial(bounds)) {
				continue;
			}
			pieces++;
			int shiftedMinY = bounds.minY() + deltaY;
			int supportY = shiftedMinY - 1;
			for (int x : coordinates(bounds.minX(), bounds.maxX())) {
				for (int z : coordinates(bounds.minZ(), bounds.maxZ())) {
					samples++;
					TerrainColumn column = sampler.sample(x, z);
					if (column.exists()
							&& column.topY() <= supportY
							&& supportY - column.topY() <= MAX_GROUND_GAP) {
						supported++;
					}
				}
			}
		}
		// pieces is zero when every box is null or too small; samples is then zero too.
		if (pieces == 0 || samples == 0) {
			return Result.rejected("no_substantial_pieces", samples, supported, 0.0D);
		}
		// Example: 18 of 24 samples gives 0.75, which is accepted; 17 of 24 gives about 0.708,
		// which is rejected.
		double ratio = (double) supported / samples;
		return ratio >= MIN_SUPPORT_RATIO
				? Result.accepted(samples, supported, ratio)
				: Result.rejected("deep_dark_surface_support_rejected", samples, supported, ratio);
	}

	private static boolean isSubstantial(BoundingBox bounds) {
		// A zero span counts as 1, so a flat box still has an area. Example: 4x4 = 16 qualifies,
		// but 3x5 = 15 does not.
		return bounds != null
				&& Math.max(1, bounds.getXSpan()) * Math.max(1, bounds.getZSpan()) >= MIN_SUBSTANTIAL_AREA;
	}

	/**
	 * Example: min 0 and max 20 give 0, 8, 16, 20. Min 0 and max 16 give 0, 8, 16, because the set
	 * drops the repeated edge and keeps insertion order. When min exceeds max, only max is
	 * returned.
	 */
	private static int[] coordinates(int min, int max) {
		LinkedHashSet<Integer> values = new LinkedHashSet<>();
		for (int value = min; value <= max; value += GRID_STEP) {
			values.add(value);
		}
		values.add(max);
		return values.stream().mapToInt(Integer::intValue).toArray();
	}

	@FunctionalInterface
	interface ColumnSampler {
		TerrainColumn sample(int x, int z);
	}

	public record Result(
			boolean accepted,
			String reason,
			int samples,
			int supportedSamples,
			double supportRatio
	) {
		static Result accepted(int samples, int supportedSamples, double supportRatio) {
			return new Result(true, "accepted", samples, supportedSamples, supportRatio);
		}

		static Result rejected(String reason, int samples, int supportedSamples, double supportRatio) {
			return new Result(false, reason, samples, supportedSamples, supportRatio);
		}
	}
}
