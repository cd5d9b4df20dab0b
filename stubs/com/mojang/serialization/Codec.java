// Stand-in for DataFixerUpper's Codec, written from the mod's calls; see README.md (stubs/).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.PrimitiveCodec;

/** Encodes and parses values of type {@code A} through any {@link DynamicOps}. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    PrimitiveCodec<Boolean> BOOL = PrimitiveCodec.of("Bool", DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    PrimitiveCodec<Integer> INT = PrimitiveCodec.of("Int",
            (ops, in) -> ops.getNumberValue(in).map(Number::intValue), DynamicOps::createInt);
    PrimitiveCodec<Long> LONG = PrimitiveCodec.of("Long",
            (ops, in) -> ops.getNumberValue(in).map(Number::longValue), DynamicOps::createLong);
    PrimitiveCodec<Float> FLOAT = PrimitiveCodec.of("Float",
            (ops, in) -> ops.getNumberValue(in).map(Number::floatValue), DynamicOps::createFloat);
    PrimitiveCodec<Double> DOUBLE = PrimitiveCodec.of("Double",
            (ops, in) -> ops.getNumberValue(in).map(Number::doubleValue), DynamicOps::createDouble);
    PrimitiveCodec<String> STRING = PrimitiveCodec.of("String", DynamicOps::getStringValue, DynamicOps::createString);

    /** A codec from separate halves. */
    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public String toString() {
                return "Codec[" + encoder + ", " + decoder + "]";
            }
        };
    }

    /** Always parses to {@code value}; encodes as an empty map. */
    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    /** INT limited to {@code [min, max]} on both parse and encode. */
    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max
                ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v);
        return INT.flatXmap(check, check);
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return list(element, 0, Integer.MAX_VALUE);
    }

    /** A list of {@code element}s whose size must lie in {@code [min, max]}. */
    static <E> Codec<List<E>> list(Codec<E> element, int min, int max) {
        return new Codec<>() {
            private DataResult<List<E>> size(List<E> list) {
                if (list.size() < min) return DataResult.error(() -> "List is too short: " + list.size() + ", expected range [" + min + "-" + max + "]", list);
                if (list.size() > max) return DataResult.error(() -> "List is too long: " + list.size() + ", expected range [" + min + "-" + max + "]", list);
                return DataResult.success(list);
            }

            @Override
            public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
                // The prefix is never used here, so the result is always a fresh list, and the
                // first element that fails to encode ends the call with no partial value; the
                // library's list codec instead builds onto the prefix and keeps encoding the
                // remaining elements.
                DataResult<List<E>> sized = size(input);
                if (sized.isError()) return DataResult.error(sized.error().get().messageSupplier());
                List<T> out = new ArrayList<>(input.size());
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<E> read = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(t -> {
                        DataResult<E> r = element.parse(ops, t);
                        r.ifError(e -> errors.add(e.message()));
                        r.resultOrPartial().ifPresent(read::add);
                    });
                    if (!errors.isEmpty()) {
                        return DataResult.error(() -> String.join("; ", errors), Pair.of(List.copyOf(read), input));
                    }
                    return size(List.copyOf(read)).map(l -> Pair.of(l, ops.empty()));
                });
            }

            @Override
            public String toString() {
                return "ListCodec[" + element + "]";
            }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<List<A>> listOf(int min, int max) {
        return list(this, min, max);
    }

    /** A required map entry holding this codec's value. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, java.util.Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<java.util.Map<String, T>> encode(A value, DynamicOps<T> ops, java.util.Map<String, T> out) {
                DataResult<T> r = self.encodeStart(ops, value);
                r.result().ifPresent(t -> out.put(name, t));
                return r.map(t -> out);
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + self + "]";
            }
        };
    }

    /** A map entry that may be missing (then empty); a present but bad entry is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, java.util.Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).map(Optional::of).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<java.util.Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, java.util.Map<String, T> out) {
                if (value.isEmpty()) return DataResult.success(out);
                DataResult<T> r = self.encodeStart(ops, value.get());
                r.result().ifPresent(t -> out.put(name, t));
                return r.map(t -> out);
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + self + "]";
            }
        };
    }

    /** Like {@link #optionalFieldOf(String)}, with {@code fallback} for a missing entry; the fallback is not written. */
    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        return optionalFieldOf(name).xmap(o -> o.orElse(fallback), a -> Objects.equals(a, fallback) ? Optional.empty() : Optional.of(a));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    /** Parsing may fail; encoding may not. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    /** Encoding may fail; parsing may not. */
    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    /** Both directions may fail. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                DataResult<? extends A> a = from.apply(input);
                if (a.isError()) return DataResult.error(a.error().get().messageSupplier());
                return self.encode(a.getOrThrow(), ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> {
                    DataResult<? extends S> s = to.apply(p.getFirst());
                    return s.map(v -> Pair.<S, T>of(v, p.getSecond()));
                });
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    /** Checks values both ways with {@code check}. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }
}
