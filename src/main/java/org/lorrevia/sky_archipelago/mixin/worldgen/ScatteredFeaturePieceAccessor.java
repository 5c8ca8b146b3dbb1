/*
 * Mixin accessor interface that exposes a generated setter for ScatteredFeaturePiece's
 * heightPosition field.
 */
package org.lorrevia.sky_archipelago.mixin.worldgen;

import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ScatteredFeaturePiece.class)
public interface ScatteredFeaturePieceAccessor {
  @Accessor("heightPosition")
  void sky_archipelago$setHeightPosition(int heightPosition);
}
