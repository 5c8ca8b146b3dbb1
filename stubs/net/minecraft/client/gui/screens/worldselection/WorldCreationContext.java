// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldCreationContext (Minecraft 1.21.1): the chosen
// dimensions and the registries they are built from.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

import java.util.function.BiFunction;

/**
 * Keeps two components; Minecraft's record also holds world options and datapack state.
 */
public record WorldCreationContext(WorldDimensions selectedDimensions, RegistryAccess.Frozen worldgenLoadContext) {
    public WorldCreationContext withDimensions(WorldCreationContext.DimensionsUpdater updater) {
        return new WorldCreationContext(updater.apply(worldgenLoadContext, selectedDimensions), worldgenLoadContext);
    }

    public interface DimensionsUpdater extends BiFunction<RegistryAccess.Frozen, WorldDimensions, WorldDimensions> {
    }
}
