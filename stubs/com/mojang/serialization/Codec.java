// Stand-in for com.mojang.serialization.Codec (Mojang DataFixerUpper): encodes and decodes values over Gson's JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
    DataResult<A> decode(JsonElement input);

    DataResult<JsonElement> encode(A value);

    /**
     * The ops argument is ignored here, and decoding always reads a Gson JsonElement. DFU's
     * Codec.parse decodes through whichever DynamicOps it is given.
     */
    default DataResult<A> parse(JsonOps ops, JsonElement input) {
        return decode(input);
    }

    /**
     * The ops argument is ignored here as well, and the result is always a JsonElement. DFU's
     * encodeStart encodes with the given DynamicOps into that ops' own type.
     */
    default DataResult<JsonElement> encodeStart(JsonOps ops, A value) {
        return encode(value);
    }

    static <A> Codec<A> of(Function<JsonElement, DataResult<A>> decoder, Function<A, DataResult<JsonElement>> encoder) {
        return new Codec<>() {
            @Override
            public DataResult<A> decode(JsonElement input) {
                return decoder.apply(input);
            }

            @Override
            public DataResult<JsonElement> encode(A value) {
                return encoder.apply(value);
            }
        };
    }

    /** A codec built on each use, so it may name parts that are not yet initialised when it is declared. */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return of(input -> delegate.get().decode(input), value -> delegate.get().encode(value));
    }

    private static <A> Codec<A> primitive(String kind, Function<JsonPrimitive, A> reader, Function<A, JsonPrimitive> writer,
                                          java.util.function.Predicate<JsonPrimitive> accepts) {
        return of(input -> input != null && input.isJsonPrimitive() && accepts.test(input.getAsJsonPrimitive())
                        ? DataResult.success(reader.apply(input.getAsJsonPrimitive()))
                        : DataResult.error(() -> "Not a " + kind + ": " + input),
                value -> DataResult.success(writer.apply(value)));
    }

    Codec<String> STRING = primitive("string", JsonPrimitive::getAsString, JsonPrimitive::new, JsonPrimitive::isString);
    Codec<Boolean> BOOL = primitive("boolean", JsonPrimitive::getAsBoolean, JsonPrimitive::new, JsonPrimitive::isBoolean);
    Codec<Integer> INT = primitive("int", JsonPrimitive::getAsInt, JsonPrimitive::new, JsonPrimitive::isNumber);
    Codec<Double> DOUBLE = primitive("double", JsonPrimitive::getAsDouble, JsonPrimitive::new, JsonPrimitive::isNumber);

    static Codec<Integer> intRange(int min, int max) {
        return range(INT, min, max);
    }

    static Codec<Double> doubleRange(double min, double max) {
        return range(DOUBLE, min, max);
    }

    /** Values outside [min, max] fail to decode and to encode; they are never clamped. */
    private static <N extends Comparable<N>> Codec<N> range(Codec<N> codec, N min, N max) {
        return codec.validate(value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        Codec<A> self = this;
        return of(input -> self.decode(input).flatMap(check), value -> check.apply(value).flatMap(self::encode));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(input -> self.decode(input).map(to), value -> self.encode(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, DataResult<S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(input -> self.decode(input).flatMap(to), value -> self.encode(from.apply(value)));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(input -> {
            if (input == null || !input.isJsonArray()) {
                return DataResult.error(() -> "Not a list: " + input);
            }
            List<A> values = new ArrayList<>();
            for (JsonElement element : input.getAsJsonArray()) {
                DataResult<A> decoded = self.decode(element);
                if (decoded.isError()) {
                    return DataResult.error(() -> decoded.error().orElseThrow().message());
                }
                values.add(decoded.getOrThrow());
            }
            return DataResult.success(List.copyOf(values));
        }, values -> {
            JsonArray array = new JsonArray();
            for (A value : values) {
                DataResult<JsonElement> encoded = self.encode(value);
                if (encoded.isError()) {
                    return encoded;
                }
                array.add(encoded.getOrThrow());
            }
            return DataResult.success(array);
        });
    }

    /**
     * A codec of subtypes: the object names its type under typeKey (read with this codec) and the
     * type's map codec reads and writes the other fields.
     */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return of(input -> {
            if (input == null || !input.isJsonObject() || !input.getAsJsonObject().has(typeKey)) {
                return DataResult.error(() -> "No key " + typeKey + " in " + input);
            }
            JsonObject object = input.getAsJsonObject();
            return self.decode(object.get(typeKey)).flatMap(kind -> codec.apply(kind).decode(object).map(value -> (E) value));
        }, value -> {
            A kind = type.apply(value);
            return self.encode(kind).flatMap(typeJson -> {
                JsonObject object = new JsonObject();
                object.add(typeKey, typeJson);
                return ((MapCodec<E>) codec.apply(kind)).encode(value, object).map(result -> (JsonElement) result);
            });
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, null, false);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, defaultValue, true);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, this, null, true).xmap(Optional::ofNullable, value -> value.orElse(null));
    }
}
