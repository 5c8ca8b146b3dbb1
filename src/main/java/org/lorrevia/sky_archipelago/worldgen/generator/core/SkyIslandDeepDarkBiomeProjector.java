/*
 * Swaps sampled biomes so the lower part of anchor-plateau islands can become deep dark. A caller
 * opens a Scope through one of the activate methods, which stores a per-thread Context with the
 * generator, random state, build height and the deep dark holder. While it is open, the project
 * overloads read that Context, check the island column at the sampled point and, if the block lies
 * in the lower band, sample the biome source again at a fixed deep block height. When that proxy
 * sample is deep dark, the deep dark holder replaces the original. Closing the Scope restores the
 * previous Context; with no open scope the original biome passes through unchanged.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.core;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.lorrevia.sky_archipelago.worldgen.generator.field.IslandField;

public final class SkyIslandDeepDarkBiomeProjector {
    /**
     * The proxy sample is always taken at this block height, so the biome the source would place
     * deep underground at that x and z decides the result.
     */
    static final int PROXY_DEEP_DARK_BLOCK_Y = -48;
    /**
     * Fraction of the column's height, counted from its bottom, up to which a block counts as the
     * lower band.
     */
    static final double MAX_RELATIVE_HEIGHT = 0.45D;

    /**
     * Per-thread, so concurrent chunk workers each see only their own active scope.
     */
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();
    /**
     * Guard that is true while this class is itself calling the generator or biome source, so
     * nested project calls return the original instead of recursing.
     */
    private static final ThreadLocal<Boolean> SAMPLING_PROXY = ThreadLocal.withInitial(() -> false);

    private SkyIslandDeepDarkBiomeProjector() {
    }

    /**
     * Returns NOOP when any argument is null or the source can never produce deep dark; the caller
     * must close the returned scope, for example with try-with-resources.
     */
    public static Scope activateForBiomeCreation(SkyIslandChunkGenerator generator, RandomState randomState, ChunkAccess chunk) {
        if (generator == null || randomState == null || chunk == null) {
            return Scope.NOOP;
        }

        Optional<Holder<Biome>> deepDark = findDeepDark(generator.getBiomeSource());
        if (deepDark.isEmpty()) {
            return Scope.NOOP;
        }

        return activate(new Context(generator, randomState, chunk.getMaxBuildHeight(), deepDark.get()));
    }

    public static Scope activateForStructureGeneration(SkyIslandChunkGenerator generator, RandomState randomState, ChunkAccess chunk, Structure structure) {
        if (generator == null || randomState == null || structure == null) {
            return Scope.NOOP;
        }

        Optional<Holder<Biome>> deepDark = findDeepDark(generator.getBiomeSource());
        // Structures that cannot spawn in deep dark get no scope, so their biome checks see
        // unchanged biomes.
        if (deepDark.isEmpty() || !structure.biomes().contains(deepDark.get())) {
            return Scope.NOOP;
        }

        // Without a chunk, the build top is taken as the generator's minimum Y plus its generation
        // depth.
        int maxBuildHeight = chunk == null ? generator.getMinY() + generator.getGenDepth() : chunk.getMaxBuildHeight();
        return activate(new Context(generator, randomState, maxBuildHeight, deepDark.get()));
    }

    public static Holder<Biome> project(
            BiomeSource source,
            Holder<Biome> original,
            int quartX,
            int quartY,
            int quartZ,
            Climate.Sampler sampler
    ) {
        Context context = ACTIVE.get();
        if (context == null || source == null || original == null || sampler == null || SAMPLING_PROXY.get()) {
            return original;
        }

        // A quart spans four blocks; toBlock gives its lower corner and +2 its middle, e.g. quart
        // 3 gives block 12, then 14.
        int blockX = QuartPos.toBlock(quartX) + 2;
        int blockY = QuartPos.toBlock(quartY) + 2;
        int blockZ = QuartPos.toBlock(quartZ) + 2;

        IslandField.ColumnProfile profile;
        // The finally block clears the flag even if sampling throws; otherwise every later lookup
        // on this thread would skip projection.
        SAMPLING_PROXY.set(true);
        try {
            profile = context.generator().columnProfileForBiomeProjection(
                    context.randomState(),
                    blockX,
                    blockZ,
                    context.maxBuildHeight()
            );
        } finally {
            SAMPLING_PROXY.set(false);
        }
        // Early exit that avoids the second biome lookup for blocks outside the band.
        if (!isEligibleUndergroundBand(profile, blockY)) {
            return original;
        }

        Holder<Biome> proxy;
        SAMPLING_PROXY.set(true);
        try {
            proxy = source.getNoiseBiome(quartX, QuartPos.fromBlock(PROXY_DEEP_DARK_BLOCK_Y), quartZ, sampler);
        } finally {
            SAMPLING_PROXY.set(false);
        }

        return projectResolved(original, proxy, context.deepDark(), profile, blockY);
    }

    /**
     * Same steps as the BiomeSource overload, sampling the proxy through a BiomeResolver instead.
     */
    public static Holder<Biome> project(
            BiomeResolver resolver,
            Holder<Biome> original,
            int quartX,
            int quartY,
            int quartZ,
            Climate.Sampler sampler
    ) {
        Context context = ACTIVE.get();
        if (context == null || resolver == null || original == null || sampler == null || SAMPLING_PROXY.get()) {
            return original;
        }

        int blockX = QuartPos.toBlock(quartX) + 2;
        int blockY = QuartPos.toBlock(quartY) + 2;
        int blockZ = QuartPos.toBlock(quartZ) + 2;

        IslandField.ColumnProfile profile;
        SAMPLING_PROXY.set(true);
        try {
            profile = context.generator().columnProfileForBiomeProjection(
                    context.randomState(),
                    blockX,
                    blockZ,
                    context.maxBuildHeight()
            );
        } finally {
            SAMPLING_PROXY.set(false);
        }
        if (!isEligibleUndergroundBand(profile, blockY)) {
            return original;
        }

        Holder<Biome> proxy;
        SAMPLING_PROXY.set(true);
        try {
            proxy = resolver.getNoiseBiome(quartX, QuartPos.fromBlock(PROXY_DEEP_DARK_BLOCK_Y), quartZ, sampler);
        } finally {
            SAMPLING_PROXY.set(false);
        }

        return projectResolved(original, proxy, context.deepDark(), profile, blockY);
    }

    static Holder<Biome> projectResolved(
            Holder<Biome> original,
            Holder<Biome> proxy,
            Holder<Biome> deepDark,
            IslandField.ColumnProfile profile,
            int blockY
    ) {
        // Rechecks the band so it can be called directly with precomputed values; a null deep dark
        // holder keeps the original.
        if (!isEligibleUndergroundBand(profile, blockY) || !isDeepDark(proxy)) {
            return original;
        }
        return deepDark == null ? original : deepDark;
    }

    static boolean isEligibleUndergroundBand(IslandField.ColumnProfile profile, int blockY) {
        if (profile == null
                || !profile.exists()
                || profile.family() != IslandField.IslandFamily.ANCHOR_PLATEAU
                || !profile.terrainColumn().contains(blockY)) {
            return false;
        }

        int thickness = profile.terrainColumn().thickness();
        // Thickness 0 or 1 would make the divisor zero or negative, so such a column counts as
        // eligible once it contains the block.
        if (thickness <= 1) {
            return true;
        }

        // Example: bottom 10 and thickness 41 give (y - 10) / 40, so y 28 scores 0.45 and
        // qualifies while y 29 scores 0.475 and does not.
        double relativeHeight = (double) (blockY - profile.bottomY()) / (thickness - 1);
        return relativeHeight <= MAX_RELATIVE_HEIGHT;
    }

    private static Optional<Holder<Biome>> findDeepDark(BiomeSource biomeSource) {
        if (biomeSource == null) {
            return Optional.empty();
        }
        // Takes the first possible biome matching deep dark; empty if the source never yields it.
        return biomeSource.possibleBiomes().stream()
                .filter(SkyIslandDeepDarkBiomeProjector::isDeepDark)
                .findFirst();
    }

    private static boolean isDeepDark(Holder<Biome> biome) {
        // Matches either by the holder's key test or by comparing its unwrapped resource key.
        return biome != null && (biome.is(Biomes.DEEP_DARK) || biome.unwrapKey().map(Biomes.DEEP_DARK::equals).orElse(false));
    }

    private static Scope activate(Context context) {
        Context previous = ACTIVE.get();
        ACTIVE.set(context);
        // The returned scope puts back whatever was active before, so nested scopes unwind
        // correctly only when closed in reverse order.
        return () -> {
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        };
    }

    private record Context(
            SkyIslandChunkGenerator generator,
            RandomState randomState,
            int maxBuildHeight,
            Holder<Biome> deepDark
    ) {
    }

    /**
     * Narrows close() to throw no checked exception, so try-with-resources needs no catch.
     */
    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        Scope NOOP = () -> {
        };

        @Override
        void close();
    }
}
