// Stand-in for net.minecraft.world.level.biome.Climate (Minecraft 1.21.1): the climate parameters biomes are picked by.
package net.minecraft.world.level.biome;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

public class Climate {
    /** Climate at one point: temperature, humidity and continentalness in [-1, 1]; depth grows downward (0.5 near Y 0). */
    public record TargetPoint(double temperature, double humidity, double continentalness, double depth) {
    }

    /**
     * Samples the climate from the world seed: smooth value noise over x and z for temperature, humidity and
     * continentalness, and a depth that follows Y with a small wobble.
     */
    public record Sampler(long seed) {
        /**
         * The game samples six density functions, adding erosion and weirdness, as quantized
         * longs; this uses seeded noise.
         */
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            int x = QuartPos.toBlock(quartX);
            int y = QuartPos.toBlock(quartY);
            int z = QuartPos.toBlock(quartZ);
            double depth = (64 - y + 8 * noise(4, x, z, 96.0)) / 128.0;
            return new TargetPoint(noise(1, x, z, 384.0), noise(2, x, z, 320.0), continentalness(x, z), depth);
        }

        /** Continentalness at a block column: low values are ocean. */
        private double continentalness(int blockX, int blockZ) {
            return noise(3, blockX, blockZ, 768.0);
        }

        /** Two octaves of value noise in [-1, 1]; wavelength is in blocks. */
        private double noise(int salt, int x, int z, double wavelength) {
            return (2 * valueNoise(salt, x / wavelength, z / wavelength) + valueNoise(salt + 8, 2 * x / wavelength, 2 * z / wavelength)) / 3;
        }

        private double valueNoise(int salt, double x, double z) {
            return new SimplexNoise(new LegacyRandomSource(seed + salt * 0x9E3779B97F4A7C15L)).getValue(x, z);
        }
    }
}
