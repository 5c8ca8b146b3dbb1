/*
 * Builds a one-line, brace-delimited report explaining why a structure start anchored to a
 * sky-island site came out invalid. The public entry point samples biomes and island terrain
 * columns at the source chunk and at the anchor site, then hands off to a probe that rebuilds a
 * Structure.GenerationContext for the anchor's canonical start chunk and calls the structure's
 * generation-point methods by reflection. Method and field lookups climb the class hierarchy and
 * force access, so non-public members that subclasses declare can be read too. Most reflective and
 * generator calls are wrapped so that a failure becomes "unavailable:" text inside the report
 * instead of an exception.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.format;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;
import org.lorrevia.sky_archipelago.worldgen.generator.field.TerrainColumn;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.model.ResolvedIslandStructureAnchor;
import org.lorrevia.sky_archipelago.worldgen.structure.JigsawStartHeightOffsetResolver;

/**
 * Formatting for native structure-start diagnostics.
 */
public final class NativeStructureDiagnosticsFormatter {
	/**
	 * One resolver instance is reused for every report; only its diagnostics(structure) call is
	 * used here.
	 */
	private static final JigsawStartHeightOffsetResolver JIGSAW_START_HEIGHT_OFFSET_RESOLVER =
		new JigsawStartHeightOffsetResolver();

	/**
	 * All members are static, so no instances are made.
	 */
	private NativeStructureDiagnosticsFormatter() {}

	/**
	 * A null anchor is allowed: the source biome is then sampled at the mid-height of the
	 * configured island range, the anchor biome prints as unknown, the site column is
	 * TerrainColumn.EMPTY, and the probe reports missing_context.
	 */
	public static String invalidAnchoredStartDiagnostics(
		Structure structure,
		ResourceLocation structureId,
		StructureStart anchoredStart,
		RegistryAccess registryAccess,
		SkyIslandChunkGenerator generator,
		BiomeSource biomeSource,
		RandomState randomState,
		StructureTemplateManager templateManager,
		long levelSeed,
		ChunkAccess chunk,
		ChunkPos sourceChunk,
		ResolvedIslandStructureAnchor anchor,
		SkyIslandSettings settings,
		IslandField islandField
	) {
		int sourceX = sourceChunk.getMiddleBlockX();
		int sourceZ = sourceChunk.getMiddleBlockZ();
		// With minIslandY 64 and maxIslandY 192 this gives 128; the integer division drops the
		// half when the sum is odd.
		int sampleY = anchor == null
			? (settings.terrain().minIslandY() + settings.terrain().maxIslandY()) / 2
			: anchor.site().getY();
		Holder<Biome> sourceBiome = sampleBiome(biomeSource, randomState, sourceX, sampleY, sourceZ);
		Holder<Biome> anchorBiome = anchor == null ? null : sampleBiome(
			biomeSource,
			randomState,
			anchor.site().getX(),
			anchor.site().getY(),
			anchor.site().getZ()
		);
		TerrainColumn siteColumn = anchor == null
			? TerrainColumn.EMPTY
			: islandField.sampleColumn(anchor.site().getX(), anchor.site().getZ(), settings);
		String vanillaProbe = vanillaGenerationPointDiagnostics(
			structure,
			registryAccess,
			generator,
			biomeSource,
			randomState,
			templateManager,
			levelSeed,
			chunk,
			anchor,
			settings,
			islandField
		);
		// A null structure prints its class as "null" while the remaining fields are still filled
		// in.
		return "{structureClass=" + (structure == null ? "null" : structure.getClass().getName())
			+ ", structureId=" + structureId
			+ ", startState=" + invalidStartState(anchoredStart)
			+ ", pieces=" + safePieceCount(anchoredStart)
			+ ", bounds=" + safeStartBounds(anchoredStart)
			+ ", sourceBiome=" + formatBiomeDecision(structure, sourceBiome)
			+ ", anchorBiome=" + formatBiomeDecision(structure, anchorBiome)
			+ ", siteColumn=" + StructurePlacementFormatters.formatColumn(siteColumn, anchor == null ? null : anchor.site())
			+ ", vanillaProbe=" + vanillaProbe
			+ "}";
	}

