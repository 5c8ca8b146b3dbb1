/*
 * Cancels the shipwreck piece's adjustPositionHeight at its head whenever an active placement
 * post-process context suppresses terrain re-anchoring for that piece. Without a context, or
 * without suppression, the vanilla adjustment runs.
 */
package org.lorrevia.sky_archipelago.mixin.worldgen;

import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.ShipwreckPieces;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementPostProcessContext;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementPostProcessContextManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShipwreckPieces.ShipwreckPiece.class)
public abstract class ShipwreckPieceHeightMixin {
  @Inject(method = "adjustPositionHeight", at = @At("HEAD"), cancellable = true)
  private void sky_archipelago$suppressTerrainHeightReanchor(
      int seaLevel, CallbackInfo callback) {
    StructurePlacementPostProcessContext context =
        StructurePlacementPostProcessContextManager.active();
    StructurePiece piece = (StructurePiece) (Object) this;
    // Unlike the scattered-feature hook, no committed Y is applied here; cancelling alone leaves
    // the piece at whatever height it had before this call.
    if (context != null && context.suppressTerrainHeightReanchor(piece)) {
      callback.cancel();
    }
  }
}
