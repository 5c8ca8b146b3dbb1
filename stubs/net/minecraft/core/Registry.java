// Stand-in for net.minecraft.core.Registry (Minecraft 1.21.1): id <-> value lookup with tags.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    Stream<T> stream();

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);
}
