package org.lorrevia.sky_archipelago.worldgen.generator.field;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.lorrevia.sky_archipelago.config.SkyIslandSettings;

/**
 * The island layout of one world (API only in this commit; the behaviour follows).
 */
public final class IslandField {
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

    public record IslandPreview(int x, int y, int z, int radius, int horizontalReach, IslandFamily family,
                                HeightBand heightBand, IslandShapeArchetype archetype) {
    }

    public record IslandDescriptor(IslandFamily family, int centerX, int centerY, int centerZ, int maxRadius) {
    }

    public record ColumnProfile(TerrainColumn terrainColumn, IslandFamily family) {
        public boolean exists() {
            return terrainColumn.exists();
        }

        public int bottomY() {
            return terrainColumn.bottomY();
        }
    }

    public record BiomeSample(Holder<Biome> biome) {
    }

    public record ColumnSnapshot(int minX, int minZ, int width, List<TerrainColumn> columns) {
        public TerrainColumn column(int x, int z) {
            return columns.get((x - minX) * width + (z - minZ));
        }
    }

    public IslandField(long worldSeed, BiomeSource biomeSource, Climate.Sampler sampler) {
        throw new UnsupportedOperationException("behaviour follows");
    }

    public long layoutSeed() {
        throw new UnsupportedOperationException("behaviour follows");
    }

    public TerrainColumn sampleColumn(int x, int z, SkyIslandSettings settings) {
        throw new UnsupportedOperationException("behaviour follows");
    }

    public IslandDescriptor sampleDominantIslandDescriptor(int x, int z, SkyIslandSettings settings) {
        throw new UnsupportedOperationException("behaviour follows");
    }

    public ColumnProfile sampleColumnProfile(int x, int z, SkyIslandSettings settings) {
        throw new UnsupportedOperationException("behaviour follows");
    }

    public ColumnSnapshot sampleChunkColumns(int chunkX, int chunkZ, int halo, SkyIslandSettings settings) {
        throw new UnsupportedOperationException("behaviour follows");
    }

    public boolean hasSupportBelow(int x, int z, int baseY, int depth, SkyIslandSettings settings) {
        throw new UnsupportedOperationException("behaviour follows");
    }

    public List<IslandPreview> collectIslandPreviewsInRadius(int centerX, int centerZ, int radiusBlocks,
                                                             SkyIslandSettings settings) {
        throw new UnsupportedOperationException("behaviour follows");
    }

    public List<IslandPreview> collectIslandPreviewsIntersectingRadius(int centerX, int centerZ, int radiusBlocks,
                                                                       SkyIslandSettings settings) {
        throw new UnsupportedOperationException("behaviour follows");
    }
}
