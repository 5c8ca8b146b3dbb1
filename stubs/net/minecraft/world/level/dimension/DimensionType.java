// Stand-in for net.minecraft.world.level.dimension.DimensionType (Minecraft 1.21.1): the build height range of a dimension.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record DimensionType(int minY, int height) {
    public static final ResourceKey<DimensionType> OVERWORLD = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld"));
    /** A dimension type by its registry id. */
    public static final Codec<Holder<DimensionType>> CODEC = VanillaRegistries.holderCodec(Registries.DIMENSION_TYPE);
}
