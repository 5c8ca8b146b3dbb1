package org.lorrevia.sky_archipelago.mixin.worldgen;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.placement.StructurePlacementPostProcessContextManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Places a start in a chunk at most once, with its post-process context active on this thread, so
 * the piece height mixins can keep the height placement chose.
 */
@Mixin(StructureStart.class)
public abstract class StructureStartPlaceInChunkMixin {
  /** True while this thread runs the host's own body from inside the wrapper below. */
  private static final ThreadLocal<Boolean> sky_archipelago$inHostCall =
      ThreadLocal.withInitial(() -> false);

  /**
   * This wrapper calls placeInChunk itself from inside, so that call re-enters this injection. The
   * thread flag turns the re-entry into a plain vanilla run instead of a loop.
   */
  @Inject(method = "placeInChunk", at = @At("HEAD"), cancellable = true)
  private void sky_archipelago$placeInPostProcessContext(
      WorldGenLevel level,
      StructureManager structureManager,
      ChunkGenerator generator,
      RandomSource random,
      BoundingBox chunkBox,
      ChunkPos chunkPos,
      CallbackInfo callback) {
    // The re-entered call is the host's own placement: let it run.
    if (sky_archipelago$inHostCall.get()) {
      return;
    }
    StructureStart start = (StructureStart) (Object) this;
    // Cancelled before the claim is checked, so when a start loses the claim nothing is placed at
    // all.
    callback.cancel();
    // A start already placed in this chunk is not placed again. A start that was never
    // registered is untracked and always claims, so it is placed as in vanilla.
    if (!StructurePlacementPostProcessContextManager.claimPlaceInChunk(start, chunkPos)) {
      return;
    }
    // The host's call runs once, inside the context; the scope closes even if placing throws.
    sky_archipelago$inHostCall.set(true);
    // try-with-resources closes the scope before the finally block resets the flag.
    try (StructurePlacementPostProcessContextManager.Scope ignored =
        StructurePlacementPostProcessContextManager.activateFor(start)) {
      // Re-enters the HEAD injection. The flag set above makes that injection return at once, so
      // the vanilla body runs.
      start.placeInChunk(level, structureManager, generator, random, chunkBox, chunkPos);
    } finally {
      // Reset in finally, so a throwing placement does not leave this thread skipping the wrapper
      // for later starts.
      sky_archipelago$inHostCall.set(false);
    }
  }
}
