package org.lorrevia.sky_archipelago.worldgen.generator.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.lorrevia.sky_archipelago.config.ClusterSpacingMode;
import org.lorrevia.sky_archipelago.config.IslandSizeMode;
import org.lorrevia.sky_archipelago.config.SkyIslandSettings;
import org.lorrevia.sky_archipelago.worldgen.generator.field.biomepolicy.BiomeExclusionRule;
import org.lorrevia.sky_archipelago.worldgen.generator.field.biomepolicy.BiomeIslandSpawnPolicy;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.ClusterCacheKey;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.ColumnCacheKey;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.IslandFieldSettingsKey;
import org.lorrevia.sky_archipelago.worldgen.generator.field.cache.SnapshotCacheKey;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry.BoundedTimedCache;

/**
 * The island layout of one world. The plane is a grid of cluster cells, one cluster spacing wide
 * (VARIED: the maximum spacing, each cell drawing its own spacing in between, which widens the
 * jitter of its anchor). A cell holds, with the island density as chance, an ANCHOR_PLATEAU island
 * and, with companions on, up to two SATELLITE and one SPIRE island around it. Every answer is a
 * pure function of the layout seed, the settings key, the coordinates and (for the ocean rule)
 * the biome source. Settings arrive per call and are read only through {@link IslandFieldSettingsKey},
 * so nothing outside the key changes the field. Caches are per instance, bounded and thread-safe.
 */
public final class IslandField {
    private static final long LAYOUT_SALT = 0x51A7_15A1_D0C5_EEDL;
    private static final long RELIEF_SALT = 0x7E11_EF5A_17L;
    private static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(2);
    private static final double EDGE_WOBBLE = 0.15;
    private static final int RELIEF_CELL_BLOCKS = 24;
    private static final int RELIEF_AMPLITUDE_BLOCKS = 4;
    /** Ocean biomes keep islands out when disableIslandsOverOceanBiomes is set. */
    private static final List<BiomeExclusionRule> EXCLUSION_RULES = List.of(
            (sample, settings) -> settings.advanced().disableIslandsOverOceanBiomes()
                    && sample.biome().is(BiomeTags.IS_OCEAN));
    private static final BiomeIslandSpawnPolicy SPAWN_POLICY = (sample, settings) ->
            EXCLUSION_RULES.stream().noneMatch(rule -> rule.excludes(sample, settings));
    private static final Sample NO_ISLAND = new Sample(TerrainColumn.EMPTY, null);

    public enum IslandFamily {
        ANCHOR_PLATEAU,
        SATELLITE,
        SPIRE
    }

    public enum HeightBand {
        LOW,
        MID_HIGH,
        VERY_HIGH
    }

    /**
     * Cheap summary of one island for host search. x/y/z is the centre (y the base level of the
     * top), radius the outer extent, horizontalReach the radius around the centre that the island's
     * own shape keeps solid.
     */
    public record IslandPreview(int x, int y, int z, int radius, int horizontalReach, IslandFamily family,
                                HeightBand heightBand, IslandShapeArchetype archetype) {
    }

    /** The island owning a column; agrees with the island's preview on family, centre and radius. */
    public record IslandDescriptor(IslandFamily family, int centerX, int centerY, int centerZ, int maxRadius) {
    }

    /** A column and the family of the island it belongs to (null when no island is there). */
    public record ColumnProfile(TerrainColumn terrainColumn, IslandFamily family) {
        public boolean exists() {
            return terrainColumn.exists();
        }

        public int bottomY() {
            return terrainColumn.bottomY();
        }
    }

    /** The biome under an island site, as the biome policy sees it. */
    public record BiomeSample(Holder<Biome> biome) {
    }

    /** The columns of one chunk plus a halo of blocks on each side, x-major. */
    public record ColumnSnapshot(int minX, int minZ, int width, List<TerrainColumn> columns) {
        public TerrainColumn column(int x, int z) {
            // x and z must lie inside the snapshot. Outside it, the index points at the wrong
            // column or out of range.
            return columns.get((x - minX) * width + (z - minZ));
        }
    }

