/*
 * Chooses candidate generation chunks for an underground structure inside islands near a source
 * chunk. Island previews within the search radius are filtered by family and reach, then sorted
 * and capped. Each is ranked by a thickness sample at its centre, thin hosts are dropped, and the
 * rest are ordered and capped by the retry policy. For each host that the shared budget admits,
 * candidate chunks come from the Valhelsia compat site or from rings around the host, and only
 * chunks on the same island with a thick enough column are kept. The per-host site lists are
 * finally merged round-robin, and duplicate chunks are dropped.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.lorrevia.sky_archipelago.config.ClusterSpacingMode;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.config.settings.ClusterSpacingSettings;
import org.lorrevia.sky_archipelago.worldgen.compat.valhelsia.ValhelsiaSpawnerPocketCompatibility;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructurePlacementBudget;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class UndergroundCanonicalSitePlanner {
	/**
	 * Minimum column thickness for both the host centre and each site; representativeChunks also
	 * uses it as the smallest ring offset.
	 */
	private static final int MIN_INTERIOR_THICKNESS = 16;
	/**
	 * A static footprint up to this area admits satellite islands and switches to alternating
	 * anchor and satellite candidates.
	 */
	private static final int SMALL_STATIC_MAX_AREA = 256;
	/**
	 * Ring spacing in blocks for hosts whose inner reach is at least this value.
	 */
	private static final int LARGE_HOST_SITE_SPACING = 64;
	private static final int MAX_RANKED_HOST_CANDIDATES = 32;

	public Plan plan(
			SkyIslandSettings settings,
			IslandField islandField,
			ChunkPos sourceChunk,
			UndergroundStrategySelector.Strategy strategy,
			int staticFootprintArea,
			int minimumHostReach,
			UndergroundRetryPolicy retryPolicy,
			StructurePlacementBudget budget,
			UndergroundSearchContext searchContext
	) {
		// Passes a null structure id to the full overload, whose compat check receives that null.
		return plan(settings, islandField, sourceChunk, null, strategy, staticFootprintArea, minimumHostReach,
				retryPolicy, budget, searchContext);
	}

	public Plan plan(
			SkyIslandSettings settings,
			IslandField islandField,
			ChunkPos sourceChunk,
			ResourceLocation structureId,
			UndergroundStrategySelector.Strategy strategy,
			int staticFootprintArea,
			int minimumHostReach,
			UndergroundRetryPolicy retryPolicy,
			StructurePlacementBudget budget,
			UndergroundSearchContext searchContext
	) {
		int radius = undergroundSearchRadius(settings);
		// The sort runs before the cap, so the cap keeps the best previews by PREVIEW_ORDER. The
		// reach filter treats a negative minimum as 0.
		List<IslandField.IslandPreview> previewCandidates = budgetedPreviewCandidates(
				islandField
						.collectIslandPreviewsIntersectingRadius(
								sourceChunk.getMiddleBlockX(),
								sourceChunk.getMiddleBlockZ(),
								radius,
								settings
						)
						.stream()
						.filter(preview -> isEligibleFamily(strategy, staticFootprintArea, preview.family()))
						.filter(preview -> preview.horizontalReach() >= Math.max(0, minimumHostReach))
						.sorted(PREVIEW_ORDER.forSource(sourceChunk))
						.toList(),
				strategy,
				staticFootprintArea,
				retryPolicy
		);
		// hosts.size() is reported as eligibleHosts and is counted before the retry-policy host
		// limit applies.
		List<RankedHost> hosts = previewCandidates.stream()
				.map(preview -> rank(preview, sourceChunk, islandField, settings, searchContext))
				.filter(rankedHost -> rankedHost.centerThickness() >= MIN_INTERIOR_THICKNESS)
				.sorted(HOST_ORDER)
				.toList();
		List<RankedHost> hostsToScan = budgetedHosts(hosts, strategy, staticFootprintArea, retryPolicy);
		ArrayList<List<Site>> sitesByHost = new ArrayList<>();
		int hostsScanned = 0;
		for (RankedHost ranked : hostsToScan) {
			// The budget is shared state. The first refused host ends the scan, and hostsScanned
			// counts only hosts the budget admitted.
			if (!budget.tryHost()) {
				break;
			}
			hostsScanned++;
			IslandField.IslandPreview host = ranked.host();
			// Inner reach is the smaller of radius and horizontalReach, minus 8, with a floor of
			// 0. Example: radius 40 and reach 50 give 32.
			int reach = Math.max(0, Math.min(host.radius(), host.horizontalReach()) - 8);
			ArrayList<Site> hostSites = new ArrayList<>();
			List<ChunkPos> candidateChunks = ValhelsiaSpawnerPocketCompatibility.supports(structureId)
					? ValhelsiaSpawnerPocketCompatibility.siteFor(structureId, host, islandField, settings)
							.map(site -> List.of(site.generationChunk()))
							.orElse(List.of())
					: representativeChunks(host, reach);
			for (ChunkPos chunk : candidateChunks) {
				// A refused site offset stops only this host's chunks; the next host still asks
				// tryHost.
				if (!budget.trySiteOffset()) {
					break;
				}
				int x = chunk.getMiddleBlockX();
				int z = chunk.getMiddleBlockZ();
				IslandField.IslandDescriptor descriptor = searchContext.sampleDescriptor(
						islandField, settings, x, z);
				TerrainColumn column = searchContext.sampleColumn(islandField, settings, x, z);
				// matches requires the descriptor at the chunk centre to share the host's centre
				// and family, so chunks that land on a neighbouring island are rejected.
				if (matches(host, descriptor) && column.thickness() >= MIN_INTERIOR_THICKNESS) {
					hostSites.add(new Site(host, chunk, column));
				}
			}
			// Hosts with no sites still add an empty list, which interleave skips.
			sitesByHost.add(List.copyOf(hostSites));
		}
		// This total counts duplicate chunks across hosts, so interleave may return fewer sites
		// than this.
		int plannedSites = sitesByHost.stream().mapToInt(List::size).sum();
		return new Plan(interleave(sitesByHost, plannedSites), hostsScanned, hosts.size(), radius);
	}

	static List<RankedHost> budgetedHosts(
			List<RankedHost> hosts,
			UndergroundStrategySelector.Strategy strategy,
			int staticFootprintArea,
			UndergroundRetryPolicy retryPolicy
	) {
		// Small static footprints take up to hostLimit anchors and up to hostLimit satellites,
		// then alternate them, so the result can hold up to twice hostLimit hosts.
		if (strategy == UndergroundStrategySelector.Strategy.STATIC_FOOTPRINT
				&& staticFootprintArea > 0
				&& staticFootprintArea <= SMALL_STATIC_MAX_AREA) {
			List<RankedHost> anchors = hosts.stream()
					.filter(host -> host.host().family() == IslandField.IslandFamily.ANCHOR_PLATEAU)
					.limit(retryPolicy.hostLimit())
					.toList();
			List<RankedHost> satellites = hosts.stream()
					.filter(host -> host.host().family() == IslandField.IslandFamily.SATELLITE)
					.limit(retryPolicy.hostLimit())
					.toList();
			return interleaveHosts(anchors, satellites);
		}
		return hosts.stream().limit(retryPolicy.hostLimit()).toList();
	}

	static int undergroundSearchRadius(SkyIslandSettings settings) {
		// The configured radius is in chunks and is converted to blocks. CONSISTENT spacing uses
		// the fixed cluster spacing, and other modes use the maximum spacing.
		int configuredRadius = settings.advanced().structurePlacementPolicy()
				.searchRadiusChunksForCategory(StructurePlacementCategory.UNDERGROUND) * 16;
		ClusterSpacingSettings spacing = settings.terrain().spacing();
		int presetSpacing = spacing.clusterSpacingMode() == ClusterSpacingMode.CONSISTENT
				? spacing.clusterSpacing()
				: spacing.maxClusterSpacing();
		return presetAwareSearchRadius(configuredRadius, presetSpacing);
	}

	/**
	 * Example: configured 128 and spacing 160 give 160. Negative inputs are clamped to 0.
	 */
	static int presetAwareSearchRadius(int configuredRadius, int presetSpacing) {
		return Math.max(Math.max(0, configuredRadius), Math.max(0, presetSpacing));
	}

	private static List<IslandField.IslandPreview> budgetedPreviewCandidates(
			List<IslandField.IslandPreview> previews,
			UndergroundStrategySelector.Strategy strategy,
			int staticFootprintArea,
			UndergroundRetryPolicy retryPolicy
	) {
		if (strategy == UndergroundStrategySelector.Strategy.STATIC_FOOTPRINT
				&& staticFootprintArea > 0
				&& staticFootprintArea <= SMALL_STATIC_MAX_AREA) {
			// Each family gets at least 16 previews. Example: hostLimit 4 gives 16 anchors and 16
			// satellites, up to 32 in total.
			int perFamilyLimit = Math.max(retryPolicy.hostLimit(), MAX_RANKED_HOST_CANDIDATES / 2);
			List<IslandField.IslandPreview> anchors = previews.stream()
					.filter(host -> host.family() == IslandField.IslandFamily.ANCHOR_PLATEAU)
					.limit(perFamilyLimit)
					.toList();
			List<IslandField.IslandPreview> satellites = previews.stream()
					.filter(host -> host.family() == IslandField.IslandFamily.SATELLITE)
					.limit(perFamilyLimit)
					.toList();
			return interleavePreviews(anchors, satellites);
		}
		return previews.stream().limit(MAX_RANKED_HOST_CANDIDATES).toList();
	}

	/**
	 * Alternates the two lists by index and appends the rest of the longer one. Example: anchors
	 * a, b, c and satellites s give a, s, b, c.
	 */
	private static List<RankedHost> interleaveHosts(List<RankedHost> anchors, List<RankedHost> satellites) {
		ArrayList<RankedHost> result = new ArrayList<>(anchors.size() + satellites.size());
		int limit = Math.max(anchors.size(), satellites.size());
		for (int i = 0; i < limit; i++) {
			if (i < anchors.size()) {
				result.add(anchors.get(i));
			}
			if (i < satellites.size()) {
				result.add(satellites.get(i));
			}
		}
		return List.copyOf(result);
	}

	private static List<IslandField.IslandPreview> interleavePreviews(
			List<IslandField.IslandPreview> anchors,
			List<IslandField.IslandPreview> satellites
	) {
		ArrayList<IslandField.IslandPreview> result = new ArrayList<>(anchors.size() + satellites.size());
		int limit = Math.max(anchors.size(), satellites.size());
		for (int i = 0; i < limit; i++) {
			if (i < anchors.size()) {
				result.add(anchors.get(i));
			}
			if (i < satellites.size()) {
				result.add(satellites.get(i));
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Offsets are in blocks around the host centre, and the centre chunk always comes first. Below
	 * 64 reach, a single ring is placed at the reach itself when the reach is under 16, otherwise
	 * at max(16, reach/2); example: reach 40 gives a ring at ±20. From 64 reach, rings sit every
	 * 64 blocks up to the reach; example: reach 150 gives rings at 64 and 128. The set drops
	 * chunks that repeat.
	 */
	static List<ChunkPos> representativeChunks(IslandField.IslandPreview host, int reach) {
		LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
		addChunk(chunks, host, 0, 0);
		if (reach < LARGE_HOST_SITE_SPACING) {
			int offset = reach < MIN_INTERIOR_THICKNESS ? reach : Math.max(MIN_INTERIOR_THICKNESS, reach / 2);
			addRing(chunks, host, offset, offset);
			return List.copyOf(chunks);
		}
		for (int distance = LARGE_HOST_SITE_SPACING; distance <= reach; distance += LARGE_HOST_SITE_SPACING) {
			addRing(chunks, host, distance, LARGE_HOST_SITE_SPACING);
		}
		return List.copyOf(chunks);
	}

	private static void addRing(
			LinkedHashSet<ChunkPos> chunks,
			IslandField.IslandPreview host,
			int distance,
			int step
	) {
		// The four axis midpoints are added first so they keep priority in insertion order.
		addChunk(chunks, host, 0, -distance);
		addChunk(chunks, host, distance, 0);
		addChunk(chunks, host, 0, distance);
		addChunk(chunks, host, -distance, 0);
		// When step equals distance, the walk visits -d, 0 and d on each side, which adds the
		// corners. max(1, step) stops a zero step from looping forever when reach is 0.
		for (int offset = -distance; offset <= distance; offset += Math.max(1, step)) {
			addChunk(chunks, host, offset, -distance);
			addChunk(chunks, host, distance, offset);
			addChunk(chunks, host, -offset, distance);
			addChunk(chunks, host, -distance, -offset);
		}
	}

	private static void addChunk(
			LinkedHashSet<ChunkPos> chunks,
			IslandField.IslandPreview host,
			int offsetX,
			int offsetZ
	) {
		// >> 4 floors toward negative infinity, so block -1 maps to chunk -1 rather than 0.
		chunks.add(new ChunkPos((host.x() + offsetX) >> 4, (host.z() + offsetZ) >> 4));
	}

	/**
	 * Takes index 0 from every host, then index 1, and so on. found turns false once all lists are
	 * used up, which ends the loop. A chunk that was already taken is skipped and not counted.
	 * Example: host A has c1 and c2, host B has c1 and c3, and limit is 4; the result is c1 from
	 * A, c2 and c3.
	 */
	static List<Site> interleave(List<List<Site>> sitesByHost, int limit) {
		ArrayList<Site> result = new ArrayList<>(Math.max(0, limit));
		Set<ChunkPos> chunks = new HashSet<>();
		int siteIndex = 0;
		while (result.size() < limit) {
			boolean found = false;
			for (List<Site> hostSites : sitesByHost) {
				if (siteIndex >= hostSites.size()) {
					continue;
				}
				found = true;
				Site site = hostSites.get(siteIndex);
				if (!chunks.add(site.generationChunk())) {
					continue;
				}
				result.add(site);
				if (result.size() >= limit) {
					break;
				}
			}
			if (!found) {
				break;
			}
			siteIndex++;
		}
		return List.copyOf(result);
	}

	/**
	 * Anchor plateaus are always eligible. Satellites are eligible only for small static
	 * footprints, and other families never are.
	 */
	static boolean isEligibleFamily(
			UndergroundStrategySelector.Strategy strategy,
			int staticFootprintArea,
			IslandField.IslandFamily family
	) {
		if (family == IslandField.IslandFamily.ANCHOR_PLATEAU) {
			return true;
		}
		return family == IslandField.IslandFamily.SATELLITE
				&& strategy == UndergroundStrategySelector.Strategy.STATIC_FOOTPRINT
				&& staticFootprintArea > 0
				&& staticFootprintArea <= SMALL_STATIC_MAX_AREA;
	}

	static boolean matches(IslandField.IslandPreview host, IslandField.IslandDescriptor descriptor) {
		return descriptor != null
				&& descriptor.centerX() == host.x()
				&& descriptor.centerZ() == host.z()
				&& descriptor.family() == host.family();
	}

	/**
	 * Thickness is floored at 1 in the volume, and the long cast keeps reach squared from
	 * overflowing int. Example: reach 100 and thickness 20 give 200000.
	 */
	private static RankedHost rank(
			IslandField.IslandPreview host,
			ChunkPos sourceChunk,
			IslandField islandField,
			SkyIslandSettings settings,
			UndergroundSearchContext searchContext
	) {
		int thickness = searchContext.sampleColumn(islandField, settings, host.x(), host.z()).thickness();
		long volume = (long) host.horizontalReach() * host.horizontalReach() * Math.max(1, thickness);
		long distance = distanceSquared(host.x(), host.z(), sourceChunk.getMiddleBlockX(),
				sourceChunk.getMiddleBlockZ());
		return new RankedHost(host, thickness, volume, distance);
	}

	private static long distanceSquared(int x1, int z1, int x2, int z2) {
		long dx = (long) x1 - x2;
		long dz = (long) z1 - z2;
		return dx * dx + dz * dz;
	}

	/**
	 * Orders by largest volume, then thickest centre, then nearest to the source, with x and z as
	 * final deterministic ties.
	 */
	static final Comparator<RankedHost> HOST_ORDER = Comparator
			.comparingLong(RankedHost::usableVolume).reversed()
			.thenComparing(Comparator.comparingInt(RankedHost::centerThickness).reversed())
			.thenComparingLong(RankedHost::distanceSquared)
			.thenComparingInt(ranked -> ranked.host().x())
			.thenComparingInt(ranked -> ranked.host().z());
	private static final PreviewOrder PREVIEW_ORDER = new PreviewOrder();

	/**
	 * Puts anchors first, then the widest reach, then nearest to the source, then x and z. A
	 * comparator is built for each source because distance depends on it.
	 */
	private static final class PreviewOrder {
		Comparator<IslandField.IslandPreview> forSource(ChunkPos sourceChunk) {
			return Comparator.comparingInt((IslandField.IslandPreview host) ->
							host.family() == IslandField.IslandFamily.ANCHOR_PLATEAU ? 0 : 1)
					.thenComparing(Comparator.comparingInt(IslandField.IslandPreview::horizontalReach).reversed())
					.thenComparingLong(host -> distanceSquared(host.x(), host.z(),
							sourceChunk.getMiddleBlockX(), sourceChunk.getMiddleBlockZ()))
					.thenComparingInt(IslandField.IslandPreview::x)
					.thenComparingInt(IslandField.IslandPreview::z);
		}
	}

	public record Site(
			IslandField.IslandPreview host,
			ChunkPos generationChunk,
			TerrainColumn centerColumn
	) {
	}

	/**
	 * searchRadius is in blocks, and eligibleHosts counts hosts that passed the thickness filter.
	 */
	public record Plan(List<Site> sites, int hostsScanned, int eligibleHosts, int searchRadius) {
	}

	record RankedHost(
			IslandField.IslandPreview host,
			int centerThickness,
			long usableVolume,
			long distanceSquared
	) {
	}
}
