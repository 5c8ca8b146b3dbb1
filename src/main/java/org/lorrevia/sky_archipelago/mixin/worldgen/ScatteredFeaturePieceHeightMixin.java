/*
 * Intercepts both ground-height re-anchoring methods of scattered-feature pieces at their head and
 * routes them to one shared helper. The helper acts only when an active placement post-process
 * context suppresses this piece and supplies a committed Y. It then sets heightPosition to that Y,
 * moves the bounding box vertically, and cancels the vanilla method with true. Otherwise vanilla
 * runs unchanged.
 */
package org.lorrevia.sky_archipelago.mixin.worldgen;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementPostProcessContext;
import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementPostProcessContextManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ScatteredFeaturePiece.class)
public abstract class ScatteredFeaturePieceHeightMixin {
  @Shadow
  protected int heightPosition;

  @Inject(
      method = "updateHeightPositionToLowestGroundHeight",
      at = @At("HEAD"),
      cancellable = true)
  private void sky_archipelago$suppressLowestGroundTerrainHeightReanchor(
      LevelAccessor level, int offset, CallbackInfoReturnable<Boolean> callback) {
    sky_archipelago$suppressTerrainHeightReanchor(offset, callback);
  }

  @Inject(
      method = "updateAverageGroundHeight",
      at = @At("HEAD"),
      cancellable = true)
  private void sky_archipelago$suppressAverageGroundTerrainHeightReanchor(
      LevelAccessor level,
      BoundingBox pieceBounds,
      int offset,
      CallbackInfoReturnable<Boolean> callback) {
    sky_archipelago$suppressTerrainHeightReanchor(offset, callback);
  }

  private void sky_archipelago$suppressTerrainHeightReanchor(
      int offset, CallbackInfoReturnable<Boolean> callback) {
    StructurePlacementPostProcessContext context =
        StructurePlacementPostProcessContextManager.active();
    StructurePiece piece = (StructurePiece) (Object) this;
    // With no active context, or a piece the context does not suppress, the vanilla height search
    // runs.
    if (context == null || !context.suppressTerrainHeightReanchor(piece)) {
      return;
    }

    Integer committedY = context.terrainHeightReanchorY(piece);
    // A suppressed piece without a committed Y or a bounding box also falls through to vanilla
    // rather than being cancelled.
    if (committedY == null || piece.getBoundingBox() == null) {
      return;
    }

    // Example: committedY 80, minY 64 and offset 1 move the box up 80 - 64 + 1 = 17, so minY
    // becomes 81 while heightPosition holds 80.
    heightPosition = committedY;
    // Shift the piece so its bottom sits at the committed terrain height plus the vanilla offset.
    piece.getBoundingBox().move(0, committedY - piece.getBoundingBox().minY() + offset, 0);
    // Setting a return value on the cancellable callback skips the vanilla body, and the caller
    // receives true.
    callback.setReturnValue(true);
  }
}