    private final long layoutSeed;
    private final BiomeSource biomeSource;
    private final Climate.Sampler sampler;
    private final BoundedTimedCache<ClusterCacheKey, List<Island>> clusters = new BoundedTimedCache<>(4096, IDLE_NANOS);
    private final BoundedTimedCache<ColumnCacheKey, Sample> columns = new BoundedTimedCache<>(32768, IDLE_NANOS);
    private final BoundedTimedCache<SnapshotCacheKey, ColumnSnapshot> snapshots = new BoundedTimedCache<>(512, IDLE_NANOS);
    private final SimplexNoise reliefNoise;
    private volatile Resolved lastResolved;

    /**
     * @param biomeSource the world's biome source, or null for no biome rule
     * @param sampler     the climate sampler of the world's random state (used with the biome source)
     */
    public IslandField(long worldSeed, BiomeSource biomeSource, Climate.Sampler sampler) {
        this.layoutSeed = mix(worldSeed ^ LAYOUT_SALT);
        // The relief noise gets its own salt, so it is derived from the layout seed and not from
        // the cell draws.
        this.reliefNoise = new SimplexNoise(new LegacyRandomSource(layoutSeed ^ RELIEF_SALT));
        this.biomeSource = biomeSource;
        this.sampler = sampler;
    }

    /** Seed-derived identity of this layout; differs between world seeds. */
    public long layoutSeed() {
        return layoutSeed;
    }

    /** The solid of column (x, z), or {@link TerrainColumn#EMPTY}; never null. */
    public TerrainColumn sampleColumn(int x, int z, SkyIslandSettings settings) {
        return sample(x, z, settings).column();
    }

    /** The island that owns column (x, z), or null over void. */
    public IslandDescriptor sampleDominantIslandDescriptor(int x, int z, SkyIslandSettings settings) {
        Island island = sample(x, z, settings).island();
        return island == null ? null : island.descriptor;
    }

    public ColumnProfile sampleColumnProfile(int x, int z, SkyIslandSettings settings) {
        Sample sample = sample(x, z, settings);
        // The family is null over void, matching NO_ISLAND.
        return new ColumnProfile(sample.column(), sample.island() == null ? null : sample.island().preview.family());
    }

    /** All columns of a chunk and a halo around it, computed in one pass and cached per chunk. */
    public ColumnSnapshot sampleChunkColumns(int chunkX, int chunkZ, int halo, SkyIslandSettings settings) {
        Resolved resolved = resolve(settings);
        // A negative halo is treated as no halo.
        int border = Math.max(0, halo);
        // The key includes the halo and the settings key, so snapshots of different halos or
        // settings never share an entry.
        return snapshots.computeIfAbsent(new SnapshotCacheKey(chunkX, chunkZ, border, resolved.key()), () -> {
            int minX = (chunkX << 4) - border;
            int minZ = (chunkZ << 4) - border;
            int width = 16 + 2 * border;
            // The candidates are collected once for the whole box. Islands whose disc misses a
            // given column return 1.0 there and cannot own it, so each column matches what
            // sample() returns.
            List<Island> candidates = islandsNear(minX, minZ, minX + width - 1, minZ + width - 1, resolved);
            List<TerrainColumn> result = new ArrayList<>(width * width);
            for (int x = minX; x < minX + width; x++) {
                for (int z = minZ; z < minZ + width; z++) {
                    result.add(evaluate(x, z, candidates, resolved.layout()).column());
                }
            }
            // The immutable copy is what goes into the cache shared between threads.
            return new ColumnSnapshot(minX, minZ, width, List.copyOf(result));
        });
    }

    /** True when the column is solid through all of the depth blocks below baseY (at least one). */
    public boolean hasSupportBelow(int x, int z, int baseY, int depth, SkyIslandSettings settings) {
        TerrainColumn column = sampleColumn(x, z, settings);
        // Only the two ends are checked, which relies on a column being one contiguous run. A
        // depth of zero or less counts as 1. For example, baseY 70 with depth 3 checks blocks 69
        // and 67.
        return column.contains(baseY - 1) && column.contains(baseY - Math.max(1, depth));
    }

    /** Islands whose centre lies within radiusBlocks of the point (boundary included). */
    public List<IslandPreview> collectIslandPreviewsInRadius(int centerX, int centerZ, int radiusBlocks,
                                                             SkyIslandSettings settings) {
        return previews(centerX, centerZ, radiusBlocks, false, settings);
    }

