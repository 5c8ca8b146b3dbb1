/*
 * Places an underground structure by planning candidate sites in island hosts first, then running
 * native generation at those sites until one result fits and is committed. place asks the planner
 * for an ordered list of sites and walks it. Each site must pass a global generation limit, a
 * per-host limit, a biome-probe budget, a shared claim registry and a cached biome check before it
 * is generated. An ancient city under the jigsaw strategy is then checked for surface support, and
 * any other structure goes through the piece-fit evaluator; a passing result is claimed and handed
 * to the committer, and the claim is released if the commit fails. Each return records its outcome
 * and counters in StructureBenchmarkRecorder.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.underground;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.lorrevia.sky_archipelago.SkyArchipelago;
import org.lorrevia.sky_archipelago.config.SkyIslandServerConfig;
import org.lorrevia.sky_archipelago.worldgen.benchmark.StructureBenchmarkRecorder;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementDecision;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.PlacementRequest;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureGenerationAttemptService;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.UndergroundFinalTargetRegistry;
import org.lorrevia.sky_archipelago.worldgen.structure.JigsawAnchorResolver;
import org.lorrevia.sky_archipelago.worldgen.structure.StructurePlacementCategory;

public final class UndergroundIslandFirstPlacementService {
	/**
	 * The only structure id that takes the deep-dark surface route, and only when the strategy is
	 * DYNAMIC_JIGSAW.
	 */
	private static final ResourceLocation ANCIENT_CITY_ID = ResourceLocation.withDefaultNamespace(
			"ancient_city");

	/**
	 * These collaborators are set once by the constructor and reused by every place call on this
	 * instance.
	 */
	private final UndergroundCanonicalSitePlanner planner;
	private final UndergroundPieceFitEvaluator fitEvaluator;
	private final StructureGenerationAttemptService generationService;
	private final UndergroundPlacementCommitter committer;
	private final AncientCityDeepDarkSurfaceSupportEvaluator deepDarkSurfaceSupportEvaluator;

	/**
	 * Builds default collaborators; only the committer comes from the caller.
	 */
	public UndergroundIslandFirstPlacementService(UndergroundPlacementCommitter committer) {
		this(new UndergroundCanonicalSitePlanner(), new UndergroundPieceFitEvaluator(),
				new StructureGenerationAttemptService(), committer,
				new AncientCityDeepDarkSurfaceSupportEvaluator());
	}

	/**
	 * Takes every collaborator directly with no null checks, so a null value fails only when place
	 * first uses it.
	 */
	UndergroundIslandFirstPlacementService(UndergroundCanonicalSitePlanner planner,
			UndergroundPieceFitEvaluator fitEvaluator, StructureGenerationAttemptService generationService,
			UndergroundPlacementCommitter committer,
			AncientCityDeepDarkSurfaceSupportEvaluator deepDarkSurfaceSupportEvaluator) {
		this.planner = planner;
		this.fitEvaluator = fitEvaluator;
		this.generationService = generationService;
		this.committer = committer;
		this.deepDarkSurfaceSupportEvaluator = deepDarkSurfaceSupportEvaluator;
	}

	/**
	 * Returns an accepted decision carrying the committed structure start, or a rejection whose
	 * reason is the last failure seen unless a budget limit overrides it.
	 */
	public PlacementDecision place(PlacementRequest request,
			UndergroundStrategySelector.Strategy strategy) {
		// Checked first because the search context, work budget, biome checks and generation all
		// read from the generation context.
		if (request.generationContext() == null) {
			return reject("underground_island_first_missing_generation_context", "missing_generation_context");
		}
		// Reuses a search context already attached to the generation context; otherwise makes a
		// new one whose work budget is sized for this structure and strategy.
		UndergroundSearchContext searchContext =
				request.generationContext().undergroundSearchContext() == null
						? new UndergroundSearchContext(
						UndergroundWorkBudget.forPlacement(
								request.structureId(), strategy))
						: request.generationContext().undergroundSearchContext();
		// The footprint area is nonzero only for STATIC_FOOTPRINT with a valid request start, and
		// the minimum host reach is nonzero only for DYNAMIC_JIGSAW; the planner receives 0 in all
		// other cases.
		int footprintArea = staticFootprintArea(request, strategy);
		int minimumHostReach = strategy == UndergroundStrategySelector.Strategy.DYNAMIC_JIGSAW
				? UndergroundJigsawProfile.from(request.structure(), request.structureId()).minimumHostReach()
				: 0;
		// The policy supplies the three loop limits: total native generations, generations per
		// host and biome probes.
		UndergroundRetryPolicy retryPolicy = UndergroundRetryPolicy.forStrategy(strategy);
		UndergroundCanonicalSitePlanner.Plan plan =
				this.planner.plan(request.settings(), request.islandField(), request.sourceChunk(),
						request.structureId(), strategy, footprintArea, minimumHostReach, retryPolicy,
						request.generationContext().budget(), searchContext);
		// The plan statistics are recorded before the early rejections so that plans without hosts
		// or sites are still counted.
		StructureBenchmarkRecorder.add("undergroundIslandHostsScanned", plan.hostsScanned());
		StructureBenchmarkRecorder.add("undergroundIslandHostsEligible", plan.eligibleHosts());
		StructureBenchmarkRecorder.add("undergroundIslandSitesPlanned", plan.sites().size());
		StructureBenchmarkRecorder.add("undergroundIslandSearchRadius", plan.searchRadius());
		// No eligible hosts is checked before empty sites, so the reason separates having no host
		// at all from having hosts without a viable column.
		if (plan.eligibleHosts() == 0) {
			recordWork(strategy, searchContext, "no_host");
			return reject("underground_island_first_no_hosts", "no_eligible_anchor_hosts");
		}
		if (plan.sites().isEmpty()) {
			recordWork(strategy, searchContext, "no_interior_site");
			return reject("underground_island_first_no_interior_sites", "no_viable_host_columns");
		}
		// sitesTried counts sites that pass the claim precheck, biomeProbes counts only biome
		// cache misses, and nativeAttempts counts generate calls. lastReason is overwritten at
		// each failure, so the final reason comes from the last site that was rejected.
		int sitesTried = 0;
		int biomeProbes = 0;
		int nativeAttempts = 0;
		double bestCoverage = 0.0D;
		String lastReason = "sites_exhausted";
		// Sites in the same generation chunk with the same sample Y share one biome probe.
		// exhaustedHosts makes HostGenerationLimitExhausted count once per host, however many of
		// that host's sites are skipped.
		Map<BiomeKey, StructureGenerationAttemptService.BiomeValidity> biomeCache = new HashMap<>();
		Map<HostKey, Integer> generationsByHost = new HashMap<>();
		Set<HostKey> hostsAttempted = new HashSet<>();
		Set<HostKey> exhaustedHosts = new HashSet<>();
		boolean generationBudgetExhausted = false;
		boolean siteBudgetExhausted = false;
		for (UndergroundCanonicalSitePlanner.Site site : plan.sites()) {
			// Reaching the global generation limit ends the loop quietly; the count is recorded
			// after the loop as GenerationLimitExhausted.
			if (nativeAttempts >= retryPolicy.generationLimit()) {
				break;
			}
			HostKey hostKey = HostKey.from(site.host());
			// The host is recorded before any skip, so hostsAttempted counts hosts reached, not
			// hosts actually generated.
			hostsAttempted.add(hostKey);
			if (generationsByHost.getOrDefault(hostKey, 0) >= retryPolicy.generationsPerHost()) {
				if (exhaustedHosts.add(hostKey)) increment(strategy, "HostGenerationLimitExhausted");
				continue;
			}
			// Checked before the biome lookup, so once the probe budget is spent even a site whose
			// biome is already cached is not tried. With a limit of 4, the fifth site seen after
			// four misses ends the loop with site_budget_exhausted.
			if (biomeProbes >= retryPolicy.biomeProbeLimit()) {
				siteBudgetExhausted = true;
				lastReason = "site_budget_exhausted";
				break;
			}
			// The claim point is the generation chunk's middle X and Z. Its Y is one above the
			// column top on the surface route and one above the column bottom otherwise. isClaimed
			// is only a precheck that skips generation for positions already taken; the real claim
			// is made after the result passes.
			BlockPos claim = claimFor(request.structureId(), strategy, site);
			if (UndergroundFinalTargetRegistry.isClaimed(request.levelSeed(), request.dimension(),
					request.settings(), request.islandField(), claim)) {
				StructureBenchmarkRecorder.increment("undergroundIslandClaimedSiteSkipped");
				increment(strategy, "ClaimedSiteSkipped");
				lastReason = "duplicate_final_site";
				continue;
			}
			++sitesTried;
			// Shift binds looser than addition, so this is (bottom + top) >> 1. For example,
			// bottom 40 and top 71 give 111 >> 1 = 55. The arithmetic shift floors negative sums,
			// so -5 gives -3.
			int sampleY = site.centerColumn().bottomY() + site.centerColumn().topY() >> 1;
			BiomeKey biomeKey = new BiomeKey(site.generationChunk().x, site.generationChunk().z, sampleY);
			StructureGenerationAttemptService.BiomeValidity biome = biomeCache.get(biomeKey);
			if (biome == null) {
				biome = StructureGenerationAttemptService.biomeValidityAt(request.structure(),
						request.generationContext(), site.generationChunk(), sampleY);
				biomeCache.put(biomeKey, biome);
				++biomeProbes;
				increment(strategy, "BiomeProbes");
			} else {
				increment(strategy, "BiomeCacheHits");
			}
			// A site is rejected only when the biome result is available and invalid; when
			// available() is false, generation goes ahead.
			if (biome.available() && !biome.valid()) {
				StructureBenchmarkRecorder.increment("undergroundIslandBiomeRejected");
				increment(strategy, "BiomeRejected");
				lastReason = "biome_rejected";
				continue;
			}
			// Both counters rise before generate runs, so failed generations also use up the
			// global and per-host limits.
			++nativeAttempts;
			generationsByHost.merge(hostKey, 1, Integer::sum);
			increment(strategy, "NativeGenerations");
			// Target statistics are written before the generation outcome is known; DYNAMIC_JIGSAW
			// records none here.
			if (strategy == UndergroundStrategySelector.Strategy.DYNAMIC_MINESHAFT) {
				recordMineshaftTarget(site, sitesTried, nativeAttempts);
			} else if (strategy == UndergroundStrategySelector.Strategy.STATIC_FOOTPRINT) {
				recordStaticTarget(site, sitesTried);
			}
			StructureGenerationAttemptService.GenerationAttempt generated =
					this.generationService.generate(request.structureId(), request.structure(),
							request.generationContext(), request.levelSeed(), site.generationChunk(),
							request.chunk());
			// For DYNAMIC_MINESHAFT every branch after generation returns, so a mineshaft call
			// makes at most one generation attempt; the other strategies move on to the next site.
			if (!generated.valid()) {
				StructureBenchmarkRecorder.increment("undergroundIslandNativeRejected");
				increment(strategy, "NativeRejected");
				// The mineshaft check comes before the budget check, so a mineshaft whose outcome
				// is BUDGET_EXHAUSTED returns native_generation_budget_exhausted rather than
				// generation_budget_exhausted.
				lastReason = "native_generation_" + generated.outcome().name().toLowerCase(Locale.ROOT);
				if (strategy == UndergroundStrategySelector.Strategy.DYNAMIC_MINESHAFT) {
					recordDiagnostics(strategy, hostsAttempted.size(), sitesTried, biomeProbes, nativeAttempts, 0.0D);
					recordWork(strategy, searchContext, lastReason);
					return reject("underground_v2_island_first_rejected", lastReason);
				}
				// A spent generation budget stops the loop for the non-mineshaft strategies, and
				// the flag later takes priority over every other reason.
				if (generated.outcome() == StructureGenerationAttemptService.Outcome.BUDGET_EXHAUSTED) {
					generationBudgetExhausted = true;
					lastReason = "generation_budget_exhausted";
					break;
				}
				continue;
			}
			// The surface route skips the piece-fit search and instead lifts the city so its entry
			// anchor sits on the host's top surface.
			if (usesDeepDarkSurfaceRoute(request.structureId(), strategy)) {
				int entryAnchorBaseY = new JigsawAnchorResolver().resolve(generated.structureStart()).baseY();
				// For example, a column top of 80 and an anchor base Y of -27 give 81 - (-27) =
				// 108.
				int deltaY = ancientCitySurfaceDeltaY(entryAnchorBaseY, site);
				AncientCityDeepDarkSurfaceSupportEvaluator.Result support =
						this.deepDarkSurfaceSupportEvaluator.evaluate(generated.structureStart(), deltaY,
								request.islandField(), request.settings());
				// On this route bestCoverage holds the support ratio, not the piece coverage.
				bestCoverage = Math.max(bestCoverage, support.supportRatio());
				// No claim has been taken yet, so a rejected site needs no release before moving
				// on.
				if (!support.accepted()) {
					StructureBenchmarkRecorder.increment("deepDarkSurfaceSupportRejected");
					StructureBenchmarkRecorder.add("deepDarkSurfaceBestSupportPermille",
							Math.round(support.supportRatio() * 1000.0D));
					increment(strategy, "DeepDarkSurfaceSupportRejected");
					lastReason = support.reason();
					debugSurfaceSupportRejected(request, strategy, site, sitesTried, nativeAttempts, deltaY,
							support);
					continue;
				}
				// The claim is taken only after support passes. A false result is counted as a
				// duplicate site and the next site is tried.
				if (!UndergroundFinalTargetRegistry.claim(request.levelSeed(), request.dimension(),
						request.settings(), request.islandField(), claim)) {
					StructureBenchmarkRecorder.increment("undergroundIslandDuplicateSite");
					lastReason = "duplicate_final_site";
					continue;
				}
				// The claim is released if the commit is refused, so a later placement can use the
				// position.
				UndergroundPlacementCommitter.CommitResult committed =
						this.committer.commitCanonical(request, generated.structureStart(), site.generationChunk(),
								deltaY, StructurePlacementCategory.DEEP_DARK_SURFACE);
				if (!committed.accepted()) {
					UndergroundFinalTargetRegistry.release(request.levelSeed(), request.dimension(),
							request.settings(), request.islandField(), claim);
					lastReason = committed.reason();
					StructureBenchmarkRecorder.increment("undergroundIslandCommitRejected");
					increment(strategy, "CommitRejected");
					continue;
				}
				StructureBenchmarkRecorder.increment("deepDarkSurfaceAccepted");
				StructureBenchmarkRecorder.add("deepDarkSurfaceAcceptedSupportPermille",
						Math.round(support.supportRatio() * 1000.0D));
				recordDiagnostics(strategy, hostsAttempted.size(), sitesTried, biomeProbes, nativeAttempts,
						support.supportRatio());
				recordWork(strategy, searchContext, "deep_dark_surface_accepted");
				debugDeepDarkSurfaceAccepted(request, strategy, site, sitesTried, nativeAttempts, deltaY,
						support);
				// The reported surfaceY is one above the column top, matching the claim Y on this
				// route.
				return PlacementDecision.accepted("underground_v2_deep_dark_surface_accepted",
						"strategy=" + strategy
								+ ",surfaceY=" + (site.centerColumn().topY() + 1)
								+ ",support=" + format(support.supportRatio()),
						committed.structureStart());
			}
			// The fit evaluator shares the search context and its work budget; a reason starting
			// with budget_ later ends the loop.
			UndergroundPieceFitEvaluator.Fit fit =
					this.fitEvaluator.findBestFit(generated.structureStart(), strategy, site,
							request.islandField(), request.settings(), searchContext);
			bestCoverage = Math.max(bestCoverage, fit.coverage());
			if (fit.accepted()) {
				if (strategy == UndergroundStrategySelector.Strategy.DYNAMIC_MINESHAFT) {
					increment(strategy, "AnchorAccepted");
				}
				// As on the surface route, the claim is made only after the fit passes; for
				// mineshafts a duplicate ends the call.
				if (!UndergroundFinalTargetRegistry.claim(request.levelSeed(), request.dimension(),
						request.settings(), request.islandField(), claim)) {
					StructureBenchmarkRecorder.increment("undergroundIslandDuplicateSite");
					lastReason = "duplicate_final_site";
					if (strategy == UndergroundStrategySelector.Strategy.DYNAMIC_MINESHAFT) {
						recordDiagnostics(strategy, hostsAttempted.size(), sitesTried, biomeProbes, nativeAttempts,
								fit.coverage());
						recordWork(strategy, searchContext, lastReason);
						return reject("underground_v2_island_first_rejected", lastReason);
					}
					continue;
				}
				// This call uses the overload without a placement category, unlike the surface
				// route.
				UndergroundPlacementCommitter.CommitResult committed =
						this.committer.commitCanonical(request, generated.structureStart(), site.generationChunk(),
								fit.deltaY());
				if (!committed.accepted()) {
					// The claim is released before recording so the position stays free when the
					// commit is refused.
					UndergroundFinalTargetRegistry.release(request.levelSeed(), request.dimension(),
							request.settings(), request.islandField(), claim);
					lastReason = committed.reason();
					StructureBenchmarkRecorder.increment("undergroundIslandCommitRejected");
					increment(strategy, "CommitRejected");
					if (strategy == UndergroundStrategySelector.Strategy.DYNAMIC_MINESHAFT) {
						recordDiagnostics(strategy, hostsAttempted.size(), sitesTried, biomeProbes, nativeAttempts,
								fit.coverage());
						recordWork(strategy, searchContext, lastReason);
						return reject("underground_v2_island_first_rejected", lastReason);
					}
					continue;
				}
				StructureBenchmarkRecorder.increment("undergroundIslandFirstAccepted");
				// Coverage is stored in permille, so 0.8765 is recorded as 877.
				StructureBenchmarkRecorder.add("undergroundIslandAcceptedCoveragePermille",
						Math.round(fit.coverage() * 1000.0D));
				recordDiagnostics(strategy, hostsAttempted.size(), sitesTried, biomeProbes, nativeAttempts,
						fit.coverage());
				recordWork(strategy, searchContext, "accepted");
				debug(request, strategy, site, sitesTried, nativeAttempts, fit);
				return PlacementDecision.accepted("underground_v2_island_first_accepted",
						"strategy=" + strategy + ",coverage=" + format(fit.coverage())
								+ ",hostFamily=" + site.host().family(),
						committed.structureStart());
			}
			StructureBenchmarkRecorder.increment("undergroundIslandFitRejected");
			increment(strategy, "FitRejected");
			lastReason = fit.reason();
			// A rejected mineshaft fit ends the call and records both FitRejected and
			// AnchorRejected.
			if (strategy == UndergroundStrategySelector.Strategy.DYNAMIC_MINESHAFT) {
				increment(strategy, "AnchorRejected");
				recordDiagnostics(strategy, hostsAttempted.size(), sitesTried, biomeProbes, nativeAttempts,
						fit.coverage());
				recordWork(strategy, searchContext, lastReason);
				return reject("underground_v2_island_first_rejected", lastReason);
			}
			// A budget-related fit failure stops the loop but sets neither flag, so its reason
			// survives unless the post-loop check below overrides it.
			if (fit.reason().startsWith("budget_")) {
				break;
			}
		}
		// This catches a loop that ended naturally with the probe budget exactly used up, which
		// the in-loop check never sees. With a limit of 3 and 3 sites all rejected by biome, the
		// loop finishes and the reason becomes site_budget_exhausted instead of biome_rejected.
		if (!generationBudgetExhausted
				&& nativeAttempts < retryPolicy.generationLimit()
				&& plan.sites().size() >= retryPolicy.biomeProbeLimit()
				&& biomeProbes >= retryPolicy.biomeProbeLimit()) {
			siteBudgetExhausted = true;
			lastReason = "site_budget_exhausted";
		}
		boolean generationLimitReached = nativeAttempts >= retryPolicy.generationLimit();
		if (generationLimitReached) increment(strategy, "GenerationLimitExhausted");
		if (siteBudgetExhausted) increment(strategy, "SiteLimitExhausted");
		// The generation budget outranks the site budget, which outranks the last per-site reason.
		lastReason = stopReasonAfterLimits(generationBudgetExhausted, siteBudgetExhausted, lastReason);
		recordDiagnostics(strategy, hostsAttempted.size(), sitesTried, biomeProbes, nativeAttempts, bestCoverage);
		recordWork(strategy, searchContext, lastReason);
		return reject("underground_v2_island_first_rejected", lastReason);
	}

	/**
	 * Returns the X span times the Z span of the request's start, at least 1; for example, 16 by
	 * 24 gives 384. Returns 0 for other strategies or when no valid start exists.
	 */
	private static int staticFootprintArea(PlacementRequest request,
			UndergroundStrategySelector.Strategy strategy) {
		if (strategy != UndergroundStrategySelector.Strategy.STATIC_FOOTPRINT
				|| request.structureStart() == null || !request.structureStart().isValid()) return 0;
		BoundingBox bounds = request.structureStart().getBoundingBox();
		return Math.max(1, bounds.getXSpan() * bounds.getZSpan());
	}

	/**
	 * Builds the registry position that marks this site as the structure's final target; its Y
	 * rule follows the same route choice that place uses.
	 */
	private static BlockPos claimFor(ResourceLocation structureId,
			UndergroundStrategySelector.Strategy strategy, UndergroundCanonicalSitePlanner.Site site) {
		return new BlockPos(site.generationChunk().getMiddleBlockX(),
				usesDeepDarkSurfaceRoute(structureId, strategy)
						? site.centerColumn().topY() + 1
						: site.centerColumn().bottomY() + 1,
				site.generationChunk().getMiddleBlockZ());
	}

	static boolean usesDeepDarkSurfaceRoute(ResourceLocation structureId,
			UndergroundStrategySelector.Strategy strategy) {
		return strategy == UndergroundStrategySelector.Strategy.DYNAMIC_JIGSAW
				&& ANCIENT_CITY_ID.equals(structureId);
	}

	/**
	 * Gives the vertical shift that puts the entry anchor one block above the column top; a
	 * positive value raises the structure.
	 */
	static int ancientCitySurfaceDeltaY(int entryAnchorBaseY,
			UndergroundCanonicalSitePlanner.Site site) {
		return site.centerColumn().topY() + 1 - entryAnchorBaseY;
	}

	/**
	 * Records the outcome as stage:reason before building the rejection.
	 */
	private static PlacementDecision reject(String stage, String reason) {
		StructureBenchmarkRecorder.outcome(stage + ":" + reason);
		return PlacementDecision.rejected(stage, reason);
	}

	/**
	 * Returns the limit reason when a flag is set, with the generation budget checked first;
	 * otherwise returns lastReason unchanged.
	 */
	static String stopReasonAfterLimits(boolean generationBudgetExhausted,
			boolean siteBudgetExhausted, String lastReason) {
		if (generationBudgetExhausted) return "generation_budget_exhausted";
		if (siteBudgetExhausted) return "site_budget_exhausted";
		return lastReason;
	}

	/**
	 * Records a snapshot of the search context's work under the strategy name and stop reason.
	 */
	private static void recordWork(UndergroundStrategySelector.Strategy strategy,
			UndergroundSearchContext context,
			String stopReason) {
		StructureBenchmarkRecorder.undergroundWork(strategy.name(), stopReason, context.snapshot());
	}

	/**
	 * Sends loop totals as counters, bestCoverage as rounded permille, and also as per-strategy
	 * HostsAttempted and SitesTried counters. The early no-host and no-site returns skip this.
	 */
	private static void recordDiagnostics(UndergroundStrategySelector.Strategy strategy, int hostsAttempted,
			int sitesTried, int biomeProbes, int nativeAttempts, double bestCoverage) {
		StructureBenchmarkRecorder.add("undergroundIslandHostsAttempted", hostsAttempted);
		StructureBenchmarkRecorder.add("undergroundIslandSitesTried", sitesTried);
		StructureBenchmarkRecorder.add("undergroundIslandBiomeProbes", biomeProbes);
		StructureBenchmarkRecorder.add("undergroundIslandNativeAttempts", nativeAttempts);
		StructureBenchmarkRecorder.add("undergroundIslandBestCoveragePermille",
				Math.round(bestCoverage * 1000.0D));
		increment(strategy, "HostsAttempted", hostsAttempted);
		increment(strategy, "SitesTried", sitesTried);
		StructureBenchmarkRecorder.undergroundIslandDiagnostics(
				hostsAttempted, sitesTried, biomeProbes, nativeAttempts, bestCoverage);
	}

	private static void increment(UndergroundStrategySelector.Strategy strategy, String suffix) {
		increment(strategy, suffix, 1L);
	}

	/**
	 * The key joins a fixed prefix, the strategy label and the suffix; DYNAMIC_JIGSAW with
	 * BiomeProbes becomes undergroundIslandDynamicJigsawBiomeProbes. The switch has no default, so
	 * a new enum constant will not compile until it is listed here.
	 */
	private static void increment(UndergroundStrategySelector.Strategy strategy, String suffix, long value) {
		String strategyName = switch (strategy) {
			case DYNAMIC_MINESHAFT -> "DynamicMineshaft";
			case DYNAMIC_JIGSAW -> "DynamicJigsaw";
			case STATIC_FOOTPRINT -> "StaticFootprint";
		};
		StructureBenchmarkRecorder.add("undergroundIsland" + strategyName + suffix, value);
	}

	/**
	 * Each statistic is both added to a running sum and tracked as a cached maximum.
	 * targetedGenerations is the running nativeAttempts count, not 1.
	 */
	private static void recordMineshaftTarget(UndergroundCanonicalSitePlanner.Site site, int sitesInspected,
			int targetedGenerations) {
		StructureBenchmarkRecorder.add("undergroundIslandDynamicMineshaftSelectedHostReach",
				site.host().horizontalReach());
		StructureBenchmarkRecorder.add("undergroundIslandDynamicMineshaftSelectedHostThickness",
				site.centerColumn().thickness());
		StructureBenchmarkRecorder.cacheMaximum("undergroundIslandDynamicMineshaftSelectedHostReach",
				site.host().horizontalReach());
		StructureBenchmarkRecorder.cacheMaximum("undergroundIslandDynamicMineshaftSelectedHostThickness",
				site.centerColumn().thickness());
		StructureBenchmarkRecorder.add("undergroundIslandDynamicMineshaftSitesInspected", sitesInspected);
		StructureBenchmarkRecorder.add("undergroundIslandDynamicMineshaftTargetedGenerations",
				targetedGenerations);
	}

	/**
	 * Unlike the mineshaft version, this adds exactly one targeted generation per call.
	 */
	private static void recordStaticTarget(UndergroundCanonicalSitePlanner.Site site, int sitesInspected) {
		StructureBenchmarkRecorder.add("undergroundIslandStaticFootprintSelectedHostReach",
				site.host().horizontalReach());
		StructureBenchmarkRecorder.add("undergroundIslandStaticFootprintSelectedHostThickness",
				site.centerColumn().thickness());
		StructureBenchmarkRecorder.cacheMaximum("undergroundIslandStaticFootprintSelectedHostReach",
				site.host().horizontalReach());
		StructureBenchmarkRecorder.cacheMaximum("undergroundIslandStaticFootprintSelectedHostThickness",
				site.centerColumn().thickness());
		StructureBenchmarkRecorder.add("undergroundIslandStaticFootprintSitesInspected", sitesInspected);
		StructureBenchmarkRecorder.increment("undergroundIslandStaticFootprintTargetedGenerations");
	}

	/**
	 * The cache key for a biome probe: sites with the same chunk and sample Y reuse one result.
	 */
	private record BiomeKey(int chunkX, int chunkZ, int sampleY) {
	}

	/**
	 * The host identity leaves out Y, so hosts with equal X, Z and family share one key and one
	 * per-host generation count.
	 */
	private record HostKey(int x, int z, IslandField.IslandFamily family) {
		private static HostKey from(IslandField.IslandPreview host) {
			return new HostKey(host.x(), host.z(), host.family());
		}
	}

	/**
	 * Logs an accepted fit only when structure debugging is enabled in the server config.
	 */
	private static void debug(PlacementRequest request,
			UndergroundStrategySelector.Strategy strategy,
			UndergroundCanonicalSitePlanner.Site site,
			int sitesTried, int nativeAttempts,
			UndergroundPieceFitEvaluator.Fit fit) {
		if (!SkyIslandServerConfig.structureDebugEnabled()) {
			return;
		}
		SkyArchipelago.LOGGER.info(
				"UG_V2_ISLAND_FIRST_ACCEPT id={} sourceChunk=[{},{}] generationChunk=[{},{}] strategy={} hostFamily={} hostCenter=({}, {}, {}) sitesTried={} nativeAttempts={} deltaY={} coverage={} samples={}",
				request.structureId(), request.sourceChunk().x, request.sourceChunk().z,
				site.generationChunk().x, site.generationChunk().z, strategy, site.host().family(),
				site.host().x(), site.host().y(), site.host().z(), sitesTried, nativeAttempts,
				fit.deltaY(), format(fit.coverage()), fit.samples());
	}

	/**
	 * Logs an accepted surface placement only when structure debugging is enabled; surfaceY is one
	 * above the column top.
	 */
	private static void debugDeepDarkSurfaceAccepted(PlacementRequest request,
			UndergroundStrategySelector.Strategy strategy,
			UndergroundCanonicalSitePlanner.Site site,
			int sitesTried, int nativeAttempts, int deltaY,
			AncientCityDeepDarkSurfaceSupportEvaluator.Result support) {
		if (!SkyIslandServerConfig.structureDebugEnabled()) {
			return;
		}
		SkyArchipelago.LOGGER.info(
				"UG_V2_DEEP_DARK_SURFACE_ACCEPT id={} sourceChunk=[{},{}] generationChunk=[{},{}] strategy={} hostFamily={} hostCenter=({}, {}, {}) sitesTried={} nativeAttempts={} deltaY={} surfaceY={} support={} samples={}/{}",
				request.structureId(), request.sourceChunk().x, request.sourceChunk().z,
				site.generationChunk().x, site.generationChunk().z, strategy, site.host().family(),
				site.host().x(), site.host().y(), site.host().z(), sitesTried, nativeAttempts,
				deltaY, site.centerColumn().topY() + 1, format(support.supportRatio()),
				support.supportedSamples(), support.samples());
	}

	/**
	 * Logs a surface-support rejection, with its reason and sample counts, only when structure
	 * debugging is enabled.
	 */
	private static void debugSurfaceSupportRejected(PlacementRequest request,
			UndergroundStrategySelector.Strategy strategy,
			UndergroundCanonicalSitePlanner.Site site,
			int sitesTried, int nativeAttempts, int deltaY,
			AncientCityDeepDarkSurfaceSupportEvaluator.Result support) {
		if (!SkyIslandServerConfig.structureDebugEnabled()) {
			return;
		}
		SkyArchipelago.LOGGER.info(
				"UG_V2_DEEP_DARK_SURFACE_REJECT id={} sourceChunk=[{},{}] generationChunk=[{},{}] strategy={} hostFamily={} hostCenter=({}, {}, {}) sitesTried={} nativeAttempts={} deltaY={} surfaceY={} reason={} support={} samples={}/{}",
				request.structureId(), request.sourceChunk().x, request.sourceChunk().z,
				site.generationChunk().x, site.generationChunk().z, strategy, site.host().family(),
				site.host().x(), site.host().y(), site.host().z(), sitesTried, nativeAttempts,
				deltaY, site.centerColumn().topY() + 1, support.reason(),
				format(support.supportRatio()), support.supportedSamples(), support.samples());
	}

	/**
	 * Uses Locale.ROOT so the decimal separator is always a dot, with three decimals, whatever the
	 * default locale.
	 */
	private static String format(double value) {
		return String.format(Locale.ROOT, "%.3f", value);
	}
}
