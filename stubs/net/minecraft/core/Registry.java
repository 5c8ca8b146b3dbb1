// Stand-in for net.minecraft.core.Registry (Minecraft 1.21.1): id <-> value lookup with tags.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.stream.Stream;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    /** Every entry as a registry holder, in registration order. */
    Stream<Holder.Reference<T>> holders();

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    /** Reads and writes an entry by its id; an unknown id fails to decode. */
    default Codec<T> byNameCodec() {
        return Codec.of(input -> holderByNameCodec().decode(input).map(Holder::value), value -> {
            ResourceLocation id = getKey(value);
            return id == null
                    ? DataResult.error(() -> "Unregistered value in " + key().location() + ": " + value)
                    : Codec.STRING.encode(id.toString());
        });
    }

    /** Reads and writes a registry holder by its id; a holder without a key fails to encode. */
    default Codec<Holder<T>> holderByNameCodec() {
        return Codec.of(input -> Codec.STRING.decode(input).flatMap(this::lookup), holder -> holder.unwrapKey()
                .map(key -> Codec.STRING.encode(key.location().toString()))
                .orElseGet(() -> DataResult.error(() -> "Unregistered holder in " + key().location() + ": " + holder)));
    }

    private DataResult<Holder<T>> lookup(String id) {
        ResourceLocation location;
        try {
            location = ResourceLocation.parse(id);
        } catch (IllegalArgumentException exception) {
            return DataResult.error(exception::getMessage);
        }
        return getHolder(ResourceKey.create(key(), location))
                .<DataResult<Holder<T>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key().location() + ": " + location));
    }
}