    /** Islands whose outer disc touches the circle of radiusBlocks around the point. */
    public List<IslandPreview> collectIslandPreviewsIntersectingRadius(int centerX, int centerZ, int radiusBlocks,
                                                                       SkyIslandSettings settings) {
        return previews(centerX, centerZ, radiusBlocks, true, settings);
    }

    private List<IslandPreview> previews(int centerX, int centerZ, int radiusBlocks, boolean intersecting,
                                         SkyIslandSettings settings) {
        // A negative radius is treated as 0, which matches only islands centred exactly on the
        // point.
        int radius = Math.max(0, radiusBlocks);
        List<IslandPreview> result = new ArrayList<>();
        for (Island island : islandsNear(centerX - radius, centerZ - radius, centerX + radius, centerZ + radius,
                resolve(settings))) {
            long dx = (long) island.x - centerX;
            long dz = (long) island.z - centerZ;
            // The intersecting variant widens the reach by the island radius. The longs keep the
            // squares from overflowing.
            long reach = radius + (intersecting ? island.radius : 0L);
            if (dx * dx + dz * dz <= reach * reach) {
                result.add(island.preview);
            }
        }
        return List.copyOf(result);
    }

    private Sample sample(int x, int z, SkyIslandSettings settings) {
        Resolved resolved = resolve(settings);
        return columns.computeIfAbsent(new ColumnCacheKey(x, z, resolved.key()),
                () -> evaluate(x, z, islandsNear(x, z, x, z, resolved), resolved.layout()));
    }

    /**
     * VOID overlap: the island the column lies deepest inside (smallest distance relative to its
     * edge) owns it, the others are voided there. Candidates come in cell order, so ties resolve the
     * same way on every path.
     */
    private Sample evaluate(int x, int z, List<Island> candidates, Layout layout) {
        Island owner = null;
        // Starting at 1.0 means only distances strictly below 1 claim the column. Strict < keeps
        // the first candidate on a tie, which is why candidate order must stay in cell order.
        double ownerDistance = 1.0;
        for (Island island : candidates) {
            double distance = island.relativeDistance(x, z);
            if (distance < ownerDistance) {
                owner = island;
                ownerDistance = distance;
            }
        }
        if (owner == null) {
            return NO_ISLAND;
        }
        // With reliefScale 1 the top shifts by at most 4 blocks either way.
        int relief = (int) Math.round(layout.reliefScale * RELIEF_AMPLITUDE_BLOCKS * reliefNoise(x, z));
        int top = owner.y + owner.topShape(ownerDistance) + relief;
        // At the centre (d = 0) the bottom is thickness - 1 below y, and it rises to y at the
        // edge. For thickness 9 and d = 0.5, 8 · 0.5^0.6 ≈ 5.3, so the bottom is at y - 5.
        int bottom = owner.y - (int) Math.round((owner.thickness - 1) * Math.pow(1.0 - ownerDistance, 0.6));
        // The bottom is kept no higher than the top, so a bowl dipping below its base still leaves
        // a solid block. The column is also kept at most thicknessCap blocks tall.
        bottom = Math.max(Math.min(bottom, top), top - layout.thicknessCap + 1);
        return new Sample(new TerrainColumn(true, bottom, top), owner);
    }

    /** Islands of every cell whose outer disc may reach the box. */
    private List<Island> islandsNear(int minX, int minZ, int maxX, int maxZ, Resolved resolved) {
        Layout layout = resolved.layout();
        List<Island> result = new ArrayList<>();
        // The box is widened by bound, so cells whose islands overhang their own cell are still
        // visited.
        for (int cellX = Math.floorDiv(minX - layout.bound, layout.pitch);
             cellX <= Math.floorDiv(maxX + layout.bound, layout.pitch); cellX++) {
            for (int cellZ = Math.floorDiv(minZ - layout.bound, layout.pitch);
                 cellZ <= Math.floorDiv(maxZ + layout.bound, layout.pitch); cellZ++) {
                for (Island island : cluster(cellX, cellZ, resolved)) {
                    // This is the offset from the centre to the nearest point of the box. The
                    // island is kept only if that point lies within its radius.
                    long dx = island.x - Math.clamp(island.x, minX, maxX);
                    long dz = island.z - Math.clamp(island.z, minZ, maxZ);
                    if (dx * dx + dz * dz <= (long) island.radius * island.radius) {
                        result.add(island);
                    }
                }
            }
        }
        return result;
    }

