// Stand-in for net.minecraft.world.level.Level (Minecraft 1.21.1): a dimension of a world with its registries and seed.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final long seed;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, long seed) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }
}