	/**
	 * Produces "biomeId:allowed=bool". A null holder means sampling was impossible, so it is
	 * reported as unknown rather than as disallowed; a holder with no registry key prints
	 * "unregistered", and a null structure makes allowed false.
	 */
	public static String formatBiomeDecision(Structure structure, Holder<Biome> biome) {
		if (biome == null) {
			return "unknown:allowed=unknown";
		}

		boolean allowed = structure != null && structure.biomes().contains(biome);
		return biome.unwrapKey()
			.map(key -> key.location().toString())
			.orElse("unregistered") + ":allowed=" + allowed;
	}

	/**
	 * Block coordinates are shifted down to quart (4-block) biome-grid coordinates, the units
	 * getNoiseBiome takes; block x 37 becomes quart 9, block -1 becomes quart -1. Returns null
	 * when the source or random state is missing, which the callers print as unknown.
	 */
	public static Holder<Biome> sampleBiome(BiomeSource biomeSource, RandomState randomState, int x, int y, int z) {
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

	/**
	 * Every context object must be present, or the probe stops with missing_context before
	 * sampling anything. Sampling is centred on the anchor's canonical start chunk rather than the
	 * source chunk, because that chunk is the one passed to the rebuilt context as the start
	 * chunk.
	 */
	private static String vanillaGenerationPointDiagnostics(
		Structure structure,
		RegistryAccess registryAccess,
		SkyIslandChunkGenerator generator,
		BiomeSource biomeSource,
		RandomState randomState,
		StructureTemplateManager templateManager,
		long levelSeed,
		ChunkAccess chunk,
		ResolvedIslandStructureAnchor anchor,
		SkyIslandSettings settings,
		IslandField islandField
	) {
		if (
			structure == null
				|| registryAccess == null
				|| generator == null
				|| biomeSource == null
				|| randomState == null
				|| templateManager == null
				|| chunk == null
				|| anchor == null
		) {
			return "{status=unavailable:missing_context}";
		}

		int centerX = anchor.canonicalStartChunk().getMiddleBlockX();
		int centerZ = anchor.canonicalStartChunk().getMiddleBlockZ();
		int sampleY = anchor.site().getY();
		BlockPos centerPos = new BlockPos(centerX, sampleY, centerZ);
		Holder<Biome> centerBiome = sampleBiome(biomeSource, randomState, centerX, sampleY, centerZ);
		// islandField and settings are not covered by the guard above, so callers must supply
		// them.
		TerrainColumn centerColumn = islandField.sampleColumn(centerX, centerZ, settings);
		// This context is used by the first generation-point probe alone, so its random is where a
		// real placement attempt's is. The custom structure probes get their own context, with the
		// same start chunk and biome predicate.
		Structure.GenerationContext diagnosticsContext = generationContext(
			structure,
			registryAccess,
			generator,
			biomeSource,
			randomState,
			templateManager,
			levelSeed,
			chunk,
			anchor
		);
		// The resolver may return null, which formatJigsawDiagnostics renders as {unavailable}.
		JigsawStartHeightOffsetResolver.Diagnostics jigsawDiagnostics = JIGSAW_START_HEIGHT_OFFSET_RESOLVER.diagnostics(structure);
		// Built before any reflective call, so every return below, including the catch branch,
		// carries this shared section.
		String common = "startChunkCenter=(" + centerX + "," + sampleY + "," + centerZ + ")"
			+ ", startChunkCenterBiome=" + formatBiomeDecision(structure, centerBiome)
			+ ", startChunkCenterColumn=" + StructurePlacementFormatters.formatColumn(centerColumn, centerPos)
			+ ", generatorBaseHeights=" + formatGeneratorBaseHeights(generator, chunk, randomState, centerX, centerZ)
			+ ", jigsaw=" + formatJigsawDiagnostics(jigsawDiagnostics)
			+ ", candidateColumns=" + formatCandidateColumns(anchor, islandField, settings)
			+ ", candidateBiomeGrid=" + formatCandidateBiomeGrid(
				structure,
				biomeSource,
				randomState,
				anchor,
				sampleY
			)
			+ ", customStructure=" + formatCustomStructureDiagnostics(structure,
				generationContext(structure, registryAccess, generator, biomeSource, randomState, templateManager, levelSeed, chunk, anchor),
				centerPos)
			+ ", siteToCenterDelta=(" + (centerX - anchor.site().getX())
			+ "," + (centerZ - anchor.site().getZ()) + ")";

		// Both methods run before either result is checked, so an exception from either one
		// discards both results and lands in the catch. Each call gets a freshly built context, so
		// neither sees random draws made by the other.
		try {
			Optional<?> generationPoint = invokeFindGenerationPoint(
				structure,
				diagnosticsContext
			);
			Optional<?> validGenerationPoint = invokeFindValidGenerationPoint(
				structure,
				generationContext(structure, registryAccess, generator, biomeSource, randomState, templateManager, levelSeed, chunk, anchor)
			);

			// Even with no raw generation point, the valid-point result is still reported for
			// comparison.
			if (generationPoint.isEmpty()) {
				return "{findGenerationPoint=empty"
					+ ", findValidGenerationPoint=" + formatOptionalGenerationPoint(
						validGenerationPoint,
						structure,
						biomeSource,
						randomState,
						islandField,
						settings
					)
					+ ", " + common + "}";
			}

			Object point = generationPoint.get();
			// A GenerationStub is the expected payload; any other type is reported by its class
			// name alone.
			if (point instanceof Structure.GenerationStub stub) {
				BlockPos position = stub.position();
				Holder<Biome> positionBiome = sampleBiome(biomeSource, randomState, position.getX(), position.getY(), position.getZ());
				TerrainColumn positionColumn = islandField.sampleColumn(position.getX(), position.getZ(), settings);
				return "{findGenerationPoint=present"
					+ ", position=" + StructurePlacementFormatters.formatBlockPos(position)
					+ ", positionBiome=" + formatBiomeDecision(structure, positionBiome)
					+ ", positionColumn=" + StructurePlacementFormatters.formatColumn(positionColumn, position)
					+ ", generatedPieces=" + generationStubPiecesDiagnostics(stub)
					+ ", findValidGenerationPoint=" + formatOptionalGenerationPoint(
						validGenerationPoint,
						structure,
						biomeSource,
						randomState,
						islandField,
						settings
					)
					+ ", " + common + "}";
			}

			return "{findGenerationPoint=present_unexpected_type:" + point.getClass().getName()
				+ ", " + common + "}";
		} catch (ReflectiveOperationException | RuntimeException exception) {
			// Reflective failures land here, including InvocationTargetException wrapping whatever
			// the structure itself threw, along with any runtime error; the message is sanitized
			// before it is embedded.
			return "{status=unavailable:" + exception.getClass().getSimpleName()
				+ ", message=" + StructurePlacementFormatters.sanitizeDiagnosticMessage(exception.getMessage())
				+ ", " + common + "}";
		}
	}

	/**
	 * Builds a new context aimed at the anchor's canonical start chunk, with a biome predicate
	 * that accepts exactly the structure's allowed biomes. structure and anchor must be non-null.
	 */
	private static Structure.GenerationContext generationContext(
		Structure structure,
		RegistryAccess registryAccess,
		SkyIslandChunkGenerator generator,
		BiomeSource biomeSource,
		RandomState randomState,
		StructureTemplateManager templateManager,
		long levelSeed,
		ChunkAccess chunk,
		ResolvedIslandStructureAnchor anchor
	) {
		return new Structure.GenerationContext(
			registryAccess,
			generator,
			biomeSource,
			randomState,
			templateManager,
			levelSeed,
			anchor.canonicalStartChunk(),
			chunk,
			structure.biomes()::contains
		);
	}

	private static Optional<?> invokeFindGenerationPoint(
		Structure structure,
		Structure.GenerationContext context
	) throws ReflectiveOperationException {
		return invokeOptionalStructureMethod(structure, context, "findGenerationPoint");
	}

	private static Optional<?> invokeFindValidGenerationPoint(
		Structure structure,
		Structure.GenerationContext context
	) throws ReflectiveOperationException {
		return invokeOptionalStructureMethod(structure, context, "findValidGenerationPoint");
	}

	/**
	 * The lookup starts at the runtime class, so a subclass override is called in preference to
	 * Structure's declaration. Access is forced so non-public methods can be invoked. A result
	 * that is not an Optional is wrapped, and a null result becomes empty.
	 */
	private static Optional<?> invokeOptionalStructureMethod(
		Structure structure,
		Structure.GenerationContext context,
		String methodName
	) throws ReflectiveOperationException {
		Method method = findDeclaredMethod(
			structure == null ? Structure.class : structure.getClass(),
			methodName,
			Structure.GenerationContext.class
		);
		method.setAccessible(true);
		Object result = method.invoke(structure, context);
		return result instanceof Optional<?> optional ? optional : Optional.ofNullable(result);
	}

	/**
	 * Unlike Class.getMethod, getDeclaredMethod also sees non-public methods, but only on one
	 * class. Walking superclasses therefore returns the most-derived declaration, and the search
	 * ends with a "Type#name" NoSuchMethodException once it climbs past Object.
	 */
	private static Method findDeclaredMethod(
		Class<?> type,
		String name,
		Class<?>... parameterTypes
	) throws NoSuchMethodException {
		Class<?> current = type;
		while (current != null) {
			try {
				return current.getDeclaredMethod(name, parameterTypes);
			} catch (NoSuchMethodException ignored) {
				current = current.getSuperclass();
			}
		}
		assert type != null;
		throw new NoSuchMethodException(type.getName() + "#" + name);
	}

	/**
	 * Counts the stub's pieces by calling "build" on its pieces builder and then "pieces" on the
	 * result, both by name. A non-list result is reported by its type, and any failure becomes
	 * unavailable:SimpleName.
	 */
	private static String generationStubPiecesDiagnostics(Structure.GenerationStub stub) {
		try {
			Object piecesBuilder = stub.getPiecesBuilder();
			Object piecesContainer = invokeNoArgMethod(piecesBuilder, "build");
			Object pieces = invokeNoArgMethod(piecesContainer, "pieces");
			if (pieces instanceof List<?> list) {
				return "count=" + list.size();
			}
			return "type=" + (pieces == null ? "null" : pieces.getClass().getName());
		} catch (ReflectiveOperationException | RuntimeException exception) {
			return "unavailable:" + exception.getClass().getSimpleName();
		}
	}

	/**
	 * A null target yields null instead of throwing, so a null builder reaches the caller as
	 * "type=null".
	 */
	private static Object invokeNoArgMethod(Object target, String name) throws ReflectiveOperationException {
		if (target == null) {
			return null;
		}
		Method method = findDeclaredMethod(target.getClass(), name);
		method.setAccessible(true);
		return method.invoke(target);
	}

	/**
	 * Mirrors the main probe's present branch, but joins its parts with colons so that they nest
	 * inside a single field of the outer report. A null Optional is treated the same as an empty
	 * one.
	 */
	private static String formatOptionalGenerationPoint(
		Optional<?> generationPoint,
		Structure structure,
		BiomeSource biomeSource,
		RandomState randomState,
		IslandField islandField,
		SkyIslandSettings settings
	) {
		if (generationPoint == null || generationPoint.isEmpty()) {
			return "empty";
		}

		Object point = generationPoint.get();
		if (point instanceof Structure.GenerationStub stub) {
			BlockPos position = stub.position();
			Holder<Biome> positionBiome = sampleBiome(biomeSource, randomState, position.getX(), position.getY(), position.getZ());
			TerrainColumn positionColumn = islandField.sampleColumn(position.getX(), position.getZ(), settings);
			return "present:position=" + StructurePlacementFormatters.formatBlockPos(position)
				+ ":biome=" + formatBiomeDecision(structure, positionBiome)
				+ ":column=" + StructurePlacementFormatters.formatColumn(positionColumn, position)
				+ ":pieces=" + generationStubPiecesDiagnostics(stub);
		}

		return "present_unexpected_type:" + point.getClass().getName();
	}

	/**
	 * Asks the generator for its own base height under both worldgen heightmaps at the start chunk
	 * centre, for comparison with the island-field columns; runtime failures are rendered rather
	 * than thrown.
	 */
	private static String formatGeneratorBaseHeights(
		SkyIslandChunkGenerator generator,
		ChunkAccess chunk,
		RandomState randomState,
		int x,
		int z
	) {
		try {
			return "{WORLD_SURFACE_WG=" + generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, chunk, randomState)
				+ ", OCEAN_FLOOR_WG=" + generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, chunk, randomState)
				+ "}";
		} catch (RuntimeException exception) {
			return "{unavailable:" + exception.getClass().getSimpleName() + "}";
		}
	}

	/**
	 * Renders the resolver's Diagnostics record field by field; a null record prints
	 * {unavailable}.
	 */
	private static String formatJigsawDiagnostics(JigsawStartHeightOffsetResolver.Diagnostics diagnostics) {
		if (diagnostics == null) {
			return "{unavailable}";
		}

		return "{jigsaw=" + diagnostics.jigsaw()
			+ ", startHeightClass=" + diagnostics.startHeightClass()
			+ ", projectStartToHeightmap=" + diagnostics.projectStartToHeightmap()
			+ ", resolvedStartHeightOffset=" + diagnostics.resolvedStartHeightOffset()
			+ "}";
	}

	/**
	 * Samples island columns at the site, the chunk centre and the four corner blocks of the
	 * canonical start chunk, all labelled at the site's Y. For chunk (2,-1), which covers x 32..47
	 * and z -16..-1, nw is (32,-16), se is (47,-1) and the centre is (40,-8).
	 */
	private static String formatCandidateColumns(
		ResolvedIslandStructureAnchor anchor,
		IslandField islandField,
		SkyIslandSettings settings
	) {
		int centerX = anchor.canonicalStartChunk().getMiddleBlockX();
		int centerZ = anchor.canonicalStartChunk().getMiddleBlockZ();
		int minX = anchor.canonicalStartChunk().getMinBlockX();
		int minZ = anchor.canonicalStartChunk().getMinBlockZ();
		int maxX = anchor.canonicalStartChunk().getMaxBlockX();
		int maxZ = anchor.canonicalStartChunk().getMaxBlockZ();

		return "[site=" + StructurePlacementFormatters.formatCompactColumn(islandField.sampleColumn(anchor.site().getX(), anchor.site().getZ(), settings), anchor.site())
			+ ", center=" + StructurePlacementFormatters.formatCompactColumn(islandField.sampleColumn(centerX, centerZ, settings), new BlockPos(centerX, anchor.site().getY(), centerZ))
			+ ", nw=" + StructurePlacementFormatters.formatCompactColumn(islandField.sampleColumn(minX, minZ, settings), new BlockPos(minX, anchor.site().getY(), minZ))
			+ ", ne=" + StructurePlacementFormatters.formatCompactColumn(islandField.sampleColumn(maxX, minZ, settings), new BlockPos(maxX, anchor.site().getY(), minZ))
			+ ", sw=" + StructurePlacementFormatters.formatCompactColumn(islandField.sampleColumn(minX, maxZ, settings), new BlockPos(minX, anchor.site().getY(), maxZ))
			+ ", se=" + StructurePlacementFormatters.formatCompactColumn(islandField.sampleColumn(maxX, maxZ, settings), new BlockPos(maxX, anchor.site().getY(), maxZ))
			+ "]";
	}

	/**
	 * Samples the biome at each chunk centre of the 3x3 block of chunks around the start chunk,
	 * row by row from dz -1 to 1. Entries are labelled "dx,dz=" and separated by "; ", so the
	 * first is "-1,-1=..." and the last is "1,1=...".
	 */
	private static String formatCandidateBiomeGrid(
		Structure structure,
		BiomeSource biomeSource,
		RandomState randomState,
		ResolvedIslandStructureAnchor anchor,
		int sampleY
	) {
		StringBuilder builder = new StringBuilder("[");
		boolean first = true;
		int centerChunkX = anchor.canonicalStartChunk().x;
		int centerChunkZ = anchor.canonicalStartChunk().z;
		for (int dz = -1; dz <= 1; dz++) {
			for (int dx = -1; dx <= 1; dx++) {
				// A separator goes before every entry except the first.
				if (!first) {
					builder.append("; ");
				}
				first = false;

				ChunkPos chunkPos = new ChunkPos(centerChunkX + dx, centerChunkZ + dz);
				Holder<Biome> biome = sampleBiome(
					biomeSource,
					randomState,
					chunkPos.getMiddleBlockX(),
					sampleY,
					chunkPos.getMiddleBlockZ()
				);
				builder.append(dx)
					.append(",")
					.append(dz)
					.append("=")
					.append(formatBiomeDecision(structure, biome));
			}
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Reports the runtime class, up to six names of its class hierarchy, whether that class itself
	 * declares findGenerationPoint, up to 24 instance fields, and an extra section for structures
	 * from the package prefix checked further down.
	 */
	private static String formatCustomStructureDiagnostics(
		Structure structure,
		Structure.GenerationContext context,
		BlockPos probePos
	) {
		if (structure == null) {
			return "{class=null}";
		}

		Class<?> structureClass = structure.getClass();
		return "{class=" + structureClass.getName()
			+ ", hierarchy=" + formatClassHierarchy(structureClass)
			+ ", declaresFindGenerationPoint=" + declaresMethod(structureClass, "findGenerationPoint", Structure.GenerationContext.class)
			+ ", fields=" + formatStructureFields(structure)
			+ ", valhelsia=" + formatValhelsiaStructureDiagnostics(structure, context, probePos)
			+ "}";
	}

	/**
	 * Stops after six names, or earlier if it climbs past Object.
	 */
	private static String formatClassHierarchy(Class<?> type) {
		ArrayList<String> names = new ArrayList<>();
		for (Class<?> current = type; current != null && names.size() < 6; current = current.getSuperclass()) {
			names.add(current.getName());
		}
		return names.toString();
	}

	/**
	 * Only the exact class is checked, so a method that is merely inherited reports false.
	 */
	private static boolean declaresMethod(Class<?> type, String name, Class<?>... parameterTypes) {
		try {
			type.getDeclaredMethod(name, parameterTypes);
			return true;
		} catch (NoSuchMethodException ignored) {
			return false;
		}
	}

	/**
	 * Climbs from the runtime class up to but not including Structure, skipping static fields, so
	 * subclass fields are listed first. The inner break stops reading the current class at 24
	 * fields, and the loop condition then stops the climb.
	 */
	private static String formatStructureFields(Structure structure) {
		ArrayList<String> fields = new ArrayList<>();
		for (Class<?> current = structure.getClass();
			 current != null && current != Structure.class && fields.size() < 24;
			 current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				fields.add(field.getName() + "=" + formatFieldValue(structure, field));
				if (fields.size() >= 24) {
					break;
				}
			}
		}
		return fields.toString();
	}

	/**
	 * Access is forced only when needed; refusals and read errors are rendered as unavailable text
	 * rather than thrown.
	 */
	private static String formatFieldValue(Object owner, Field field) {
		try {
			if (!field.canAccess(owner)) {
				field.setAccessible(true);
			}
			Object value = field.get(owner);
			return StructurePlacementFormatters.formatCompactValue(value);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			return "unavailable:" + exception.getClass().getSimpleName();
		}
	}

	/**
	 * Applies only to classes under the package prefix checked below. It reads fields by name and
	 * calls canGenerate with the probe context. A field that is absent comes back as a
	 * "missing:name" string, not as an exception, so it prints as a value.
	 */
	private static String formatValhelsiaStructureDiagnostics(
		Structure structure,
		Structure.GenerationContext context,
		BlockPos probePos
	) {
		if (structure == null || !structure.getClass().getName().startsWith("com.stal111.valhelsia_structures.")) {
			return "not_valhelsia";
		}

		try {
			Object startHeight = fieldValueOrNull(structure, "startHeight");
			Object projectStartToHeightmap = fieldValueOrNull(structure, "projectStartToHeightmap");
			return "{canGenerate=" + invokeBooleanMethod(structure, "canGenerate", Structure.GenerationContext.class, context)
				+ ", maxDepth=" + StructurePlacementFormatters.formatCompactValue(fieldValueOrNull(structure, "maxDepth"))
				+ ", maxDistanceFromCenter=" + StructurePlacementFormatters.formatCompactValue(fieldValueOrNull(structure, "maxDistanceFromCenter"))
				+ ", settings=" + StructurePlacementFormatters.formatCompactValue(fieldValueOrNull(structure, "settings"))
				+ ", startPoolDecider=" + StructurePlacementFormatters.formatCompactValue(fieldValueOrNull(structure, "startPoolDecider"))
				+ ", startHeight=" + StructurePlacementFormatters.formatCompactValue(startHeight)
				+ ", projectStartToHeightmap=" + StructurePlacementFormatters.formatCompactValue(projectStartToHeightmap)
				+ ", heightProvider=" + formatValhelsiaHeightProvider(startHeight, context, projectStartToHeightmap, probePos)
				+ "}";
		} catch (RuntimeException exception) {
			return "{unavailable:" + exception.getClass().getSimpleName() + "}";
		}
	}

	/**
	 * startHeight is expected to offer minY, maxY and sample, each taking (BlockPos, context,
	 * Heightmap.Types). A heightmap value of any other type, including null or a "missing:" marker
	 * string, is echoed back instead. If startHeight is itself a marker string, the method lookup
	 * fails and the whole section reports unavailable.
	 */
	private static String formatValhelsiaHeightProvider(
		Object startHeight,
		Structure.GenerationContext context,
		Object projectStartToHeightmap,
		BlockPos probePos
	) {
		if (startHeight == null) {
			return "{startHeight=null}";
		}
		if (!(projectStartToHeightmap instanceof Heightmap.Types heightmapType)) {
			return "{heightmapType=" + StructurePlacementFormatters.formatCompactValue(projectStartToHeightmap) + "}";
		}

		try {
			Object minY = invokeMethod(startHeight, "minY", new Class[]{BlockPos.class, Structure.GenerationContext.class, Heightmap.Types.class}, probePos, context, heightmapType);
			Object maxY = invokeMethod(startHeight, "maxY", new Class[]{BlockPos.class, Structure.GenerationContext.class, Heightmap.Types.class}, probePos, context, heightmapType);
			Object sample = invokeMethod(startHeight, "sample", new Class[]{BlockPos.class, Structure.GenerationContext.class, Heightmap.Types.class}, probePos, context, heightmapType);
			return "{minY=" + StructurePlacementFormatters.formatCompactValue(minY)
				+ ", maxY=" + StructurePlacementFormatters.formatCompactValue(maxY)
				+ ", sample=" + formatOptionalInt(sample)
				+ "}";
		} catch (ReflectiveOperationException | RuntimeException exception) {
			return "{unavailable:" + exception.getClass().getSimpleName()
				+ ", message=" + StructurePlacementFormatters.sanitizeDiagnosticMessage(exception.getMessage())
				+ "}";
		}
	}

	/**
	 * Returns the field's value from the first class up the hierarchy that declares it. Access
	 * failures give "unavailable:SimpleName", and "missing:name" is returned when no class
	 * declares the field.
	 */
	private static Object fieldValueOrNull(Object owner, String fieldName) {
		if (owner == null) {
			return null;
		}
		Class<?> current = owner.getClass();
		while (current != null) {
			try {
				Field field = current.getDeclaredField(fieldName);
				if (!field.canAccess(owner)) {
					field.setAccessible(true);
				}
				return field.get(owner);
			} catch (NoSuchFieldException ignored) {
				current = current.getSuperclass();
			} catch (ReflectiveOperationException | RuntimeException exception) {
				return "unavailable:" + exception.getClass().getSimpleName();
			}
		}
		return "missing:" + fieldName;
	}

	/**
	 * A Boolean prints as true or false; any other result is formatted generically.
	 */
	private static String invokeBooleanMethod(Object target, String name, Class<?> parameterType, Object argument) {
		try {
			Object value = invokeMethod(target, name, new Class[]{parameterType}, argument);
			return value instanceof Boolean bool
				? Boolean.toString(bool)
				: StructurePlacementFormatters.formatCompactValue(value);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			return "unavailable:" + exception.getClass().getSimpleName();
		}
	}

	/**
	 * target must be non-null here, unlike in invokeNoArgMethod. Exceptions thrown by the called
	 * method arrive wrapped as InvocationTargetException.
	 */
	private static Object invokeMethod(
		Object target,
		String name,
		Class<?>[] parameterTypes,
		Object... arguments
	) throws ReflectiveOperationException {
		Method method = findDeclaredMethod(target.getClass(), name, parameterTypes);
		method.setAccessible(true);
		return method.invoke(target, arguments);
	}

	/**
	 * An empty OptionalInt prints "empty"; values of any other type fall back to generic
	 * formatting.
	 */
	private static String formatOptionalInt(Object value) {
		if (value instanceof OptionalInt optionalInt) {
			return optionalInt.isPresent() ? Integer.toString(optionalInt.getAsInt()) : "empty";
		}
		return StructurePlacementFormatters.formatCompactValue(value);
	}

	/**
	 * An identity check separates the shared INVALID_START sentinel from other starts whose
	 * isValid() is false.
	 */
	private static String invalidStartState(StructureStart anchoredStart) {
		if (anchoredStart == null) {
			return "null";
		}
		if (anchoredStart == StructureStart.INVALID_START) {
			return "INVALID_START";
		}
		return anchoredStart.isValid() ? "valid" : "invalid";
	}

	/**
	 * -1 marks a null start, so it cannot be mistaken for a start with zero pieces.
	 */
	private static int safePieceCount(StructureStart anchoredStart) {
		if (anchoredStart == null) {
			return -1;
		}
		return anchoredStart.getPieces().size();
	}

	/**
	 * The empty piece list is checked first, since the bounding box is derived from the pieces;
	 * any other runtime failure is still rendered as text.
	 */
	private static String safeStartBounds(StructureStart anchoredStart) {
		if (anchoredStart == null) {
			return "null";
		}
		if (anchoredStart.getPieces().isEmpty()) {
			return "unavailable:no_pieces";
		}

		try {
			return StructurePlacementFormatters.formatBoundingBox(anchoredStart.getBoundingBox());
		} catch (RuntimeException exception) {
			return "unavailable:" + exception.getClass().getSimpleName();
		}
	}
}