    private List<Island> cluster(int cellX, int cellZ, Resolved resolved) {
        return clusters.computeIfAbsent(new ClusterCacheKey(cellX, cellZ, resolved.key()),
                () -> buildCluster(cellX, cellZ, resolved));
    }

    private List<Island> buildCluster(int cellX, int cellZ, Resolved resolved) {
        Layout layout = resolved.layout();
        // Each cell has its own seed, built only from the layout seed and the cell coordinates.
        // The result of a cell therefore does not depend on which cells were built before it or on
        // which thread built it.
        SplittableRandom random = new SplittableRandom(
                mix(layoutSeed ^ mix(cellX * 0x9E37_79B9_7F4A_7C15L + cellZ * 0xC2B2_AE3D_27D4_EB4FL)));
        // The spacing is drawn before the density roll, so every cell consumes the same random
        // values in the same order whether it gets an island or not. Any change to the order of
        // draws in this method or in island() reshuffles every layout.
        int spacing = layout.minSpacing + random.nextInt(layout.maxSpacing - layout.minSpacing + 1);
        // A density of 0 never places an island, and a density of 1 or more always places one.
        if (random.nextDouble() >= layout.density) {
            return List.of();
        }
        // The anchor stays inside its cell: at most half the cell from the cell centre.
        int jitter = (layout.maxSpacing - spacing) / 2 + spacing / 4;
        // The jitter stays within half a cell because spacing/4 never exceeds spacing/2. For
        // example, with maxSpacing 64 and spacing 48 the jitter is 8 + 12 = 20, so the anchor lies
        // within 20 blocks of the cell centre, inside the 32-block half cell.
        int anchorX = cellX * layout.pitch + layout.pitch / 2 + random.nextInt(-jitter, jitter + 1);
        int anchorZ = cellZ * layout.pitch + layout.pitch / 2 + random.nextInt(-jitter, jitter + 1);
        int anchorRadius = layout.drawRadius(random);
        List<Island> islands = new ArrayList<>();
        addIfAllowed(islands, island(IslandFamily.ANCHOR_PLATEAU, anchorX, anchorZ, anchorRadius, random, layout),
                resolved);
        if (layout.companions) {
            // Each cell gets 0 to 2 satellites and 0 or 1 spire. Satellites come first in the
            // loop.
            int satellites = random.nextInt(3);
            int spires = random.nextInt(2);
            for (int i = 0; i < satellites + spires; i++) {
                boolean satellite = i < satellites;
                double scale = satellite ? 0.3 + 0.2 * random.nextDouble() : 0.15 + 0.1 * random.nextDouble();
                // For example, a drawn radius of 20 with scale 0.4 gives 8. Satellites are never
                // below 3 and spires never below 2.
                int radius = Math.max(satellite ? 3 : 2, (int) Math.round(layout.drawRadius(random) * scale));
                double angle = random.nextDouble() * 2.0 * Math.PI;
                double distance = anchorRadius + radius * 0.6 + random.nextInt(8);
                addIfAllowed(islands, island(satellite ? IslandFamily.SATELLITE : IslandFamily.SPIRE,
                        anchorX + (int) Math.round(Math.cos(angle) * distance),
                        anchorZ + (int) Math.round(Math.sin(angle) * distance), radius, random, layout), resolved);
            }
        }
        return List.copyOf(islands);
    }

