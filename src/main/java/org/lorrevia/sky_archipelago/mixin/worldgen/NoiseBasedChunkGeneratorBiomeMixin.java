/*
 * Wraps the fillBiomesFromNoise call made from doCreateBiomes. For sky-island generators, each
 * biome the resolver picks is passed through SkyIslandDeepDarkBiomeProjector.project before the
 * chunk stores it. The projector is activated for this chunk, generator and random state in a
 * try-with-resources scope that closes after the fill. Other generators get the unmodified call.
 */
package org.lorrevia.sky_archipelago.mixin.worldgen;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandDeepDarkBiomeProjector;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorBiomeMixin {
  /**
   * The handler takes the redirected call's receiver and arguments first, then doCreateBiomes' own
   * parameters; the trailing chunk is that method's argument and goes unused.
   */
  @Redirect(
      method = "doCreateBiomes",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lnet/minecraft/world/level/chunk/ChunkAccess;"
                      + "fillBiomesFromNoise("
                      + "Lnet/minecraft/world/level/biome/BiomeResolver;"
                      + "Lnet/minecraft/world/level/biome/Climate$Sampler;"
                      + ")V"))
  private void sky_archipelago$projectDeepDarkDuringBiomeFill(
      ChunkAccess chunk,
      BiomeResolver resolver,
      Climate.Sampler sampler,
      Blender blender,
      RandomState randomState,
      StructureManager structureManager,
      ChunkAccess unused) {
    // The cast goes through Object because the mixin class is not a subtype of the target at
    // compile time.
    NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) (Object) this;
    if (!(generator instanceof SkyIslandChunkGenerator skyGenerator)) {
      chunk.fillBiomesFromNoise(resolver, sampler);
      return;
    }

    // try-with-resources closes the scope whether the fill finishes or throws, so activation is
    // bound to this one fill.
    try (SkyIslandDeepDarkBiomeProjector.Scope ignored =
        SkyIslandDeepDarkBiomeProjector.activateForBiomeCreation(
            skyGenerator, randomState, chunk)) {
      // The lambda asks the original resolver first, then hands its biome, the resolver and the
      // quart coordinates to project; project's return value is what the chunk stores.
      BiomeResolver projecting =
          (quartX, noiseY, quartZ, delegateSampler) ->
              SkyIslandDeepDarkBiomeProjector.project(
                  resolver,
                  resolver.getNoiseBiome(quartX, noiseY, quartZ, delegateSampler),
                  quartX,
                  noiseY,
                  quartZ,
                  delegateSampler);
      chunk.fillBiomesFromNoise(projecting, sampler);
    }
  }
}
