package org.lorrevia.sky_archipelago.mixin.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandDeepDarkBiomeProjector;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.StructureBiomeQueryDiagnostics;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands every multi-noise biome lookup to the deep-dark projector, so the structure-time scopes
 * (structure generation and biome probes) see the projected biome, and records the answer for
 * the structure biome-query diagnostics. Without an active scope or capture both leave it as is.
 */
@Mixin(MultiNoiseBiomeSource.class)
public abstract class MultiNoiseBiomeSourceDeepDarkMixin {
  /**
   * Injected at RETURN, so the projector receives vanilla's chosen biome and may replace it. The
   * descriptor selects the overload that takes a Climate.Sampler.
   */
  @Inject(
      method =
          "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)"
              + "Lnet/minecraft/core/Holder;",
      at = @At("RETURN"),
      cancellable = true)
  private void sky_archipelago$projectDeepDark(
      int quartX,
      int quartY,
      int quartZ,
      Climate.Sampler sampler,
      CallbackInfoReturnable<Holder<Biome>> callback) {
    // The double cast is needed because a mixin class is not a subtype of its target at compile
    // time.
    BiomeSource source = (BiomeSource) (Object) this;
    // Every lookup passes through here, including lookups made outside structure generation.
    Holder<Biome> biome =
        SkyIslandDeepDarkBiomeProjector.project(
            source, callback.getReturnValue(), quartX, quartY, quartZ, sampler);
    // Recorded after projection, so the diagnostics see the same biome that callers receive.
    StructureBiomeQueryDiagnostics.record(quartX, quartY, quartZ, biome);
    // Replacing the return value here changes the result for every caller of getNoiseBiome.
    callback.setReturnValue(biome);
  }
}