    private Island island(IslandFamily family, int x, int z, int radius, SplittableRandom random, Layout layout) {
        // bandWeights always has a positive total after weights(), so band is never -1.
        int band = pick(layout.bandWeights, random.nextDouble());
        int y = Math.clamp(layout.bandCentres[band] + random.nextInt(-layout.bandJitter, layout.bandJitter + 1),
                layout.minY, layout.maxY);
        int archetypeIndex = pick(layout.archetypeWeights, random.nextDouble());
        // When every archetype is disabled, pick returns -1 and the island falls back to CLASSIC.
        // The weight order in Layout must match the declaration order of IslandShapeArchetype.
        IslandShapeArchetype archetype = archetypeIndex < 0
                ? IslandShapeArchetype.CLASSIC : IslandShapeArchetype.values()[archetypeIndex];
        double thicknessFactor = switch (family) {
            case ANCHOR_PLATEAU -> 0.9 + 0.5 * random.nextDouble();
            case SATELLITE -> 0.7 + 0.4 * random.nextDouble();
            case SPIRE -> 3.0 + 2.0 * random.nextDouble();
        };
        // For example, a SPIRE of radius 10 with factor 4 gives 40, which is then capped by
        // thicknessCap.
        int thickness = Math.clamp(Math.round(radius * thicknessFactor), 1, layout.thicknessCap);
        // The three angles are drawn for every family, including non-crescents, to keep the draw
        // sequence fixed.
        return new Island(family, x, y, z, radius, thickness, HeightBand.values()[band], archetype,
                random.nextDouble() * 2.0 * Math.PI, random.nextDouble() * 2.0 * Math.PI,
                random.nextDouble() * 2.0 * Math.PI);
    }

    private void addIfAllowed(List<Island> islands, Island island, Resolved resolved) {
        if (biomeSource != null && resolved.layout().biomeRules) {
            // The biome is sampled at the island centre and base height, in quart coordinates.
            Holder<Biome> biome = biomeSource.getNoiseBiome(QuartPos.fromBlock(island.x),
                    QuartPos.fromBlock(island.y), QuartPos.fromBlock(island.z), sampler);
            // A null biome leaves the island in place.
            if (biome != null && !SPAWN_POLICY.allowIslandSpawn(new BiomeSample(biome), resolved.settings())) {
                return;
            }
        }
        islands.add(island);
    }

    /** Smooth noise in [-1, 1] over a lattice of RELIEF_CELL_BLOCKS. */
    private double reliefNoise(int x, int z) {
        return reliefNoise.getValue((double) x / RELIEF_CELL_BLOCKS, (double) z / RELIEF_CELL_BLOCKS);
    }

    /** SplitMix64 finaliser: a bijection, so distinct world seeds give distinct layout seeds. */
    private static long mix(long value) {
        long z = value + 0x9E37_79B9_7F4A_7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D0_49BB_1331_11EBL;
        return z ^ (z >>> 31);
    }

    /** Index picked by weight with a roll in [0, 1), or -1 when every weight is zero. */
    private static int pick(double[] weights, double roll) {
        double total = 0.0;
        for (double weight : weights) {
            total += weight;
        }
        if (total <= 0.0) {
            return -1;
        }
        // For weights {1, 0, 3} and roll 0.5, target is 2 and becomes 1, then stays 1, then
        // reaches -2, so index 2 is picked.
        double target = roll * total;
        for (int i = 0; i < weights.length; i++) {
            target -= weights[i];
            // A zero-weight slot is never returned, even when target crosses zero on it.
            if (target < 0.0 && weights[i] > 0.0) {
                return i;
            }
        }
        // This is reached only when float rounding leaves target at or above zero after the loop.
        // It returns the last positive weight, and that weight exists because total is positive.
        for (int i = weights.length - 1; ; i--) {
            if (weights[i] > 0.0) {
                return i;
            }
        }
    }

    private Resolved resolve(SkyIslandSettings settings) {
        Resolved last = lastResolved;
        // The identity check is the fast path for repeated calls with the same settings object.
        // The single volatile slot means racing threads at worst rebuild a Resolved.
        if (last != null && last.settings() == settings) {
            return last;
        }
        IslandFieldSettingsKey key = IslandFieldSettingsKey.from(settings);
        Resolved resolved = new Resolved(settings, key,
                last != null && last.key().equals(key) ? last.layout() : new Layout(key));
        lastResolved = resolved;
        return resolved;
    }

    private record Resolved(SkyIslandSettings settings, IslandFieldSettingsKey key, Layout layout) {
    }

    private record Sample(TerrainColumn column, Island island) {
    }

    /** The settings key normalised: ranges ordered, spacing and radii at least 1, all-zero weights equal. */
    private static final class Layout {
        final int minSpacing;
        final int maxSpacing;
        final int pitch;
        final double density;
        final int[][] sizeBands;
        final double[] sizeWeights;
        final int minY;
        final int maxY;
        final int[] bandCentres;
        final int bandJitter;
        final double[] bandWeights;
        final double[] archetypeWeights;
        final double reliefScale;
        final int thicknessCap;
        final boolean companions;
        final boolean biomeRules;
        /** How far beyond its cell an island can reach: companion offset plus companion radius. */
        final int bound;

