// Stand-in for com.mojang.serialization.MapCodec (Mojang DataFixerUpper): reads and writes named fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public abstract class MapCodec<A> {
    /**
     * Takes a Gson object directly; DataFixerUpper's MapCodec decodes through DynamicOps and
     * MapLike.
     */
    public abstract DataResult<A> decode(JsonObject input);

    public abstract DataResult<JsonObject> encode(A value, JsonObject output);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(input -> input != null && input.isJsonObject()
                        ? self.decode(input.getAsJsonObject())
                        : DataResult.error(() -> "Not a map: " + input),
                value -> self.encode(value, new JsonObject()).map(object -> (JsonElement) object));
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<S> decode(JsonObject input) {
                return self.decode(input).map(to);
            }

            @Override
            public DataResult<JsonObject> encode(S value, JsonObject output) {
                return self.encode(from.apply(value), output);
            }
        };
    }

    /** A single named field; an optional field decodes to the default when absent and is left out when it holds null. */
    static <A> MapCodec<A> field(String name, Codec<A> codec, A defaultValue, boolean optional) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonObject input) {
                if (!input.has(name)) {
                    return optional ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name + " in " + input);
                }
                DataResult<A> decoded = codec.decode(input.get(name));
                return decoded.isError()
                        ? DataResult.error(() -> name + ": " + decoded.error().orElseThrow().message())
                        : decoded;
            }

            @Override
            public DataResult<JsonObject> encode(A value, JsonObject output) {
                // Leaves the field out only for null, unlike DataFixerUpper's optionalFieldOf with
                // a default, which also leaves out a value equal to the default.
                if (value == null && optional) {
                    return DataResult.success(output);
                }
                return codec.encode(value).map(element -> {
                    output.add(name, element);
                    return output;
                });
            }
        };
    }
}
