// Stand-in for net.minecraft.core.MappedRegistry (Minecraft 1.21.1): an in-memory registry in registration order,
// with an optional default entry returned for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        // A duplicate id or value replaces the earlier entry here, unlike Minecraft, whose
        // registry throws on duplicates and once frozen.
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    public synchronized void bindTag(TagKey<T> tag, List<Holder<T>> holders) {
        for (Holder<T> holder : holders) {
            if (holder instanceof Holder.Reference<T> reference) {
                reference.bindTag(tag);
            }
        }
        // Binding a tag again adds to its holders; Minecraft's bindTags replaces every tag's
        // contents at once.
        tags.computeIfAbsent(tag, ignored -> new ArrayList<>()).addAll(holders);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? defaultId : holder.key().location();
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        if (holder == null && defaultId != null) {
            holder = byId.get(defaultId);
        }
        return holder == null ? null : holder.value();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> resourceKey) {
        return Optional.ofNullable(byId.get(resourceKey.location()));
    }

    public synchronized Stream<T> stream() {
        return List.copyOf(byId.values()).stream().map(Holder.Reference::value);
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> holders() {
        return List.copyOf(byId.values()).stream();
    }

    @Override
    public synchronized Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        List<Holder<T>> holders = tags.get(tag);
        return holders == null ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, holders));
    }
}
