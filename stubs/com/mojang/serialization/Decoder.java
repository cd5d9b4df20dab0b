// Stand-in for DataFixerUpper's Decoder, written from the mod's calls; see README.md (stubs/).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Reads values from a data format. */
public interface Decoder<A> {

    /** The value read and the rest of the input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }
}
