/*
 * Injects at the head of WoodlandMansionStructure.afterPlace and cancels the method when the chunk
 * generator argument is a SkyIslandChunkGenerator. Because the check uses instanceof, subclasses
 * of that generator are matched too.
 */
package org.lorrevia.sky_archipelago.mixin.worldgen;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.structures.WoodlandMansionStructure;

import org.lorrevia.sky_archipelago.worldgen.generator.core.SkyIslandChunkGenerator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fully skips the mansion's cobblestone foundation pass ({@code afterPlace}) when generating
 * through the sky-island chunk generator. Other generators keep the vanilla behaviour.
 */
@Mixin(WoodlandMansionStructure.class)
public abstract class WoodlandMansionStructureMixin {
  /**
   * Only the generator argument is inspected. The other parameters must be listed so the handler
   * signature matches afterPlace, followed by the callback.
   */
  @Inject(method = "afterPlace", at = @At("HEAD"), cancellable = true)
  private void sky_archipelago$skipVoidCobblestoneFoundation(
      WorldGenLevel level,
      StructureManager structureManager,
      ChunkGenerator generator,
      RandomSource random,
      BoundingBox chunkBoundingBox,
      ChunkPos chunkPos,
      PiecesContainer pieces,
      CallbackInfo ci) {
    // Cancelling at HEAD means none of afterPlace's body runs for this call.
    if (generator instanceof SkyIslandChunkGenerator) {
      ci.cancel();
    }
  }
}
