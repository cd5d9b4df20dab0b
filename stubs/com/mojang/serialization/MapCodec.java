// Stand-in for DataFixerUpper's MapCodec, written from the mod's calls; see README.md (stubs/).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Encodes a value as some entries of a map and reads it back from them. */
public abstract class MapCodec<A> {

    /** Reads the value from the entries of a map. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Writes the value's entries into {@code out} and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    /** This map codec as a codec of whole map values. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out;
                if (prefix == null || prefix.equals(ops.empty())) {
                    out = new LinkedHashMap<>();
                } else {
                    DataResult<Map<String, T>> existing = ops.getMap(prefix);
                    if (existing.isError()) return DataResult.error(existing.error().get().messageSupplier());
                    out = existing.getOrThrow();
                }
                return self.encode(input, ops, out).map(ops::createMap);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(a -> Pair.of(a, input));
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    /** This codec as one field of a record, read back from the record with {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> out) {
                DataResult<? extends A> a = from.apply(input);
                if (a.isError()) return DataResult.error(a.error().get().messageSupplier());
                return self.encode(a.getOrThrow(), ops, out);
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    /**
     * Checks values both ways with {@code check}. The check may be typed for a subtype {@code B}
     * (when this codec's type was left open as Object); the values it sees are then of that type.
     */
    @SuppressWarnings("unchecked")
    public <B extends A> MapCodec<B> validate(Function<B, DataResult<B>> check) {
        MapCodec<B> self = (MapCodec<B>) this;
        return self.flatXmap(check, check);
    }

    /** Reads no entry and always gives {@code value}; writes nothing. */
    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return DataResult.success(out);
            }

            @Override
            public String toString() {
                return "UnitCodec";
            }
        };
    }
}
