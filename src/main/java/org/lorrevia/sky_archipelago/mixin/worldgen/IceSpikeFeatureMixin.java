package org.lorrevia.sky_archipelago.mixin.worldgen;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.IceSpikeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.lorrevia.sky_archipelago.worldgen.generator.feature.SkyIslandIceSpikeFeature;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On sky worlds ice spikes are built without the vanilla root, which would hang ice pillars down
 * through the air under the islands. Other generators keep the vanilla feature.
 */
@Mixin(IceSpikeFeature.class)
public abstract class IceSpikeFeatureMixin {
  /**
   * Runs before the vanilla body. The vanilla body is skipped only when a return value is set
   * below.
   */
  @Inject(method = "place", at = @At("HEAD"), cancellable = true)
  private void sky_archipelago$placeWithoutVanillaRoot(
      FeaturePlaceContext<NoneFeatureConfiguration> context,
      CallbackInfoReturnable<Boolean> callback) {
    // Matches only this generator and its subclasses. The vanilla noise generator and every other
    // generator fall through to vanilla.
    if (context.chunkGenerator() instanceof SkyIslandChunkGenerator) {
      // Setting the return value cancels the vanilla body, so each spike is placed once, by the
      // replacement alone.
      callback.setReturnValue(SkyIslandIceSpikeFeature.placeWithoutVanillaRoot(context));
    }
  }
}