        Layout(IslandFieldSettingsKey key) {
            if (key.clusterSpacingMode() == ClusterSpacingMode.VARIED) {
                minSpacing = Math.max(1, Math.min(key.minClusterSpacing(), key.maxClusterSpacing()));
                maxSpacing = Math.max(minSpacing, Math.max(key.minClusterSpacing(), key.maxClusterSpacing()));
            } else {
                minSpacing = Math.max(1, key.clusterSpacing());
                maxSpacing = minSpacing;
            }
            // Cells are as wide as the largest spacing, so every drawn spacing fits inside one
            // cell.
            pitch = maxSpacing;
            density = Double.longBitsToDouble(key.densityBits());
            if (key.islandSizeMode() == IslandSizeMode.SIZE_BANDS) {
                sizeBands = new int[][] {
                        range(key.smallMinRadius(), key.smallMaxRadius()),
                        range(key.mediumMinRadius(), key.mediumMaxRadius()),
                        range(key.largeMinRadius(), key.largeMaxRadius())};
                sizeWeights = weights(key.smallWeightBits(), key.mediumWeightBits(), key.largeWeightBits());
            } else {
                sizeBands = new int[][] {range(key.minIslandRadius(), key.maxIslandRadius())};
                sizeWeights = new double[] {1.0};
            }
            minY = Math.min(key.minIslandY(), key.maxIslandY());
            maxY = Math.max(key.minIslandY(), key.maxIslandY());
            int span = maxY - minY;
            // For example, with minY 100 and maxY 220 the span is 120, giving centres 120, 160 and
            // 200 before the offsets, with a jitter of 10.
            bandCentres = new int[] {
                    Math.clamp((long) minY + span / 6 + key.lowBandCenterOffset(), minY, maxY),
                    minY + span / 2,
                    Math.clamp((long) minY + span * 5 / 6 + key.veryHighBandCenterOffset(), minY, maxY)};
            bandJitter = span / 12;
            bandWeights = weights(key.lowBandWeightBits(), key.midHighBandWeightBits(), key.veryHighBandWeightBits());
            archetypeWeights = new double[] {
                    key.classicArchetypeEnabled() ? weight(key.classicArchetypeWeightBits()) : 0.0,
                    key.bowlCraterArchetypeEnabled() ? weight(key.bowlCraterArchetypeWeightBits()) : 0.0,
                    key.crescentArchetypeEnabled() ? weight(key.crescentArchetypeWeightBits()) : 0.0,
                    key.terraceArchetypeEnabled() ? weight(key.terraceArchetypeWeightBits()) : 0.0};
            reliefScale = weight(key.reliefBits());
            thicknessCap = Math.max(1, key.maxIslandThicknessBlocks());
            companions = key.clusterCompanionIslandsEnabled();
            biomeRules = key.disableIslandsOverOceanBiomes();
            // Only bands with a positive weight count, because pick() never returns a zero-weight
            // band.
            int maxRadius = 1;
            for (int i = 0; i < sizeBands.length; i++) {
                if (sizeWeights[i] > 0.0) {
                    maxRadius = Math.max(maxRadius, sizeBands[i][1]);
                }
            }
            // A companion centre lies at most anchorRadius + 0.6·r + 7 from the anchor, plus
            // rounding, and its disc adds r, with r about half the maximum at most. For a maximum
            // radius M this totals under 1.8·M + 9, which stays below this bound.
            bound = 2 * maxRadius + 16;
        }

        int drawRadius(SplittableRandom random) {
            // This never picks -1, because sizeWeights always has a positive total.
            int[] band = sizeBands[pick(sizeWeights, random.nextDouble())];
            return band[0] + random.nextInt(band[1] - band[0] + 1);
        }

        private static int[] range(int a, int b) {
            // For example, range(8, 3) gives [3, 8] and range(0, 0) gives [1, 1].
            int low = Math.max(1, Math.min(a, b));
            return new int[] {low, Math.max(low, Math.max(a, b))};
        }

