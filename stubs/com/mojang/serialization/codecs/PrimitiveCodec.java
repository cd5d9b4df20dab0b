// Stand-in for DataFixerUpper's PrimitiveCodec, written from the mod's calls; see README.md (stubs/).
package com.mojang.serialization.codecs;

import java.util.function.BiFunction;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** A codec for one plain value (number, boolean, string). */
public interface PrimitiveCodec<A> extends Codec<A> {

    <T> DataResult<A> read(DynamicOps<T> ops, T input);

    <T> T write(DynamicOps<T> ops, A value);

    @Override
    default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return read(ops, input).map(a -> Pair.of(a, ops.empty()));
    }

    @Override
    default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        if (prefix != null && !prefix.equals(ops.empty())) {
            return DataResult.error(() -> "Cannot write a primitive over " + prefix);
        }
        return DataResult.success(write(ops, input));
    }

    /** Builds a primitive codec from a reader and writer given as ops-generic lambdas. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <A> PrimitiveCodec<A> of(String name, BiFunction<DynamicOps<Object>, Object, DataResult<A>> reader,
                                    Writer<A> writer) {
        return new PrimitiveCodec<>() {
            @Override
            public <T> DataResult<A> read(DynamicOps<T> ops, T input) {
                return reader.apply((DynamicOps) ops, input);
            }

            @Override
            public <T> T write(DynamicOps<T> ops, A value) {
                return (T) writer.write((DynamicOps) ops, value);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** Writes one value with the ops. */
    @FunctionalInterface
    interface Writer<A> {
        Object write(DynamicOps<Object> ops, A value);
    }
}