        /** The weights as given; all zero becomes all equal. */
        private static double[] weights(long... bits) {
            double[] result = new double[bits.length];
            double total = 0.0;
            for (int i = 0; i < bits.length; i++) {
                result[i] = weight(bits[i]);
                total += result[i];
            }
            if (total <= 0.0) {
                Arrays.fill(result, 1.0);
            }
            return result;
        }

        private static double weight(long bits) {
            return Double.longBitsToDouble(bits);
        }
    }

    /** One island of a cluster with its shape parameters. */
    private static final class Island {
        final int x;
        final int y;
        final int z;
        final int radius;
        final int thickness;
        final IslandShapeArchetype archetype;
        final IslandPreview preview;
        final IslandDescriptor descriptor;
        final double phaseA;
        final double phaseB;
        final double biteX;
        final double biteZ;

        Island(IslandFamily family, int x, int y, int z, int radius, int thickness, HeightBand band,
               IslandShapeArchetype archetype, double phaseA, double phaseB, double biteAngle) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.thickness = thickness;
            this.archetype = archetype;
            this.phaseA = phaseA;
            this.phaseB = phaseB;
            // CRESCENT: a disc of 0.6 radius centred 1.05 radius out is cut away, so the solid
            // around the centre reaches 0.45 radius on that side; otherwise the edge wobble keeps
            // 0.85 radius solid.
            this.biteX = x + Math.cos(biteAngle) * radius * 1.05;
            this.biteZ = z + Math.sin(biteAngle) * radius * 1.05;
            double solid = archetype == IslandShapeArchetype.CRESCENT ? 0.45 : 1.0 - EDGE_WOBBLE;
            // For radius 20 the reach is 16, or 8 for CRESCENT. The -1 leaves a margin for
            // rounding.
            int reach = Math.max(0, (int) Math.floor(solid * radius) - 1);
            this.preview = new IslandPreview(x, y, z, radius, reach, family, band, archetype);
            this.descriptor = new IslandDescriptor(family, x, y, z, radius);
        }

        /** Distance from the centre relative to the wobbling edge: below 1 inside, 1 outside. */
        double relativeDistance(int px, int pz) {
            double dx = px - x;
            double dz = pz - z;
            double distanceSquared = dx * dx + dz * dz;
            if (distanceSquared >= (double) radius * radius) {
                return 1.0;
            }
            if (archetype == IslandShapeArchetype.CRESCENT) {
                double bx = px - biteX;
                double bz = pz - biteZ;
                // The constant 0.36 is 0.6 squared, the radius of the bite disc.
                if (bx * bx + bz * bz < 0.36 * radius * radius) {
                    return 1.0;
                }
            }
            double angle = Math.atan2(dz, dx);
            // wobble lies in [0, 1], so the edge sits between 0.85 and 1.0 of the radius.
            double wobble = 0.5 + 0.25 * Math.sin(3.0 * angle + phaseA) + 0.25 * Math.sin(5.0 * angle + phaseB);
            return Math.min(1.0, Math.sqrt(distanceSquared) / (radius * (1.0 - EDGE_WOBBLE * (1.0 - wobble))));
        }

        /** Height of the top above the base level at relative distance d. */
        int topShape(double d) {
            return switch (archetype) {
                // For radius 30 the dome rises 3 blocks at the centre and 0 at the edge.
                case CLASSIC, CRESCENT -> (int) Math.round(Math.max(1, radius / 10) * (1.0 - d * d));
                case BOWL_CRATER -> {
                    // The inner 0.55 is a depression down to -rim at the centre. The rim peaks at
                    // d = 0.75 and falls to 0 at 0.5 and at 1.0.
                    int rim = Math.max(2, radius / 6);
                    yield d < 0.55
                            ? -(int) Math.round(rim * (1.0 - d / 0.55))
                            : (int) Math.round(rim * Math.max(0.0, 1.0 - Math.abs(d - 0.75) / 0.25));
                }
                // The result has three steps: 0 beyond d = 2/3, one step between 1/3 and 2/3, and
                // two steps inside 1/3. For radius 24 those are 0, 2 and 4 blocks.
                case TERRACE -> Math.max(2, radius / 12) * Math.min(2, (int) ((1.0 - d) * 3.0));
            };
        }
    }
}
